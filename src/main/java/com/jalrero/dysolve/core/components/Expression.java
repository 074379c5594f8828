package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * Holds a list of trees, but only the first one is computed, measured, drawn and validated.
 * getNumOfArguments reports the full count.
 */
public class Expression extends MathUnit {

        private LinkedList<Tree> TreeList = new LinkedList<Tree>();

        /**
         * A null tree leaves the list empty. Then the scalar value is NaN, the generic value is
         * null, the size is 0 and there are no primitives.
         */
        public Expression(Tree external) {
                if (external != null) {
                        TreeList.add(external);
                }
                // define floating point array. It will store width and height of expression
                cmpDimension = new float[2];
        }
        // encapsulated control functions

        public LinkedList<Tree> getTree() {
                return null;
        }

        /**
         * Replaces the current contents with the elements of the given list. Later changes to that
         * list object do not change TreeList.
         */
        public void setTree(LinkedList<Tree> TreeList) {
                this.TreeList.clear();
                this.TreeList.addAll(TreeList);
        }

        public void addTree(Tree external) {
                TreeList.add(external);
        }

        public boolean isEmpty() {
                return TreeList.isEmpty();
        }

        public int getNumOfArguments() {
                // Expression has no name, not nameable nor number type. So return information
                // about actual number of trees in List.
                return TreeList.size();
        }

        public MathUnit getComponent(String name, int type) {
                // Expression has no name, nor number type of component. 
                return null;
        }

        // computing functions
        public double computeScalarValue(LinkedList<Variable> arguments) throws ComponentNotFoundException, InputParseException {
                // first step: check whether this expression is empty
                if (!TreeList.isEmpty()) {
                        // second step: compute value of tree element and return result
                        return (TreeList.getFirst().computeScalarValue());
                }
                // return NaN if Expression is empty 
                return (Double.NaN);
        }

        /**
         * Returns result.cloneData() rather than the ArrayData the tree returned. An empty
         * expression gives null.
         */
        public ArrayData computeGenericValue(LinkedList<Variable> arguments) throws ComponentNotFoundException, InputParseException {
                // first step: check whether this ExpressionList is empty
                if (!TreeList.isEmpty()) {
                        // second step: compute value of tree element and return result
                        ArrayData result = TreeList.getFirst().computeGenericValue();
                        return (result.cloneData());
                }
                // return null if list is empty
                return (null);
        }

        // drawing functions
        public float getComponentSize(int type) {
                // zero step: test whether TreeList is empty
                if (TreeList.isEmpty()) {
                        // An empty expression reports 0 for both dimensions and leaves
                        // cmpDimension untouched.
                        return 0;
                }
                // first step: width of Expression can be computed as width of Tree
                float charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
                // second step: get (first and only) tree-element
                Tree external = TreeList.getFirst();
                // The width is the tree width plus (result length + 3) characters for " = " and
                // the result. Example: result "12.5" with charWidth 8 adds (4 + 3) * 8 = 56.
                cmpDimension[0] = external.getSize(GraphicUnit.TEXT, 7);
                cmpDimension[1] = external.getSize(GraphicUnit.TEXT, 8);
                // third step: add width for numeric result
                // convert result to String 
                int strLength = external.getTextResult().length();
                // add size of such string to the total
                // " = " contains 3 symbols
                int resultLength = strLength + 3;
                // convert expression size to pixels
                cmpDimension[0] += resultLength * charWidth;
                // The result text adds no height, so the height comes from the tree alone.
                cmpDimension[1] += 0;
                // fourth step: return appropriate size
                return (cmpDimension[type - 1]);
        }

        public float getInstanceSize(int type, LinkedList<Variable> arguments, int height) {
                return (0);
        }

        public LinkedList<GraphicUnit> getComponentPrimitives() {
                // first step: remove all items from list
                cmpGraphicPrimitives.clear();
                // second step: if TreeList is empty, do nothing
                if (TreeList.isEmpty()) {
                        // exit
                        return (cmpGraphicPrimitives);
                }
                // else obtain sizes for single character
                float charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
                float charHeight = DataBase.getFontMetrics(GraphicUnit.LINE, 1);
                // define cursor position
                float xCoord = 0;
                // The cursor starts at 0, so these primitives are relative to the expression's own
                // origin. The drawing offsets are not used here.
                float yCoord = 0;
                // get first (and only) component of a list
                Tree external = TreeList.getFirst();
                // add expression primitives at its baseline
                yCoord = external.getSize(GraphicUnit.TEXT, 9);
                // The tree is drawn at the baseline given by getSize(TEXT, 9). The " = " sign and
                // the result are aligned to that same y.
                cmpGraphicPrimitives.addAll(external.getPrimitives(GraphicUnit.TEXT, xCoord, yCoord));
                // set cursor after logic expression
                xCoord += external.getSize(GraphicUnit.TEXT, 7);
                // draw "=" sign between logic expression and it's numeric representation
                cmpGraphicPrimitives.add(new GraphicUnit(" = ", GraphicUnit.TEXT, xCoord, yCoord - 1 + charHeight / 2, 101));
                // set cursor to place after this sign
                xCoord += 3 * charWidth;
                // get numeric result
                String result = external.getTextResult();
                // 101 is the normal color code. 108 is used only when the result text equals one
                // of the two exact failure strings, so any other wording stays 101.
                int flag = 101;
                // if result is undefined, set flag variable to fail color code
                if ((result.equals("undefined")) || (result.equals("result is not a scalar!"))) {
                        flag = 108;
                }
                cmpGraphicPrimitives.add(new GraphicUnit(result, GraphicUnit.TEXT, xCoord, yCoord + charHeight / 2, flag));
                // fourth step: return remaining commands to draw single numeric result.
                return (cmpGraphicPrimitives);
        }

        public LinkedList<GraphicUnit> getInstancePrimitives(int layout, LinkedList<Variable> arguments, float xCoord, float yCoord) {
                return null;
        }

        /**
         * An empty expression passes validation without any check.
         */
        public void validateComponent() throws InputParseException {
                if (!TreeList.isEmpty()) {
                        TreeList.getFirst().validate(this);
                }
        }

        public MathUnit validateInstance(MathUnit clientComponent, int flag, boolean byDefault) throws InputParseException {
                return null;
        }

        public MathUnit setValue(Action hostAction, Tree external) throws ComponentNotFoundException, InputParseException {
                // this Expression acts as null
                return null;
        }
}
