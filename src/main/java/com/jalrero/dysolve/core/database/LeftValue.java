/*
 * Turns the left side of an assignment into a new, empty component held by an Operand, then hands
 * the statement's Action and parsed right side to that operand to give it a value. The first token
 * decides the kind of component. A bare name gives a Variable, a function name with formal
 * arguments a MathFunction, an array name with indexes a MathArray, Vector or Matrix, and a
 * derivative an Ode. processUserInput fills the operand that setValue later uses.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.Array;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathFunction;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.components.ode.Ode;
import com.jalrero.dysolve.core.parser.ARG;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Operand;
import com.jalrero.dysolve.core.parser.Token;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

class LeftValue {

    private Operand targetOperand;
    private Statement parentSt;

    LeftValue(Statement parentSt) {
        this.parentSt = parentSt;
        targetOperand = new Operand();
    }

    public Operand getOperand() {
        return targetOperand;
    }

    public MathUnit getComponent() {
        return targetOperand.getComponent();
    }

    public boolean isEmpty() {
        // True until processUserInput has placed a component in the operand.
        return targetOperand.getComponent() == null;
    }

    public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
        return targetOperand.setValue(directive, rValue);
    }

    public void processUserInput(String arg) throws ComponentNotFoundException, InputParseException {
        if ((arg == null) || arg.isEmpty()) {
            throw new InputParseException(ERR.EMPTY_STRING);
        }
        // Input keeps the line and read position in shared static fields, so both are reset before
        // tokenising.
        Input.Line = arg;
        Input.Position = 0;

        Token blackBox = Input.getToken();

        switch (blackBox.type) {
            case Input.TEXT: // either VARIABLE or INDETERMINATE NAME
                // A name followed by any further token is not a left value.
                if (!blackBox.isLast) {
                    throw new InputParseException(ERR.NOT_LEFT_VALUE);
                }
                targetOperand.setComponent(new Variable(blackBox.token));
                break;
            case Input.FUNCTION_NAME: {
                LinkedList<Variable> functionArguments = Input.readArguments(ARG.FORMAL_VARIABLES);
                // Only the function name and its argument list may appear.
                if (Input.getToken().type != Input.END_OF_STRING) {
                    throw new InputParseException(ERR.NOT_LEFT_VALUE);
                }
                MathFunction newFunction = new MathFunction(blackBox.token);
                newFunction.setArgumentList(functionArguments);
                newFunction.verifyArgumentNames();
                targetOperand.setComponent(newFunction);
            }
            break;
            case Input.ARRAY_NAME: {
                LinkedList<Variable> indexArguments = Input.readArguments(ARG.INDEXES);
                // Indexes are checked against the enclosing block, which is null at top level.
                if (!Input.validateArguments(indexArguments, parentSt.parentBlock)) {
                    throw new InputParseException("Array indexes are not valid!");
                }
                if (Input.getToken().type != Input.END_OF_STRING) {
                    throw new InputParseException(ERR.NOT_LEFT_VALUE);
                }
                LinkedList<Vector> inputVectors = Array.getInputVectors(indexArguments, true);
                Array newArray;
                // The number of vectors found among the indexes picks the type: none makes a
                // general array that keeps its index list, one makes a Vector, two make a Matrix,
                // and more are rejected.
                switch (inputVectors.size()) {
                    case 0:
                        newArray = new MathArray(blackBox.token);
                        ((MathArray) newArray).setIndexList(indexArguments);
                        break;
                    case 1:
                        newArray = new Vector(blackBox.token);
                        newArray.setInputVectors(inputVectors);
                        break;
                    case 2:
                        newArray = new Matrix(blackBox.token);
                        newArray.setInputVectors(inputVectors);
                        break;
                    default:
                        throw new InputParseException("only vectors and matrices can be created using such syntax!");
                }
                newArray.isValid = true;
                targetOperand.setComponent(newArray);
            }
            break;
            case Input.FUNCTION_DERIVATIVE:
                if (!blackBox.isLast) {
                    throw new InputParseException(ERR.NOT_LEFT_VALUE);
                }
                // The Ode keeps this statement and the derivative order read with the name.
                targetOperand.setComponent(new Ode(parentSt, blackBox.token, blackBox.order));
                break;
            default:
                throw new InputParseException(ERR.NOT_LEFT_VALUE);
        }
    }
}
