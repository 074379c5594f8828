/*
 * Runs a block of statements repeatedly while a boolean condition tree holds, and lays it out as a
 * 'while' header over an indented body with border lines. verifyBlockControlData parses and
 * validates the condition and stores it as the sole entry of TreeList. computeBlock,
 * validateComponent, getComponentSize and getComponentPrimitives all read that first entry.
 * verifyBlockControlData must therefore run before any of them, or getFirst throws on the empty
 * list.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class WhileLoop extends Block {

    /**
     * Holds the condition tree; every method here reads only its first entry.
     */
    private LinkedList<Tree> TreeList;

    public WhileLoop(Statement parentSt) {
        super(parentSt);
        TreeList = new LinkedList<>();
        // Width and height slots filled by getComponentSize.
        cmpDimension = new float[2];
    }

    @Override
    public LinkedList<Tree> getTree() {
        return TreeList;
    }

    @Override
    public void setTree(LinkedList<Tree> treeList) {
    }

    @Override
    public void addTree(Tree tree) {
    }

    @Override
    public boolean isEmpty() {
        return actionList.isEmpty();
    }

    @Override
    public int getNumOfArguments() {
        return 0;
    }

    @Override
    public int computeBlock() throws ComponentNotFoundException, InputParseException {
        // An invalid block refuses to run.
        if (!isValid) {
            throw new InputParseException("Block is not fully defined!");
        }

        // The condition is evaluated again before each pass. A BREAK from the body ends the loop
        // at once, and any other result from iterateStatements starts the next pass. Both ways out
        // report BLOCK_FINISHED.
        while (TreeList.getFirst().computeBooleanValue()) {
            // only message -206 leaves the loop
            switch (iterateStatements()) {
                case CMD.BREAK:
                    return CMD.BLOCK_FINISHED;
                default:
                    continue;
            }
        }

        return CMD.BLOCK_FINISHED;
    }

    // ============================= CODE ANALYSES ================================
    @Override
    public void verifyBlockControlData() throws IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
        Tree tree = new Tree();
        // The condition is parsed into a new tree and validated against this block before it
        // replaces the old one. A parse or validation exception therefore leaves the previous
        // condition in place.
        tree.parseLogic(0);
        tree.validate(this);
        // Replaces the tree before, because all other methods read only the first tree.
        TreeList.clear();
        TreeList.add(tree);
    }

    // ================================= DISPLAY ==================================
    @Override
    public float getComponentSize(int dim) {
        cmpDimension[1] = cmpDimension[0] = 0;
        float symbolWidth = DataBase.getFontMetrics(1, 1);
        float symbolHeight = DataBase.getFontMetrics(2, 1);
        float scale = DataBase.getDisplayScaleFactor();
        // The header needs the condition's width plus seven symbol widths for 'while ' and its
        // gap, matching where getComponentPrimitives starts the condition.
        cmpDimension[0] = TreeList.getFirst().getSize(1, 4) + 7 * symbolWidth; //while ( pr )
        cmpDimension[1] = Math.max(symbolHeight, TreeList.getFirst().getSize(1, 5)); //while ( pr )

        // The body is indented by three symbol widths. The 10 scaled units match the gap
        // getComponentPrimitives leaves between the header and the body.
        cmpDimension[0] = Math.max(cmpDimension[0], getBodySize(1) + 3 * symbolWidth);
        cmpDimension[1] += getBodySize(2) + 10 * scale;    //{},, if any
        return cmpDimension[dim - 1];
    }

    @Override
    public float getInstanceSize(int FontType, LinkedList<Variable> argumentList, int mode) {
        // A loop has no inline form inside expressions, so its instance size is zero.
        return 0.0f;
    }

    @Override
    public LinkedList<GraphicUnit> getComponentPrimitives() {
        cmpGraphicPrimitives.clear();

        float symbolWidth = DataBase.getFontMetrics(1, 1);
        float symbolHeight = DataBase.getFontMetrics(2, 1);
        float scale = DataBase.getDisplayScaleFactor();
        Tree tree = TreeList.getFirst();
        // Yn is the header baseline, pushed down as far as the condition needs.
        float Yn = yOffset + Math.max(symbolHeight / 2, tree.getSize(1, 6)); // ancor point

        this.cmpGraphicPrimitives.add(new GraphicUnit("while ", 1, xOffset, Yn + symbolHeight / 2, 102));
        this.cmpGraphicPrimitives.addAll(tree.getLogicPrimitives(1, xOffset + 7 * symbolWidth, Yn));
        this.cmpGraphicPrimitives.addAll(getBodyPrimitives(tree.getSize(1, 5) + 10 * scale));

        // add borders
        float logicBlockWidth = tree.getSize(1, 4);
        float logicBlockHeight = tree.getSize(1, 5);
        float blockHeight = getBodySize(2);
        // A rule under the header spans 'while ' and the condition, and a vertical rule runs down
        // the left edge to the end of the body.
        this.cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + logicBlockHeight + 4 * scale, xOffset + 7 * symbolWidth + logicBlockWidth, yOffset + logicBlockHeight + 4 * scale, 1.0f * scale, 102)); //_
        this.cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + logicBlockHeight + 4 * scale, xOffset, yOffset + logicBlockHeight + blockHeight + 10 * scale, 1.0f * scale, 102)); // |
        // The short closing tick at the bottom is left off while this block is the active block.
        if (DataBase.activeBlock != this) {
            this.cmpGraphicPrimitives.add(new GraphicUnit(xOffset, yOffset + logicBlockHeight + blockHeight + 10 * scale, xOffset + 10 * scale, yOffset + logicBlockHeight + blockHeight + 10 * scale, 1.0f * scale, 102)); //_
        }

        // reset offset
        yOffset = 0;
        // The offsets apply to one drawing only; a later call draws at the origin unless new
        // offsets are set first.
        xOffset = 0;
        return cmpGraphicPrimitives;
    }

    @Override
    public void validateComponent() throws InputParseException {
        // The condition's validity is computed first, and Block's own validation runs after it.
        isValid = TreeList.getFirst().validate(this);
        super.validateComponent();
    }

}
