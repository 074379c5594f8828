package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.database.InputParseException;

/**
 * Encapsulates the syntax and semantics of logical AND statement in logic equations.
 * Manages the concatenation of few simple equations.
 */
public class Logic_AND extends Logic_Unit {

    public Logic_AND(Tree parentTree) {
        super(parentTree);
        //  creates the first (equality) operand
        Operand = new Logic_EQ(parentTree);
        Operand.ParentLogic = this;
    }

    @Override
    protected void decompose() throws InputParseException {
        // Every operand in the chain is cast to Logic_EQ.
        Logic_EQ currEQ = (Logic_EQ) Operand;
        currEQ.decompose();
        int index1 = currEQ.getLowestCellIndex();
        int index0 = -1;
        while (currEQ.NextLogic != null) {
            currEQ.NextLogic.decompose();
            int index2 = currEQ.NextLogic.getLowestCellIndex();
            // Both sides must be non-boolean cells, so chaining two comparisons' results is
            // rejected.
            if (ParentTree.IsBoolean.get(index1) || ParentTree.IsBoolean.get(index2)) {
                throw new InputParseException("Operands of \"==\" or \"!=\" should be real values!");
            }
            //  if this is the first comparison
            //  we need to create the cell combining the results
            if (index0 == -1) {
                // The combining cell is created only when a comparison exists. A lone operand
                // leaves its result in its own lowest cell.
                index0 = ParentTree.Cells.size();
                ParentTree.Cells.addLast(this);
                ParentTree.IsBoolean.addLast(true);
                ParentTree.addAction(index0, Tree.SET_VALUE_TRUE, -1);
            }

            // The operator type is read from the left operand. Types other than 19 and 20 add no
            // action.
            switch (currEQ.type) {
                case Input.IS_EQUAL:
                    ParentTree.addAction(index1, Tree.COMPARE_IS_EQUAL, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
                case Input.NOT_EQUAL:
                    ParentTree.addAction(index1, Tree.COMPARE_NOT_EQUAL, index2);
                    ParentTree.addAction(index0, Tree.COMPARE_AND, index1);
                    break;
            }
            // Comparisons are chained pairwise, so A, B, C gives (A, B) and then (B, C).
            index1 = index2;
            currEQ = (Logic_EQ) currEQ.NextLogic;
        }
    }
}
