package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * Block with a logic condition and an optional ElseBlock. The ElseBlock is held as the last action
 * in actionList, with action code 108.
 */
public class IfBlock extends Block {

        private LinkedList<Tree> TreeList = new LinkedList<Tree>();

        public IfBlock(Statement hostSt) {
                super(hostSt);
                // define floating point array. It will store width and height of expression
                cmpDimension = new float[2];
        }

        /**
         * Returns the live list that verifyBlockControlData fills.
         */
        public LinkedList<Tree> getTree() {
                // If block will define logic expression that will decide what statements
                // need to be executed next.
                return TreeList;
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
         * Needs a condition tree, because getFirst on an empty TreeList throws. On false, the else
         * body runs through iterateStatements, which skips the ElseBlock's own isValid check.
         * Without an else block it returns -204.
         */
        public int computeBlock() throws ComponentNotFoundException, InputParseException {
                if (!isValid) {
                        throw new InputParseException("Block is not fully defined!");
                }
                // first step: test logic expression
                if (TreeList.getFirst().computeBooleanValue()) {
                        // logic expression is true - run statements
                        return (iterateStatements());
                } else {
                        // check whether if block contains "else" keyword
                        // condition is false - exit statement by return ok;
                        return (elseBlockExists() ? (((Block) actionList.getLast().getTarget()).iterateStatements()) : (CMD.BLOCK_FINISHED));
                }
        }

        public void verifyBlockControlData() throws IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
                // Each call parses a new tree, which replaces the one before, so getFirst reads
                // it. The result of validate is not checked here; validateComponent recomputes
                // validity.
                Tree external = new Tree();
                // parse if condition
                external.parseLogic(0);
                // validate
                external.validate(this);
                TreeList.clear();
                TreeList.add(external);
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
                // "if " keyword and the block shape take 4 symbols
                cmpDimension[0] = charWidth * 4 + TreeList.getFirst().getSize(GraphicUnit.TEXT, 4);
                cmpDimension[1] = Math.max(charHeight, TreeList.getFirst().getSize(GraphicUnit.TEXT, 5));
                // second step: check the "body" block
                cmpDimension[0] = Math.max(cmpDimension[0], getBodySize(GraphicUnit.TEXT) + 3 * charWidth);
                cmpDimension[1] += getBodySize(GraphicUnit.LINE) + 10 * scaleFactor;
                // third step: check "else" block
                if (elseBlockExists()) {
                        cmpDimension[0] = Math.max(cmpDimension[0], getElseBlock().getComponentSize(GraphicUnit.TEXT));
                        // The else block adds its own height plus a gap of 5 * scaleFactor.
                        // Example: charWidth 8, charHeight 16, scale 1, condition 80x20, body
                        // 100x40 give width max(112, 124) = 124 and height 20 + 40 + 10 = 70. An
                        // else block 30 high makes the height 105.
                        cmpDimension[1] = cmpDimension[1] + getElseBlock().getComponentSize(GraphicUnit.LINE) + 5 * scaleFactor;
                }
                // fourth step: return size
                return (cmpDimension[type - 1]);
        }

        public float getInstanceSize(int type, LinkedList<Variable> arguments, int height) {
                return (0);
        }
        // control functions

        public LinkedList<GraphicUnit> getComponentPrimitives() {
                // first step: remove all elements from drawableUnits linked list
                cmpGraphicPrimitives.clear();
                // second step: fill linked list with elements according to "drawing protocol"
                float charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
                float charHeight = DataBase.getFontMetrics(GraphicUnit.LINE, 1);
                float scaleFactor = DataBase.getDisplayScaleFactor();
                // get tree and render it
                Tree external = TreeList.getFirst();
                // The condition is centred at least half a line below the top, or lower if the
                // tree needs it.
                float logicYCoord = yOffset + Math.max(charHeight / 2, external.getSize(GraphicUnit.TEXT, 6));
                // add "if" keyword. Its coordinates depend on if blocks minimal top margin
                cmpGraphicPrimitives.add(new GraphicUnit("if ", GraphicUnit.TEXT, xOffset, logicYCoord + charHeight / 2, 107));
                // add logic expression
                cmpGraphicPrimitives.addAll(external.getLogicPrimitives(GraphicUnit.TEXT, xOffset + 4 * charWidth, logicYCoord));
                // add block of statements
                cmpGraphicPrimitives.addAll(getBodyPrimitives(external.getSize(GraphicUnit.TEXT, 5) + 10 * scaleFactor));
                // add else block if it exists
                if (elseBlockExists()) {
                        // The else block starts 15 * scaleFactor below the condition plus the body
                        // height. That is the body's gap of 10 plus the 5 added in
                        // getComponentSize.
                        cmpGraphicPrimitives.addAll(getElseBlock().getInstancePrimitives(GraphicUnit.TEXT, null, xOffset, yOffset + external.getSize(GraphicUnit.TEXT, 5) + 15 * scaleFactor + getBodySize(GraphicUnit.LINE)));
                }
                // add left and bottom borders to define block boundaries
                float blockTitleFullWidth = external.getSize(GraphicUnit.TEXT, 4);
                float blockTitleHeight = external.getSize(GraphicUnit.TEXT, 5);
                float blockFullHeight = blockTitleHeight + getBodySize(GraphicUnit.LINE) + 10 * scaleFactor;
                // add border around logic expression
                cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + blockTitleHeight + 4 * scaleFactor, xOffset + 4 * charWidth + blockTitleFullWidth, yOffset + blockTitleHeight + 4 * scaleFactor, 1 * scaleFactor, 107));
                // add left line
                cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + blockTitleHeight + 4 * scaleFactor, xOffset, yOffset + blockFullHeight, 1 * scaleFactor, 107));
                // The bottom stroke is added only while this block is not DataBase.activeBlock.
                if (DataBase.activeBlock != this) {
                        // add bottom line
                        cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + blockTitleHeight + getBodySize(GraphicUnit.LINE) + 10 * scaleFactor, xOffset + 10 * scaleFactor, yOffset + blockTitleHeight + getBodySize(GraphicUnit.LINE) + 10 * scaleFactor, 1 * scaleFactor, 107));
                }
                // fourth step: reset drawing cursor
                xOffset = yOffset = 0;
                // fifth step: return reference to the array
                return cmpGraphicPrimitives;
        }

        public void validateComponent() throws InputParseException {
                // Validity comes from the condition tree, then the body statements are validated.
                // An empty TreeList throws here.
                isValid = TreeList.getFirst().validate(this);
                // run recursion for statements validation
                super.validateComponent();
        }

        /**
         * Only the last action is checked, so an else is recognised only when it is the final
         * statement of the block.
         */
        private boolean elseBlockExists() {
                // return true if last stateent is "else" keyword
                return (!actionList.isEmpty() && (actionList.getLast().getActionCode() == 108));
        }

        /**
         * Returns null when there is no else block. Callers test elseBlockExists first.
         */
        private ElseBlock getElseBlock() {
                return ((elseBlockExists()) ? ((ElseBlock) actionList.getLast().getTarget()) : (null));
        }
}
