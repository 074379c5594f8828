/*
 * Holds the exponent of an expression as one base Factor belonging to the parent Tree. decompose
 * flattens that factor and its nested level and power into the tree's factor list and records
 * actions that link them by index. getMatrixModifier recognises the exponents T and -1 as
 * transpose and inverse. The size and drawing methods place the exponent in font type 2 with its
 * bottom on a given line.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

public class Power {

    /**
     * Codes returned by getMatrixModifier.
     */
    public static final int UNKNOWN = -1, TRANSPOSE_MATRIX = 1, INVERSE_MATRIX = 2;
    protected Tree parentTree;
    public Factor baseFactor;

    public Power(Tree parentTree) {
        this.parentTree = parentTree;
        // The base factor is created with no owning Term.
        this.baseFactor = new Factor(this.parentTree, null, false);
    }


    public boolean isSimple() {
        return this.baseFactor.isSimple();
    }

    protected void decompose() {
        // Index at which this factor's data box is about to be appended, captured before the
        // append.
        int currFactorIndex = this.parentTree.Factors.size();
        this.parentTree.Factors.addLast(this.baseFactor.dataBox);
        if (this.baseFactor.nextLevel != null) {
            // The nested part is decomposed first so that its box is already in the list when
            // indexOf looks it up.
            this.baseFactor.nextLevel.decompose();
            int index1 = this.parentTree.Factors.indexOf(this.baseFactor.nextLevel.getBaseFactor().dataBox);
            this.parentTree.addAction(currFactorIndex, Tree.ADD, index1);
        }
        if (this.baseFactor.nextPower != null) {
            this.baseFactor.nextPower.decompose();
            int index1 = this.parentTree.Factors.indexOf(this.baseFactor.nextPower.baseFactor.dataBox);
            // The action links this factor's index to the exponent's index; sign inversion is
            // recorded last, with -1 as the operand index.
            this.parentTree.addAction(currFactorIndex, Tree.RAISE_TO_A_POWER, index1);
        }
        if (this.baseFactor.isNegative) {
            this.parentTree.addAction(currFactorIndex, Tree.INVERSE_SIGN, -1);
        }
    }


    public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException {
        return baseFactor.computeGenericValue();
    }


    int getMatrixModifier() {
        if (this.isSimple()) {
            MathUnit component = this.baseFactor.dataBox.getComponent();
            // A simple, non-negated variable named T marks a transpose.
            if (component instanceof Variable && component.getName().equals("T") && ! this.baseFactor.isNegative) return TRANSPOSE_MATRIX;
            if (component instanceof Variable && component.getName().isEmpty() && component.isEmpty() && this.baseFactor.isNegative) { // unnamed negated value, checked for a power of -1.
                double value;
                try {
                    value = component.computeScalarValue(null);
                } catch (ComponentNotFoundException | InputParseException e) {
                    value = 0;
                }
                // A failed evaluation counts as 0, so it yields UNKNOWN rather than an error.
                if (value == 1.0) return INVERSE_MATRIX;
            }
        }
        return UNKNOWN;
    }

    public float getSize(int dim) {
        // dim 1 gives the width; every other dim gives the full height.
        return (dim == 1) ? this.baseFactor.getSize(2, 1) : this.baseFactor.getSize(2, 2);
    }

    public LinkedList<GraphicUnit> getPowerPrimitives(float X0, float Ybase) {
        // Places the baseline so that the factor's bottom rests on Ybase. Example: height 12,
        // upper height 8 and Ybase 50 give Yn = 46, so the factor spans 38 to 50.
        float Yn = Ybase - this.baseFactor.getSize(2, 2) + this.baseFactor.getSize(2, 3);
        return this.baseFactor.getFactorPrimitives(2, X0, Yn);
    }

}
