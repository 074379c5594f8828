/*
 * Represents one additive term: a chain of factors linked through nextFactor, some flagged as
 * denominators, plus the sign and the link to the next term of the same level. computeGenericValue
 * combines the factor values left to right through ArrayData.computeGenericProduct. Sizing and
 * drawing share one layout. If any factor is a denominator, the term is drawn as a fraction with
 * numerator factors centred above a bar and denominator factors centred below it; otherwise the
 * factors sit in one row separated by dots one symbol wide. getTermPrimitives takes its overall
 * width from getSize, so both methods must keep the same layout.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

public class Term {

    /**
     * Vertical gap between the fraction bar and each part, multiplied by the display scale factor.
     */
    private static int FRACTION_VERTICAL_OFFSET = 3;

    public boolean isNegative;
    public Term nextTerm;
    private Tree parentTree;
    public Level baseLevel;
    public Factor baseFactor;

    public Term(Tree parentTree, Level baseLevel) {
        this.parentTree = parentTree;
        this.baseLevel = baseLevel;
        this.baseFactor = new Factor(this.parentTree, this, false);
    }

    public Factor createNextTerm(boolean isNegative) {
        // The new term shares this term's tree and level and replaces any existing next term. Its
        // base factor is returned so the caller can fill it.
        nextTerm = new Term(this.parentTree, this.baseLevel);
        nextTerm.isNegative = isNegative;
        return nextTerm.baseFactor;
    }

    public boolean isSimple() {
        return (nextTerm == null && baseFactor.isSimple());
    }

    public boolean isFirstTerm() {
        return this == this.baseLevel.baseTerm;
    }

    public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException {
        ArrayData data;
        // A single factor's result is returned as is; with several factors, the accumulated
        // product is cloned before it is returned.
        if (baseFactor.nextFactor == null) { // optimized.
            data = baseFactor.computeGenericValue();
        } else {
            ArrayData result = baseFactor.computeGenericValue();
            Factor currFactor = baseFactor.nextFactor;
            while (currFactor != null) {
                ArrayData result2 = currFactor.computeGenericValue();
                // Each factor's denominator flag is passed along, so the product treats it as a
                // divisor.
                result = ArrayData.computeGenericProduct(result, result2, currFactor.isDenominator);
                currFactor = currFactor.nextFactor;
            }
            data = result.cloneData();
        }
        return data;
    }

    public float getSize(int fontType, int dim) {
        float symbolWidth = DataBase.getFontMetrics(1, fontType);
        float numWidth = 0,  height11 = 0,  height12 = 0, denomWidth = 0,  height21 = 0,  height22 = 0;
        float width = 0, upperHeight = 0, lowerHeight = 0;
        Factor currFactor = this.baseFactor;
        boolean isFraction = false;
        // This first pass only detects whether any factor is a denominator.
        while (currFactor != null) {
            if (currFactor.isDenominator) {
                isFraction = true;
                break;
            } else {
                currFactor = currFactor.nextFactor;
            }
        }
        currFactor = this.baseFactor;
        // In a fraction the bar is the baseline. The upper height is the full numerator height
        // plus the gap, and the lower height is the full denominator height plus the gap.
        if (isFraction) {
            while (currFactor != null) {
                if (currFactor.isDenominator) {
                    switch (dim) {
                        case 1:
                            denomWidth += currFactor.getSize(fontType, 1) + symbolWidth; break;
                        // The height above the bar depends only on the numerator, so denominators
                        // are skipped for dim 3.
                        case 3: break;
                        case 2:
                            float height3 = currFactor.getSize(fontType, 3), height2 = currFactor.getSize(fontType, 2);
                            height21 = Math.max(height21, height3);
                            height22 = Math.max(height22, height2-height3);
                            break;
                    }
                } else {
                    switch (dim) {
                        case 1:
                            numWidth += currFactor.getSize(fontType, 1) + symbolWidth; break;
                        default:
                            float height3 = currFactor.getSize(fontType, 3), height2 = currFactor.getSize(fontType, 2);
                            height11 = Math.max(height11, height3);
                            height12 = Math.max(height12, height2-height3);
                    }
                }
                currFactor = currFactor.nextFactor;
            }
            float scale = DataBase.getDisplayScaleFactor();
            upperHeight = height11+height12+FRACTION_VERTICAL_OFFSET*scale;
            lowerHeight = height21+height22+FRACTION_VERTICAL_OFFSET*scale;
            // Each row added one symbolWidth per factor, so one is removed to leave gaps only
            // between factors. Example: numerator widths 10 and 6 with symbolWidth 2 give 20-2 =
            // 18; a single denominator of width 8 gives 8; the width is 18.
            width = Math.max(numWidth-symbolWidth, denomWidth-symbolWidth);
        } else {
            while (currFactor != null) {
                switch (dim) {
                    case 1:
                        width += currFactor.getSize(fontType, 1);
                        // The dot gap is added only between factors.
                        if (currFactor.nextFactor != null) width += symbolWidth;
                        break;
                    case 3: upperHeight = Math.max(upperHeight, currFactor.getSize(fontType, 3)); break;
                    case 2:
                        float height2 = currFactor.getSize(fontType, 2), height3 = currFactor.getSize(fontType, 3);
                        upperHeight = Math.max(upperHeight, height3);
                        lowerHeight = Math.max(lowerHeight, height2-height3);
                        break;
                }
                currFactor = currFactor.nextFactor;
            }
        }
        switch (dim) {
            case 1: break;
            case 3: width = upperHeight; break;
            case 2: width = upperHeight + lowerHeight; break;
            // Any dim other than 1, 2 or 3 gives 0.
            default: width = 0;
        }
        return width;
    }

    public LinkedList<GraphicUnit> getTermPrimitives(int fontType, float X0, float Yn) {
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
        float symbolWidth = DataBase.getFontMetrics(1, fontType);
        float thickness = DataBase.getFontStyleFactor();
        float numWidth = 0,  height12 = 0,  denomWidth = 0,  height21 = 0;
        // Taken from getSize so that centring here matches the reported width.
        float width = getSize(fontType, 1), X = X0;
        boolean isFraction = false;
        boolean firstNumFactor = true, firstDenomFactor = true;

        Factor currFactor = this.baseFactor;
        while (currFactor != null) {
            if (currFactor.isDenominator) {
                isFraction = true;
                break;
            } else {
                currFactor = currFactor.nextFactor;
            }
        }
        currFactor = this.baseFactor;
        if (isFraction) {
            while (currFactor != null) {
                if (currFactor.isDenominator) {
                    denomWidth += currFactor.getSize(fontType, 1) + symbolWidth;
                    height21 = Math.max(height21, currFactor.getSize(fontType, 3));
                } else {
                    numWidth += currFactor.getSize(fontType, 1) + symbolWidth;
                    // height12 is the deepest part of the numerator below its baseline, and
                    // height21 the tallest part of the denominator above its baseline. With the
                    // gap added, these keep both parts clear of the bar.
                    height12 = Math.max(height12, currFactor.getSize(fontType, 2)-currFactor.getSize(fontType, 3));
                }
                currFactor = currFactor.nextFactor;
            }
            // Each row is centred in the full width. With the widths above (18 and 8), the
            // numerator starts at X0 and the denominator at X0+5.
            float upperX = X0 + (width-(numWidth-symbolWidth))/2;
            float lowerX = X0 + (width-(denomWidth-symbolWidth))/2;
            float scale = DataBase.getDisplayScaleFactor();
            height12+=FRACTION_VERTICAL_OFFSET*scale;
            height21+=FRACTION_VERTICAL_OFFSET*scale;
            currFactor = this.baseFactor;
            while (currFactor != null) {
                if (currFactor.isDenominator) {
                    if (!firstDenomFactor) {
                        // A dot goes before every denominator factor except the first, drawn 1
                        // right and 3 below the row's baseline, then the row advances one symbol
                        // width.
                        graphicPrimitives.add(new GraphicUnit(".", fontType, lowerX+1, Yn+height21+3, 101));
                        lowerX += symbolWidth;
                    } else {
                        firstDenomFactor = false;
                    }
                    graphicPrimitives.addAll(currFactor.getFactorPrimitives(fontType, lowerX, Yn+height21));
                    lowerX += currFactor.getSize(fontType, 1);
                } else {
                    if (!firstNumFactor) {
                        graphicPrimitives.add(new GraphicUnit(".", fontType, upperX+1, Yn-height12+3, 101));
                        upperX += symbolWidth;
                    } else {
                        firstNumFactor = false;
                    }
                    graphicPrimitives.addAll(currFactor.getFactorPrimitives(fontType, upperX, Yn-height12));
                    upperX += currFactor.getSize(fontType, 1);
                }
                currFactor = currFactor.nextFactor;
            }
            // The fraction bar spans the whole width, one unit below Yn, with its thickness
            // scaled.
            graphicPrimitives.add(new GraphicUnit(X0, Yn+1, X0+width, Yn+1, thickness*scale, 101));

        } else {
            while (currFactor != null) {
                graphicPrimitives.addAll(currFactor.getFactorPrimitives(fontType, X, Yn));
                X += currFactor.getSize(fontType, 1);
                currFactor = currFactor.nextFactor;
                // Without a fraction, a dot and a symbol-width gap go between adjacent factors
                // only.
                if (currFactor != null) {
                    graphicPrimitives.add(new GraphicUnit(".", fontType, X+1, Yn+3, 101));
                    X += symbolWidth;
                }
            }
        }
        return graphicPrimitives;
    }

}
