/*
 * Wraps a reference to a math component together with a derivative order and a list of argument
 * variables. Evaluation, sizing and drawing requests are forwarded to that component with the
 * arguments attached. Validation first resolves the referenced component in the context of the
 * client component and then checks the arguments. Riemann integrals and function limits get their
 * own fixed-arity checks that bind a variable; all other arguments are validated and
 * trial-evaluated as trees. The index-block methods lay array subscripts out as a comma-separated
 * row in font type 2, and getIndexPrimitives uses getIndexBlockSize to find its baseline.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.Array;
import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.components.ElementaryFunction;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.SpecialFunction;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.ode.OdeBlock;
import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

/**
 * Class Represents operand of Tree Language.
 *
 */
public class Operand {

    /**
     * Derivative order, passed to validateInstance when the operand is validated.
     */
    private int order;
    private MathUnit targetEntity;
    /**
     * The operand keeps this list instance for its whole life: setArguments refills it, and
     * getArguments hands out this same live list.
     */
    private LinkedList<Variable> argumentList = new LinkedList<Variable>();

    /**
     * Checks if this Operand refers to no Component.
     */
    public boolean isEmpty() {
        return (targetEntity == null);
    }

    public boolean isValid() {
        // There is no null check here, so calling this on an empty Operand throws
        // NullPointerException; test isEmpty first.
        return targetEntity.isValid;
    }

    public void setComponent(MathUnit component) {
        targetEntity = component;
    }

    public MathUnit getComponent() {
        return targetEntity;
    }

    String getComponentName() {
        // Returns an empty string rather than null when no component is referenced.
        return (targetEntity != null) ? targetEntity.getName() : "";
    }

    void setDerivativeOrder(int order) {
        this.order = order;
    }

    int getDerivativeOrder() {
          return order;
    }

    public MathUnit setValue(Action directive, Tree rValue) throws InputParseException, ComponentNotFoundException {
        // Returns null without calling the component when either the operand or the right-hand
        // tree is empty; otherwise the component performs the assignment for the given directive.
        return (!isEmpty() && !rValue.isEmpty()) ? targetEntity.setValue(directive, rValue) : null;
    }

    public void setArguments(LinkedList<Variable> argumentList) {
        // Clearing and refilling keeps the same list instance, so a list obtained earlier from
        // getArguments sees the new arguments.
        this.argumentList.clear();
        this.argumentList.addAll(argumentList);
    }

    public LinkedList<Variable> getArguments() {
        return this.argumentList;
    }

    public int getNumOfArguments() {
        return this.argumentList.size();
    }

    /**
     * Validates this Operand in context of the given client Component.
     *
     * @param clientComponent Component where this Operand is defined.
     * @param setValidByDefault Flag that says whether the reference Component should be set
     *        valid by default.
     * @return Validation result. True means that this Operand successfully completed validation.
     */
     boolean validateOperand(MathUnit clientComponent, boolean setValidByDefault) throws InputParseException {
         // An empty Operand has nothing to check and validates as true.
         boolean result = true;
        if (this.targetEntity != null) {
            // validateInstance may return a different instance, which replaces the stored
            // reference. Its validity is checked afterwards, and the arguments are validated
            // whether or not the component is valid.
            this.targetEntity = this.targetEntity.validateInstance(clientComponent, this.order, setValidByDefault);
            boolean isValidArguments = validateArguments(clientComponent, setValidByDefault);
            if (!this.targetEntity.isValid || !isValidArguments) result = false;
        }
        return result;
    }

    private boolean validateArguments(MathUnit clientComponent, boolean setValidByDefault) throws InputParseException {
        boolean isValidArguments = true;
        // Integral and limit operands skip the generic loop because one of their arguments is a
        // bound variable that their expression must be validated against.
        if (isRiemannIntegral()) {
            isValidArguments = validateRiemannIntegral(clientComponent);
        } else if (isFunctionLimit()) {
            isValidArguments = validateFunctionLimit(clientComponent);
        } else {
            for (Variable argument : this.argumentList) {
                if (!argument.isEmpty()) {
                    // Only the first tree of each argument is validated and evaluated.
                    Tree tree = argument.getTree().getFirst();
                    tree.validate(clientComponent, setValidByDefault);
                    isValidArguments &= tree.isValid;
                    // Valid trees are trial-evaluated so that evaluation errors show up during
                    // validation, except when the client is an ODE block.
                    if (tree.isValid && !(clientComponent instanceof OdeBlock)) {
                        try {
                            tree.computeGenericValue();
                        } catch (InputParseException ipe) {
                            // Errors with any other key propagate to the caller.
                            if (ipe.getKey() != CMD.CREATE_ARRAY) throw ipe; // error -213 is ignored on validation attempt.
                        } catch (ComponentNotFoundException cnf) {
                            // Converted so that InputParseException is the only checked exception
                            // this validation throws.
                            throw new InputParseException(cnf.toString());
                        }
                    }
                } else {
                    // Empty arguments are marked valid and leave the combined result unchanged.
                    argument.isValid = true;
                }
            }
        }
        return isValidArguments;
    }

    private boolean validateRiemannIntegral(MathUnit clientComponent) throws InputParseException {
        // Arguments, in order: expression, lower limit, upper limit, integration variable. An
        // empty argument raises an error instead of returning false.
        if (this.argumentList.size() != 4) throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
        if (this.argumentList.get(0).isEmpty()) throw new InputParseException("Integration expression is empty!");
        if (this.argumentList.get(1).isEmpty()) throw new InputParseException("Integration Lower limit is empty!");
        if (this.argumentList.get(2).isEmpty()) throw new InputParseException("Integration Upper limit is empty!");
        if (this.argumentList.get(3).isEmpty()) throw new InputParseException("Integration variable is empty!");
        Tree arg4 = this.argumentList.get(3).getTree().getFirst();
        // The fourth argument must reduce to a single variable. It is relabelled and marked valid
        // before the expression is validated against it, so the expression can refer to it. Both
        // limits are validated against the client component instead.
        Variable variable = arg4.getSimpleVariable();
        if (variable == null) throw new InputParseException("Integration variable not recognized!");
        variable.setLabel(Variable.SPECIAL_INTEGRATING_VARIABLE);
        variable.isValid = true; // set successful validation of integration variable.
        Tree arg1 = this.argumentList.get(0).getTree().getFirst(); // expression
        arg1.validate(variable);
        Tree arg2 = this.argumentList.get(1).getTree().getFirst(); // lower limit
        arg2.validate(clientComponent);
        Tree arg3 = this.argumentList.get(2).getTree().getFirst(); // upper limit
        arg3.validate(clientComponent);
        return (arg1.isValid && arg2.isValid && arg3.isValid);
    }

    private boolean validateFunctionLimit(MathUnit clientComponent) throws InputParseException {
        // Three or four arguments: target expression, limit variable, limit value and an optional
        // side.
        if (this.argumentList.size() != 3 && this.argumentList.size() != 4) throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
        if (this.argumentList.get(0).isEmpty()) throw new InputParseException("Target expression is empty!");
        if (this.argumentList.get(1).isEmpty()) throw new InputParseException("Limit variable is empty!");
        if (this.argumentList.get(2).isEmpty()) throw new InputParseException("Limit value is empty!");
        if (this.argumentList.size() == 4 && this.argumentList.get(3).isEmpty()) throw new InputParseException("Limit direction condition is empty! Should be 'r' or 'l'.");
        Tree arg2 = this.argumentList.get(1).getTree().getFirst(); // limit variable
        Variable variable = arg2.getSimpleVariable();
        if (variable == null) throw new InputParseException("Limit variable not recognized!");
        variable.setLabel(Variable.SPECIAL_FUNCTION_LIMIT_VARIABLE);
        variable.isValid = true;  // set successful validation of limit variable.
        Tree arg1 = this.argumentList.get(0).getTree().getFirst(); // target expression
        arg1.validate(variable);
        Tree arg3 = this.argumentList.get(2).getTree().getFirst(); // limit value
        arg3.validate(clientComponent);
        if (this.argumentList.size() == 4) {
            Tree arg4 = this.argumentList.get(3).getTree().getFirst();
            // Reuses the variable local for the side argument, which must be a simple variable
            // named r or l in either case. The side does not enter the returned result.
            variable = arg4.getSimpleVariable();
            if (variable == null) throw new InputParseException("Limit side not recognized!");
            if (!variable.getName().equalsIgnoreCase("r") && !variable.getName().equalsIgnoreCase("l")) throw new InputParseException("Limit side should be 'l' or 'r'!");
        }
        return (arg1.isValid && arg3.isValid);
    }

    public double computeScalarValue() throws ComponentNotFoundException, InputParseException {
        // Dereferences the component without a null check, as does computeGenericValue below.
        return targetEntity.computeScalarValue(this.argumentList);
    }

    public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException {
        return targetEntity.computeGenericValue(this.argumentList);
    }

    public float getSize(int fontType, int dim) {
        return (!isEmpty()) ? targetEntity.getInstanceSize(fontType, this.argumentList, dim) : 0.0f;
    }

    public LinkedList<GraphicUnit> getPrimitives(int fontType, float X0, float Yn) {
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
        if (!isEmpty()) graphicPrimitives.addAll(targetEntity.getInstancePrimitives(fontType, this.argumentList, X0, Yn));
        return graphicPrimitives; // returns an empty list if Operand is empty.
    }

    boolean isRootSquareFunction() {
        // True only for an ElementaryFunction whose functionCode equals 16; false for an empty
        // operand.
        return targetEntity != null && targetEntity instanceof ElementaryFunction && ((ElementaryFunction)targetEntity).functionCode == 16;
    }

     private boolean isRiemannIntegral() {
         return targetEntity != null && targetEntity instanceof SpecialFunction && ((SpecialFunction)targetEntity).isRiemannIntegral();
    }

    private boolean isFunctionLimit() {
        return targetEntity != null && targetEntity instanceof SpecialFunction && ((SpecialFunction)targetEntity).isFunctionLimit();
    }

    public float getIndexBlockSize(int dim) {
        // Returns the width for dim 1, the total height for dim 2 and the height above the
        // baseline for dim 3, or 0 when the target is not an Array or has no arguments. Any other
        // dim throws ArrayIndexOutOfBoundsException.
        if (!isEmpty() && !this.argumentList.isEmpty() && targetEntity instanceof Array) {
            float dimension[] = new float[3];
            float symbolWidth = DataBase.getFontMetrics(1, 2);
            float symbolHeight = DataBase.getFontMetrics(2, 2);
            float indexBlockWidth = 0, upperHeight = 0, lowerHeight = 0;
            for (Variable argument : this.argumentList) {
                float height3, height2;
                if (argument.isEmpty()) {
                    // An empty argument counts as one dash plus a two-symbol gap, which matches
                    // the advance used when drawing it.
                    indexBlockWidth += 3.0f*symbolWidth;
                    height3 = symbolHeight/2.0f;
                    height2 = symbolHeight;
                } else {
                    Tree tree = argument.getTree().getFirst();
                    // Each argument adds its width plus a two-symbol separator gap, and the
                    // trailing gap is removed after the loop. Example: widths 10 and 6 with
                    // symbolWidth 2 give 10+4+6+4-4 = 20.
                    indexBlockWidth += (tree.getSize(2, 1) + 2.0f*symbolWidth);
                    height3 = tree.getSize(2, 3);
                    height2 = tree.getSize(2, 2);
                }
                upperHeight = Math.max(upperHeight, height3);
                // The block is as high above the baseline as its tallest upper part and as deep
                // below it as its deepest lower part.
                lowerHeight = Math.max(lowerHeight, height2-height3);
            }
            indexBlockWidth -= 2.0f*symbolWidth;
            dimension[0] = indexBlockWidth;
            dimension[1] = upperHeight + lowerHeight;
            dimension[2] = upperHeight;
            return dimension[dim-1];
        } else {
            return 0;
        }
    }

    public LinkedList<GraphicUnit> getIndexPrimitives(float X0, float yBase) {
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
        if (!isEmpty() && !this.argumentList.isEmpty() && targetEntity instanceof Array) {
            // The baseline sits the block's upper height below yBase, so yBase is the top of the
            // block.
            float X = X0, Yn = yBase+getIndexBlockSize(3);
            float symbolWidth = DataBase.getFontMetrics(1, 2);
            float symbolHeight = DataBase.getFontMetrics(2, 2);
            for (Variable argument : this.argumentList) {
                if (argument.isEmpty()) {
                    // An empty argument is drawn as a dash one symbol wide.
                    graphicPrimitives.add(new GraphicUnit("-", 2, X, symbolHeight/2f+Yn, 101));
                    X += symbolWidth;
                } else {
                    Tree tree = argument.getTree().getFirst();
                    graphicPrimitives.addAll(tree.getPrimitives(2, X, Yn));
                    X += tree.getSize(2, 1);
                }
                // The comma is skipped after the last argument, tested by identity, but the
                // two-symbol gap is still added after every argument.
                if (argument != this.argumentList.getLast()) graphicPrimitives.add(new GraphicUnit(",", 2, X, symbolHeight/2f+Yn, 101));
                X +=  2.0f*symbolWidth;
            }
        }
        return graphicPrimitives;
    }
}
