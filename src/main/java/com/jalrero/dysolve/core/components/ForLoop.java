package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Token;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * Runs its body once for each element of a named Vector. Before each pass the element is assigned
 * to LoopVariable, which takes the vector's name.
 */
public class ForLoop extends Block {

        private Vector LoopVector;
        /**
         * The loop variable starts with an empty name and is marked valid. verifyBlockControlData
         * gives it its name and first value.
         */
        Variable LoopVariable = new Variable("");

        public ForLoop(Statement hostSt) {
                super(hostSt);
                LoopVariable.isValid = true;
                cmpDimension = new float[2];
        }

        public LinkedList<Tree> getTree() {
                return null;
        }

        public void setTree(LinkedList<Tree> TreeList) {
        }

        public void addTree(Tree external) {
        }

        public boolean isEmpty() {
                return actionList.isEmpty();
        }

        public int getNumOfArguments() {
                return 0;
        }

        /**
         * LoopVector is assigned only in verifyBlockControlData, so that method must run before
         * the loop is computed.
         */
        public int computeBlock() throws ComponentNotFoundException, InputParseException {
                if (!isValid) {
                        throw new InputParseException("Block is not fully defined!");
                } else {
                        // result of the loop is always "continue", also after a break command
                        int result = CMD.BLOCK_FINISHED;
                        // set local variable (is castable to Variable type) and iterate statements
                        for (int index = 0; index < LoopVector.length(); index++) {
                                // threat local variable as Variable, set new value
                                try {
                                        // If an element cannot be assigned to the variable, the
                                        // loop stops at once and returns 0 instead of -204.
                                        LoopVariable.setVariableValue(LoopVector.getElement(index));
                                } catch (InvalidArrayContentException e) {
                                        // terminate loop
                                        return (0);
                                }
                                // compute internal statements
                                int message = iterateStatements();
                                // break out of the current loop
                                if (message == CMD.BREAK) {
                                        // Only -206 from the body ends the loop early. All other
                                        // codes the body returns are ignored, and the result stays
                                        // -204.
                                        break;
                                }
                        }
                        return (result);
                }
        }

        /**
         * The loop header must be exactly one token: a variable name (type 2) that is also the
         * last token. Extra tokens raise error -102.
         */
        public void verifyBlockControlData() throws IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
                // first step: get name of array that will be used in "for" loop statement
                Token blackBox = Input.getToken();
                // second step: check token type, must be a variable name
                if (blackBox.type != Input.TEXT) {
                        throw new InputParseException("can't understand Loop condition.");
                }
                // third step: check whether it is a last token in a chain. Stop further
                // parsing if it is false.
                if (blackBox.isLast == false) {
                        throw new InputParseException(ERR.BAD_SYNTAX);
                }
                // fourth step: check whether array is defined as a Loop variable of external loop.
                String arrayName = blackBox.token;
                // A component with this name that getComponent(name, -1) finds means an enclosing
                // loop already uses the name. Reusing it is rejected.
                MathUnit externalLoopVariable = getComponent(arrayName, -1);
                // return null if external loop variable is not found
                if (externalLoopVariable != null) {
                        throw new InputParseException("Variable \"" + arrayName + "\" already defined in external loop!");
                }
                // fifth step: get array specified by a name and pass it into "for" loop.
                externalLoopVariable = DataBase.getComponent(arrayName);
                // The name must refer to a Vector in DataBase that is not empty. Otherwise parsing
                // fails.
                if ((externalLoopVariable == null) ||
                        (!(externalLoopVariable instanceof Vector)) ||
                        (externalLoopVariable.isEmpty())) {
                        // throw fail message
                        throw new InputParseException("Vector \"" + arrayName + "\" not found or is empty.");
                }
                // cast loop vector
                LoopVector = (Vector) externalLoopVariable;
                // sixth step: create local variable
                LoopVariable.setName(arrayName);
                try {
                        // The first element is assigned during verification, so the variable has a
                        // value to measure and draw before the loop ever runs.
                        LoopVariable.setVariableValue(LoopVector.getElement(0));
                } catch (InvalidArrayContentException e) {
                        // return as exception
                        throw new InputParseException("This vector could't be used");
                }
        }

        public float getComponentSize(int type) {
                // zero step: set default values
                float charWidth = 1.0f;
                float charHeight = 1.0f;
                float scaleFactor = 1.0f;
                // first step: set width
                cmpDimension[1] = 0;
                cmpDimension[0] = 0;
                charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
                charHeight = DataBase.getFontMetrics(GraphicUnit.LINE, 1);
                scaleFactor = DataBase.getDisplayScaleFactor();
                // The title width is five characters for "for " plus the drawn width of the loop
                // variable. Example: charWidth 8 and a variable width of 24 give 64.
                cmpDimension[0] = charWidth * 5 + LoopVariable.getInstanceSize(GraphicUnit.TEXT, null, 1);

                cmpDimension[1] = charHeight;
                // second step: check the "body" block
                cmpDimension[0] = Math.max(cmpDimension[0], getBodySize(GraphicUnit.TEXT) + 3 * charWidth);
                cmpDimension[1] += getBodySize(GraphicUnit.LINE) + 10 * scaleFactor;
                // third step: return size
                return (cmpDimension[type - 1]);
        }

        public float getInstanceSize(int type, LinkedList<Variable> arguments, int height) {
                return 0;
        }
        // drawing functions      
        // draws loop, replacing local loop variable

        public LinkedList<GraphicUnit> getComponentPrimitives() {
                // first step: remove all elements from drawableUnits linked list
                cmpGraphicPrimitives.clear();
                // second step: fill linked list with elements according to "drawing protocol"
                float charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
                float charHeight = DataBase.getFontMetrics(GraphicUnit.LINE, 1);
                float scaleFactor = DataBase.getDisplayScaleFactor();
                // add "for" keyword
                cmpGraphicPrimitives.add(new GraphicUnit("for ", GraphicUnit.TEXT, xOffset, yOffset + charHeight, 102));
                // add for loop local variable
                cmpGraphicPrimitives.addAll(LoopVariable.getInstancePrimitives(GraphicUnit.TEXT, null, xOffset + 5 * charWidth, yOffset + charHeight / 2));
                // add block of statements       
                cmpGraphicPrimitives.addAll(getBodyPrimitives(charHeight + 10 * scaleFactor));
                // add left and bottom borders to define block boundaries
                float blockTitleFullWidth = (LoopVariable.getName().length() + 5) * charWidth;
                // The top line uses (name length + 5) * charWidth. getComponentSize uses the
                // variable's drawn width instead. Example: name "v" and charWidth 8 give 48.
                float blockTitleHeight = charHeight;
                float blockFullHeight = blockTitleHeight + getBodySize(GraphicUnit.LINE) + 10 * scaleFactor;
                // add top line
                cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + blockTitleHeight + 4 * scaleFactor, xOffset + blockTitleFullWidth, yOffset + blockTitleHeight + 4 * scaleFactor, 1 * scaleFactor, 102));
                // add left line
                cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + blockTitleHeight + 4 * scaleFactor, xOffset, yOffset + blockFullHeight, 1 * scaleFactor, 102));
                // The bottom stroke is added only while this loop is not DataBase.activeBlock.
                if (DataBase.activeBlock != this) {
                        // add bottom line
                        cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + charHeight + 10 * scaleFactor + getBodySize(GraphicUnit.LINE), xOffset + 10 * scaleFactor, yOffset + charHeight + 10 * scaleFactor + getBodySize(GraphicUnit.LINE), 1 * scaleFactor, 102));
                }
                // fourth step: reset drawing cursor
                xOffset = yOffset = 0;
                // fifth step: return reference to the array
                return cmpGraphicPrimitives;
        }

        @Override
        public void validateComponent() throws InputParseException {
                // The vector is looked up again by name. If it is missing or no longer a Vector,
                // both the loop variable and the block become invalid, and computeBlock then
                // throws. Otherwise LoopVector takes the vector found, which may be a redefined one.
                isValid = true;
                // is vector is defined by default?
                MathUnit evaluatedVector = DataBase.getComponent(LoopVector.getName());
                // if yes:
                if ((evaluatedVector != null) && (evaluatedVector instanceof Vector)) {
                        LoopVector = (Vector) evaluatedVector;
                        LoopVariable.isValid = true;
                } else {
                        LoopVariable.isValid = false;
                        isValid = false;
                }
                // run recursion for statements validation
                super.validateComponent();
        }
}
