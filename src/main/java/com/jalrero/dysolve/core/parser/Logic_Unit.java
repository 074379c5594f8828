/*
 * Base logic node: NextLogic links siblings, Operand points one level down, ParentLogic up, and
 * type holds the operator to the next sibling, -1 if unset.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.database.InputParseException;

public abstract class Logic_Unit {
    protected Logic_Unit NextLogic;
    protected Logic_Unit Operand;
    protected Logic_Unit ParentLogic;
    protected Tree ParentTree;
    protected int type;

    public Logic_Unit(Tree parentTree) {
        this.ParentTree = parentTree;
        this.type = -1;
    }

    abstract protected void decompose() throws InputParseException;

    protected int getLowestCellIndex() {
        Logic_Unit currNode = this;
        while (!(currNode instanceof Logic_GR))
            currNode = currNode.Operand;
        return this.ParentTree.Cells.indexOf(currNode);
    }

    /**
     * Returns the index of the first registered node walking down from this one, stopping at the
     * GR leaf; gives -1 if that leaf is unregistered.
     */
    protected int getHighestCellIndex() {
        Logic_Unit currNode = this;
        // Descend until a node registered in the cell list or the innermost level is reached
        while (this.ParentTree.Cells.indexOf(currNode) == -1) {
            currNode = currNode.Operand;
            if (currNode instanceof Logic_GR)
                break;
        }
        return this.ParentTree.Cells.indexOf(currNode);
    }
}
