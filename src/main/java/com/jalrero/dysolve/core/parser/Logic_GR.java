package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.database.InputParseException;

/**
 * Encapsulates the syntax and semantics of concatenation logic statements in logic equations.
 * Manages the concatenation of {@code Logic_LEVEL} expressions.
 */
public class Logic_GR extends Logic_Unit {

    protected Tree Operand;
    protected Logic_LEVEL NextLevel;

    public Logic_GR(Tree parentTree) {
        super(parentTree);
    }

    @Override
    protected void decompose() throws InputParseException {
        // This unit always gets its own cell. The cell is boolean only when NextLevel exists.
        int index0 = ParentTree.Cells.size();
        ParentTree.Cells.addLast(this);
        ParentTree.IsBoolean.addLast(NextLevel != null);
        if (NextLevel != null) {
            NextLevel.decomposeLogic();
            // The nested level's result is the cell its last action targets, as for the whole
            // condition in Tree.computeBooleanValue.
            int index1 = ParentTree.Target.getLast();
            ParentTree.addAction(index0, Tree.SET_BOOLEAN_VALUE, index1);
            // The action for IsNegated is added after action 12 on the same cell.
            if (NextLevel.IsNegated)
                ParentTree.addAction(index0, Tree.NEGATE, -1);
        }
    }
}
