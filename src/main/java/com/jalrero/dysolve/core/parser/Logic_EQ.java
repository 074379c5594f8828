package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.database.InputParseException;

/**
 * Encapsulates the syntax and semantics of comparison logical statements in logic equations.
 * Manages the concatenation of few simple logical equations. Two simple logical equations with a comparison operator in between
 * (e.g. A < B) constitute a single logic term.
 */
public class Logic_EQ extends Logic_Unit {

    public Logic_EQ(Tree parentTree) {
        super(parentTree);
        //  creates the first (concatenation) operand
        Operand = new Logic_GR(parentTree);
        // The chain always starts with a concatenation operand; later ones hang off NextLogic.
        Operand.ParentLogic = this;
    }

    @Override
    protected void decompose() throws InputParseException {
        Logic_GR currGR = (Logic_GR)Operand;
        currGR.decompose();
        int index1 = currGR.getLowestCellIndex();
        int index0 = -1;
        while (currGR.NextLogic!=null) {
            currGR.NextLogic.decompose();
            int index2 = currGR.NextLogic.getLowestCellIndex();
            // Both sides must be non-boolean cells, so the result of one comparison cannot feed
            // another.
            if (ParentTree.IsBoolean.get(index1) || ParentTree.IsBoolean.get(index2)) {
                throw new InputParseException("Operands of \">\", \"<\", \">=\", or \"<=\" should be real values!");
            }
            //  if this is the first comparison
            //  we need to create the cell combining the results
            if (index0 == -1) {
                // A single combining cell is created on the first comparison and reused for the
                // rest of the chain.
                index0 = ParentTree.Cells.size();
                ParentTree.Cells.addLast(this);
                ParentTree.IsBoolean.addLast(true);
                ParentTree.addAction(index0, Tree.SET_VALUE_TRUE, -1);
            }
            // The operator type is read from the left operand. Types outside 15–18 add no action.
            switch (currGR.type) {
                case Input.GREATER:
                    ParentTree.addAction(index1, Tree.COMPARE_GREATER, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
                case Input.GREATER_OR_EQUAL:
                    ParentTree.addAction(index1, Tree.COMPARE_GREATER_OR_EQUAL, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
                case Input.LESS:
                    ParentTree.addAction(index1, Tree.COMPARE_LESS, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
                case Input.LESS_OR_EQUAL:
                    ParentTree.addAction(index1, Tree.COMPARE_LESS_OR_EQUAL, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
            }
            // Comparisons are chained pairwise, so A < B < C compares (A, B) and then (B, C).
            index1 = index2;
            currGR = (Logic_GR)currGR.NextLogic;
        }
    }
}
