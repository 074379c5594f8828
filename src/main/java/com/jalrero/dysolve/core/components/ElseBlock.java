/*
 * Models the else branch of a block: it runs its statements, measures its own size and builds the
 * shapes that draw it. computeBlock throws until validateComponent has set isValid, and then
 * returns whatever iterateStatements gives. Its tree methods are empty and it parses no control
 * data, so it holds only its body of statements. getComponentSize fills cmpDimension, and
 * getComponentPrimitives builds the drawing from the same sizes at the current xOffset/yOffset,
 * then resets that cursor to zero. IfBlock casts its last action to this type to run or measure
 * the else branch.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class ElseBlock extends Block {

    public ElseBlock(Statement hostSt) {
        super(hostSt);
        // Index 0 holds the width and index 1 the height; getComponentSize reads it with type - 1,
        // so TEXT (1) gives width and LINE (2) gives height.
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
     * If validateComponent has not run since construction, isValid is still false and this throws;
     * a status such as CMD.BREAK comes back unchanged from iterateStatements.
     */
    public int computeBlock() throws ComponentNotFoundException, InputParseException {
        if (!isValid) {
            throw new InputParseException("Block is not fully defined!");
        } else {
            return iterateStatements();
        }
    }

    public void verifyBlockControlData() throws IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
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
        // The minimum width is four character widths for the keyword and block shape, e.g.
        // charWidth 8 gives 32.
        cmpDimension[0] = charWidth * 4;
        // second step: set height
        cmpDimension[1] = charHeight;
        // third step: check the "body" block
        cmpDimension[0] = Math.max(cmpDimension[0], getBodySize(GraphicUnit.TEXT) + 3 * charWidth);
        // Height is one text line, plus the body, plus a 10 * scaleFactor gap, e.g. 12 + 40 + 10 =
        // 62 at scale 1.
        cmpDimension[1] += getBodySize(GraphicUnit.LINE) + 10 * scaleFactor;
        // fourth step: return size
        return (cmpDimension[type - 1]);
    }

    public float getInstanceSize(int type, LinkedList<Variable> arguments, int height) {
        return 0;
    }

    public LinkedList<GraphicUnit> getComponentPrimitives() {
        // first step: remove all elements from drawableUnits linked list
        cmpGraphicPrimitives.clear();
        // second step: fill linked list with elements according to "drawing protocol"
        float charWidth = DataBase.getFontMetrics(GraphicUnit.TEXT, 1);
        float charHeight = DataBase.getFontMetrics(GraphicUnit.LINE, 1);
        float scaleFactor = DataBase.getDisplayScaleFactor();
        // mark start Y coordinate
        float startY = yOffset;
        // add "else" keyword
        float drawingYCoord = startY + charHeight / 2;
        // The baseline falls at yOffset + charHeight, because two half-heights are added; 107 is
        // the colour code shared with IfBlock's shapes.
        cmpGraphicPrimitives.add(new GraphicUnit("else", GraphicUnit.TEXT, xOffset, drawingYCoord + charHeight / 2, 107));
        // add block of statements       
        cmpGraphicPrimitives.addAll(getBodyPrimitives(charHeight + 10 * scaleFactor));
        // add left and bottom borders to define block boundaries
        float blockTitleFullWidth = 0;
        float blockTitleHeight = charHeight;
        float blockLogicFullWidth = 4 * charWidth;
        float blockHeight = getBodySize(GraphicUnit.LINE);
        // The title underline runs four characters wide and sits 4 * scaleFactor below the title
        // line, because blockTitleFullWidth is 0.
        cmpGraphicPrimitives.add(new GraphicUnit(xOffset,
                yOffset + blockTitleHeight + 4 * scaleFactor,
                xOffset + blockTitleFullWidth + blockLogicFullWidth,
                yOffset + blockTitleHeight + 4 * scaleFactor,
                1 * scaleFactor,
                107));
        // The left border ends at yOffset + charHeight + body + 10 * scaleFactor, which equals the
        // height reported by getComponentSize.
        cmpGraphicPrimitives.add(new GraphicUnit(xOffset,
                yOffset + blockTitleHeight + 4 * scaleFactor,
                xOffset,
                yOffset + blockTitleHeight + blockHeight + 10 * scaleFactor,
                1 * scaleFactor,
                107));
        // The short bottom tick is left out while this block is DataBase.activeBlock, so that
        // state draws an open bottom.
        if (DataBase.activeBlock != this) {
            cmpGraphicPrimitives.add(new GraphicUnit(xOffset,
                    yOffset + blockTitleHeight + blockHeight + 10 * scaleFactor,
                    xOffset + 10 * scaleFactor,
                    yOffset + blockTitleHeight + blockHeight + 10 * scaleFactor,
                    1 * scaleFactor,
                    107));
        }
        // fourth step: reset drawing cursor
        yOffset = 0;
        // Clearing the cursor makes the next call draw at the origin unless the caller sets the
        // offsets again first.
        xOffset = 0;
        // fifth step: return reference to the array
        return cmpGraphicPrimitives;
    }

    public void validateComponent() throws InputParseException {
        // An else branch has no condition to check, so it is marked valid before Block checks its
        // statements.
        isValid = true;
        super.validateComponent();
    }
}
