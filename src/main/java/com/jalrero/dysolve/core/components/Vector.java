/*
 * Represents a named one-dimensional array held in an ArrayData box, or an unnamed literal written
 * as <a, b, c>, and supplies its values, its on-screen layout and its definition. A named vector
 * is defined through setValue. It validates a scalar right-hand expression over the index vectors
 * in vectorList and builds the data with ArrayData.createAbstractArray. createNewVector then
 * either updates an existing Vector of the same name or returns this instance as the new one.
 * Literal vectors carry their elements in initList and get their data in validateInstance instead.
 * The size methods and the primitive methods must agree on every width, since the former reserve
 * the space the latter draw into.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class Vector extends Array {

    /**
     * Index into the data array used by reads that have no arguments. The value -1, set by
     * initVector, means none is selected; those reads then give NaN or the whole array.
     */
    int calcPosition;
    /**
     * Element expressions of an unnamed literal vector, in written order. Only the first tree of
     * each element is measured and drawn, and the list feeds ArrayData.createAbstractArray when
     * dynamic arrays are on.
     */
    private LinkedList<Variable> initList;

    public Vector(String name) {
        super(name);
        initVector();
    }

    // ========================= GENERAL COMMANDS =============================
    private void initVector() {
        initList = new LinkedList<Variable>();
        // Only the flag changes here, because setModified(false) leaves vectorList and initTree
        // untouched.
        setModified(false);
        calcPosition = -1;
    }

    /**
     * Yields one element. With no arguments it reads the element at calcPosition; with one
     * argument it reads the position ArrayData.computeArraySize derives from it. An unset
     * calcPosition, two or more arguments, or an InvalidArrayContentException from the index
     * lookup all give NaN rather than throwing; only an invalid vector throws.
     */
    @Override
    public double computeScalarValue(LinkedList<Variable> Arguments) throws ComponentNotFoundException, InputParseException {
        double value = Double.NaN;
        if (!isValid) {
            throw new ComponentNotFoundException(3, getName());
        }
        // fast access to abstract array copy as defined

        if (Arguments.isEmpty()) {

            if (calcPosition != -1) {
                value = this.dataBox.getData()[calcPosition];
            }
        } else if (Arguments.size() == 1) {
            try {
                value = this.dataBox.getElement(ArrayData.computeArraySize(Arguments));
            } catch (InvalidArrayContentException e) {
            }
        }

        return value;
    }

    /**
     * A scalar result is an ArrayData with an empty size array and one value, so its getDimension
     * is 0. With calcPosition selected, any argument list gives such a scalar. Otherwise no
     * arguments give the whole vector, built from cloned arrays so the result does not share them
     * with this vector. One argument gives the indexed element, and two or more raise
     * BAD_ARRAY_INDEX.
     */
    @Override
    public ArrayData computeGenericValue(LinkedList<Variable> Arguments) throws ComponentNotFoundException, InputParseException {
        ArrayData data;
        if (calcPosition != -1) {
            int size[] = new int[0];
            double value[] = new double[1];
            if (Arguments.isEmpty()) {
                value[0] = this.dataBox.getData()[calcPosition];
            } else {
                value[0] = computeScalarValue(Arguments);
            }
            data = new ArrayData(size, value);
        } else {
            switch (Arguments.size()) {
                case 0:
                    data = new ArrayData(this.dataBox.getSize().clone(), this.dataBox.getData().clone());
                    break;
                case 1:
                    int size[] = new int[0];
                    double value[] = new double[1];
                    value[0] = computeScalarValue(Arguments);
                    data = new ArrayData(size, value);
                    break;
                default:
                    throw new InputParseException(ERR.BAD_ARRAY_INDEX);
            }
        }
        return data;
    }

    // ============================ DISPLAY ===================================
    @Override
    public float getComponentSize(int dim) {
        // Returns the width (dim 1) or height (dim 2) of the vector's definition line. A modified
        // vector shows only its name and '< x N >'. The five extra symbol widths cover the two
        // half-symbol gaps, '< x' and '>' as getComponentPrimitives steps through them, plus one
        // width per digit, so a length of 12 adds seven widths.
        float symbolWidth = DataBase.getFontMetrics(1, 1);
        float symbolHeight = DataBase.getFontMetrics(2, 1);

        cmpDimension[0] = getName().length() * symbolWidth; 	//name
        cmpDimension[1] = symbolHeight;					//

        if (isModified()) {
            cmpDimension[0] += 5 * symbolWidth + Integer.toString(length()).length() * symbolWidth; //< ># 
            return cmpDimension[dim - 1];
        } //name procreating
        // A defined vector reads as name, subscripted index names, ' = ' and the initializing
        // tree. The heights above and below the baseline start at half a symbol each and grow to
        // fit the tree.
        float initBlockWidth = 0, upperHeight = symbolHeight / 2, lowerHeight = symbolHeight / 2; // = 
        if (initTree != null) {
            if (!vectorList.isEmpty()) {
                float symbolWidth2 = DataBase.getFontMetrics(1, 2);
                float symbolHeight2 = DataBase.getFontMetrics(2, 2);
                for (Vector index : vectorList) {
                    // Each index name takes its own width plus two for the ', ' after it, and the
                    // surplus after the last name is removed below. Indices x and y therefore take
                    // 1 + 2 + 1 small symbols.
                    initBlockWidth += index.getName().length() * symbolWidth2 + 2 * symbolWidth2;
                }        //[x, y,]
                initBlockWidth -= 2 * symbolWidth2;
                // Subscripts sit below the baseline, so the lower height must cover one small-font
                // line plus a quarter symbol.
                lowerHeight = symbolHeight2 + symbolHeight / 4; //+ y
            } //index list
            float height3 = initTree.getSize(1, 3);
            float height2 = initTree.getSize(1, 2);
            upperHeight = Math.max(upperHeight, height3);
            // As in getInstanceSize, tree size 2 is a full height and size 3 the part above the
            // anchor, so their difference is the part below it.
            lowerHeight = Math.max(lowerHeight, height2 - height3);
            // Three symbol widths hold the ' = ' that getComponentPrimitives draws before the
            // tree.
            cmpDimension[0] += 3 * symbolWidth + initBlockWidth + initTree.getSize(1, 1);
            cmpDimension[1] = upperHeight + lowerHeight;
        } // +[ =][init. block]
        return cmpDimension[dim - 1];
    }

    @Override
    public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int dim) {
        // Measures the vector as it appears inside an expression: dim 1 is width, 2 is height, 3
        // is the distance from the top to the anchor line. A named vector is just its name,
        // centred on the anchor.
        float[] dimension = new float[3];
        float symbolWidth = DataBase.getFontMetrics(1, fontType);
        float symbolHeight = DataBase.getFontMetrics(2, fontType);

        if (!getName().isEmpty()) {
            dimension[0] = getName().length() * symbolWidth; 	//displayable name
            dimension[1] = symbolHeight;					//
            dimension[2] = symbolHeight / 2;
        } else {
            // An unnamed literal is drawn as '<', the elements, then '>'. The 2 symbols plus 6
            // match getInstancePrimitives, which steps 3 plus one symbol past '<' and places '>' 3
            // past the last element.
            float initBlockWidth = 2 * symbolWidth + 6, upperHeight = 0, lowerHeight = 0;// < block >
            for (Variable argument : initList) {
                Tree tree = argument.getTree().getFirst();
                initBlockWidth += tree.getSize(fontType, 1);
                // Separators go only between elements, so three elements add four symbol widths.
                if (argument != initList.getLast()) {
                    initBlockWidth += 2 * symbolWidth; //,
                }
                float height3 = tree.getSize(fontType, 3);
                float height2 = tree.getSize(fontType, 2);
                upperHeight = Math.max(upperHeight, height3);
                lowerHeight = Math.max(lowerHeight, height2 - height3);
            }
            dimension[0] = initBlockWidth;
            dimension[1] = upperHeight + lowerHeight;
            dimension[2] = upperHeight;
        }
        return dimension[dim - 1];
    }

    @Override
    public LinkedList<GraphicUnit> getComponentPrimitives() {
        // The list is rebuilt on every call, and a predefined or empty vector yields an empty
        // list.
        cmpGraphicPrimitives.clear();
        if (isPredefined()) {
        } else if (isEmpty()) {
        } else {
            float symbolWidth = DataBase.getFontMetrics(1, 1);
            float symbolHeight = DataBase.getFontMetrics(2, 1);
            // Yn is the distance from the top to the baseline. It is raised to the tree's upper
            // height so the name lines up with the tree.
            float X = 0, Y0 = 0, Yn = symbolHeight / 2;
            if (initTree != null) {
                Yn = Math.max(Yn, initTree.getSize(1, 3));
            } //ancor point

            // An invalid vector gets a different colour code for its name.
            int titleColor;
            if (isValid) {
                titleColor = 104;
            } else {
                titleColor = 108;
            }
            this.cmpGraphicPrimitives.add(new GraphicUnit(getName(), 1, X, Y0 + Yn + symbolHeight / 2, titleColor));
            X += getName().length() * symbolWidth;
            // A modified vector has no definition to show, so the method returns right after '< x
            // N >'. These steps must add up to the widths getComponentSize reserves.
            if (isModified()) {
                X += symbolWidth / 2;
                this.cmpGraphicPrimitives.add(new GraphicUnit("< x", 1, X, Y0 + Yn + symbolHeight / 2, 101));
                X += 3 * symbolWidth;
                this.cmpGraphicPrimitives.add(new GraphicUnit(Integer.toString(length()), 1, X, Y0 + Yn + symbolHeight / 2, 101));
                X += Integer.toString(length()).length() * symbolWidth + symbolWidth / 2;
                this.cmpGraphicPrimitives.add(new GraphicUnit(">", 1, X, Y0 + Yn + symbolHeight / 2, 101));
                return cmpGraphicPrimitives;
            }

            if (initTree != null) {
                if (!vectorList.isEmpty()) {
                    float symbolWidth2 = DataBase.getFontMetrics(1, 2);
                    float symbolHeight2 = DataBase.getFontMetrics(2, 2);
                    // Index names are drawn in font 2 below the main baseline, at the same lower
                    // offset getComponentSize reserves.
                    float yPos = Y0 + Yn + symbolHeight2 + symbolHeight / 4;
                    for (Vector index : vectorList) {
                        this.cmpGraphicPrimitives.add(new GraphicUnit(index.getName(), 2, X, yPos, 101));
                        X += index.getName().length() * symbolWidth2;
                        if (index != vectorList.getLast()) {
                            this.cmpGraphicPrimitives.add(new GraphicUnit(", ", 2, X, yPos, 101));
                            X += 2 * symbolWidth2;
                        }
                    }
                }

                // The init tree starts three symbol widths after the ' = ', as getComponentSize
                // measures.
                this.cmpGraphicPrimitives.add(new GraphicUnit(" = ", 1, X, Y0 + Yn + symbolHeight / 2 - 1, 101));
                X += 3 * symbolWidth;
                this.cmpGraphicPrimitives.addAll(initTree.getPrimitives(1, X, Y0 + Yn));
            }
        }
        return cmpGraphicPrimitives;
    }

    @Override
    public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float X0, float Yn) {

        // Builds a fresh list on each call. A named vector is drawn as its name, with a different
        // colour code when invalid. An unnamed literal is drawn as '<', then each element's first
        // tree at the running X with separators, then '>', using the steps getInstanceSize
        // assumes.
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
        float symbolWidth = DataBase.getFontMetrics(1, fontType);
        float symbolHeight = DataBase.getFontMetrics(2, fontType);
        if (!getName().isEmpty()) {
            int color;
            if (isValid) {
                color = 101;
            } else {
                color = 108;
            }
            graphicPrimitives.add(new GraphicUnit(getName(), fontType, X0, Yn + symbolHeight / 2, color));
        } else {
            float X = X0;
            graphicPrimitives.add(new GraphicUnit("<", fontType, X, symbolHeight / 2 + Yn - 1, 101));
            X += 3 + symbolWidth;
            for (Variable argument : initList) {
                Tree tree = argument.getTree().getFirst();
                graphicPrimitives.addAll(tree.getPrimitives(fontType, X, Yn));
                X += tree.getSize(fontType, 1);
                if (argument != initList.getLast()) {
                    // When an element carries the COLON label, the separator after it is a colon,
                    // shifted half a symbol right inside the same two-symbol slot.
                    if (argument.getLabel() == Input.COLON) {
                        graphicPrimitives.add(new GraphicUnit(":", fontType, X + symbolWidth / 2, symbolHeight / 2 + Yn - 1, 101));
                    } else {
                        graphicPrimitives.add(new GraphicUnit(",", fontType, X, symbolHeight / 2 + Yn - 1, 101));
                    }
                    X += 2 * symbolWidth; //,
                }
            }
            graphicPrimitives.add(new GraphicUnit(">", fontType, X + 3, symbolHeight / 2 + Yn - 1, 101));
        }
        return graphicPrimitives;
    }

    // =========================== GET/SET ===================================
    @Override
    public MathUnit validateInstance(MathUnit clientComponent, int i, boolean setValidByDefault) throws InputParseException {

        // Returns the unit the caller should use. For a named vector found in the database this is
        // the stored Vector rather than this one; in every other case it is this.
        // setValidByDefault skips all checks.
        if (setValidByDefault) {
            isValid = true;
        } else if (getName().isEmpty()) {
            // With dynamic arrays on, a literal's elements are validated and, if valid, turned
            // into data at once. Through &=, one invalid literal marks the client invalid, but a
            // valid one never restores it.
            if (DataBase.dynamicArraysOn()) {
                isValid = Input.validateArguments(initList, null);
                if (clientComponent != null) {
                    clientComponent.isValid &= isValid;
                }

                if (isValid) {
                    try {
                        this.setData(ArrayData.createAbstractArray(initList));
                    } catch (InvalidArrayContentException e) {
                        throw new InputParseException(ERR.BAD_ARRAY_INDEX);
                    } catch (ComponentNotFoundException cnf) {
                        throw new InputParseException(cnf.toString());
                    }
                }
            } else {
                isValid = true;
            }
        } else {
            MathUnit component = DataBase.getComponent(getName());
            if (component != null && component instanceof Vector) {
                // A stored vector is validated at most once; isValidated is set after
                // validateComponent so later references skip the work.
                if (!component.isValidated) {
                    component.validateComponent();
                    component.isValidated = true;
                }
                return component;
            } else {
                // toString appends '<>', so the name is recorded in its vector form.
                DataBase.addInvalidComponentName(this.toString());
                isValid = false;
                if (clientComponent != null) {
                    clientComponent.isValid = false;
                }
            }
        }

        return this;
    }
    // ============================= UPDATE ================================

    @Override
    public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
        // The index vectors are put into calculation mode while rValue is validated and computed,
        // and switched back off before each throw and after computing. The value must be scalar.
        // The vector's data then comes from createAbstractArray over the tree and the index list.
        directive.setAction(4);
        switchToCalculationMode(vectorList, true);

        try {
            this.isValid = rValue.validate(directive.getClientComponent(this));
        } catch (InputParseException ipe) {
            switchToCalculationMode(vectorList, false);
            throw ipe;
        }

        if (!this.isValid) {
            switchToCalculationMode(vectorList, false);
            throw new InputParseException("initializing expression must be fully defined!");
        }

        ArrayData result = rValue.computeGenericValue();
        switchToCalculationMode(vectorList, false);

        // A scalar has dimension 0, as computeGenericValue builds it; any other result is refused.
        if (result.getDimension() != 0) {
            throw new InputParseException("initializing expression must be scalar!");
        }

        try {
            // setData accepts only one-dimensional data, so a result of any other dimension from
            // createAbstractArray surfaces as BAD_ARRAY_INDEX.
            this.setData(ArrayData.createAbstractArray(rValue, vectorList));
        } catch (InvalidArrayContentException e) {
            throw new InputParseException(ERR.BAD_ARRAY_INDEX);
        }

        // add new vector to Database
        return createNewVector(directive, rValue);
    }

    @Override
    public int[] getSize() {
        return this.dataBox.getSize();
    }

    @Override
    public void setSize(int newSize[]) throws InvalidArrayContentException {
        // A vector keeps exactly one dimension, so a size array of any other length is refused.
        if (newSize.length != 1) {
            throw new InvalidArrayContentException();
        }
        this.dataBox.setSize(newSize);
    }

    @Override
    public void setData(ArrayData newData) throws InvalidArrayContentException {
        // The same one-dimension rule applies to whole data boxes; a box that passes is stored by
        // reference.
        if (newData.getDimension() != 1) {
            throw new InvalidArrayContentException();
        }
        dataBox = newData;
    }

    @Override
    public void replaceData(Array array) throws InvalidArrayContentException {
        // Takes over another array's data box, index list and init tree. The index list is rebuilt
        // from the source list's contents, while the box and tree are the very objects the source
        // holds.
        ArrayData newData = array.getDataBox();
        if (newData.getDimension() != 1) {
            throw new InvalidArrayContentException();
        }
        dataBox = newData;
        vectorList.clear();
        if (!array.vectorList.isEmpty()) {
            vectorList.addAll(array.vectorList);
        }
        initTree = array.initTree;
    }

    @Override
    public void setModified(boolean setModified) {
        // Marking a vector modified drops its definition: index list, init tree and input lines.
        // That is why the display falls back to '< x N >'. Clearing the flag removes nothing.
        isModified = setModified;
        if (setModified) {
            vectorList.clear();
            initTree = null;
            setInputLines(null);
        }
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    /**
     * Stores tree as the definition, then resolves the name in the database. If a Vector already
     * has that name, it takes over this vector's data and definition and becomes the directive's
     * target, and null is returned. A component of another kind is removed first. When no
     * component remains, this instance becomes the target and is returned.
     */
    MathUnit createNewVector(Action directive, Tree tree) throws ComponentNotFoundException, InputParseException {
        MathUnit component;
        initTree = tree;
        component = DataBase.getComponent(getName());
        if (component != null) {
            if (component instanceof Vector) {
                try {
                    ((Array) component).replaceData(this);
                    ((Array) component).setModified(false);
                    component.setInputLines(directive.getInputLines());
                    directive.targetComponent = component;
                } catch (InvalidArrayContentException e) {
                    throw new InputParseException(ERR.BAD_ARRAY_INDEX);
                }
            } else {
                DataBase.removeComponent(component);
                component = null;
            }
        }
        if (component == null) {
            directive.targetComponent = this;
            this.setInputLines(directive.getInputLines());
            component = this;
        } else {
            component = null;
        }

        return component;
    }
    // ============================= UTILITIES ================================

    public void setInitializationList(LinkedList<Variable> initList) {
        // The old elements are always dropped. A non-empty list also discards any index list and
        // init tree, whereas null or an empty list leaves them in place. The modified flag always
        // ends up cleared.
        this.initList.clear();
        if (initList != null) {
            if (!initList.isEmpty()) {
                this.initList.addAll(initList);
                vectorList.clear();
                initTree = null;
            }
        }
        setModified(false);
    }

    public int length() {
        // The element count, which is the only entry of the one-dimensional size.
        return this.dataBox.getSize()[0];
    }

    @Override
    public String toString() {
        return getName() + "<>";
    }

    public double[] getData() {
        return this.dataBox.getData();
    }

    double getElement(int position) throws InvalidArrayContentException {
        return this.dataBox.getElement(position);
    }
}
