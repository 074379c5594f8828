/*
 * Represents one OR operand: it is built with its AND chain, and decompose reduces that chain to
 * one boolean cell on the shared Tree.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.database.InputParseException;

public class Logic_OR extends Logic_Unit {
    public Logic_OR(Tree parentTree) {
        super(parentTree);
        Operand = new Logic_AND(parentTree);
        Operand.ParentLogic = this;
    }

    /**
     * Mirrors decomposeLogic one level down. A single AND adds no cell. Otherwise this OR node is
     * registered as the result cell, set true and ANDed with each operand, so getHighestCellIndex
     * on this node then finds that cell.
     */
    @Override
    protected void decompose() throws InputParseException {
        Logic_AND currAND = (Logic_AND) this.Operand;
        currAND.decompose();
        int index0 = -1;
        int index1 = currAND.getHighestCellIndex(), index2;
        while (currAND.NextLogic != null) {
            currAND.NextLogic.decompose();
            index2 = currAND.NextLogic.getHighestCellIndex();
            if (!this.ParentTree.IsBoolean.get(index1) || !this.ParentTree.IsBoolean.get(index2))
                throw new InputParseException("Operands of \"&\" should be boolean values!");
            if (index0 == -1) {
                index0 = this.ParentTree.Cells.size();
                this.ParentTree.Cells.addLast(this);
                this.ParentTree.IsBoolean.addLast(true);
                this.ParentTree.addAction(index0, Tree.SET_VALUE_TRUE, -1);
            }
            this.ParentTree.addAction(index1, Tree.COMPARE_AND, index2);
            this.ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
            index1 = index2;
            currAND = (Logic_AND) currAND.NextLogic;
        }
    }
}
