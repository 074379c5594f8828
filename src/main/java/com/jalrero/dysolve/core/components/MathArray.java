package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Operand;
import com.jalrero.dysolve.core.parser.Tree;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Класс предназначен для хранения составных программных элементов в виде
 * многомерных массивов, а также для вычисления выражений, определяющих эти
 * элементы.
 */
public class MathArray extends Array {

    // Массив аргументов - индексов
    private Operand indexBox;

    public MathArray(String name) {
        super(name);
        initArray();
    }

    public MathArray(String name, ArrayData dataBox) {
        super(name);
        initArray();
        // A null dataBox keeps the data the superclass created.
        if (dataBox != null) {
            this.dataBox = dataBox;
        }
    }

    private void initArray() {
        indexBox = new Operand();
        // The index operand is linked back to this array.
        indexBox.setComponent(this);
    }

    @Override
    public double computeScalarValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
        // Скалярное значение элемента массива
        double result = Double.NaN;
        // If the argument count differs from the array dimension, the result stays NaN.
        if (argumentList.size() == dataBox.getDimension()) {
            // Вычисляем адрес элемента массива и получаем скалярное значение
            try {
                // The argument values are turned into an int index vector that addresses one
                // element. A bad address gives NaN rather than an exception.
                result = dataBox.getElement(ArrayData.computeArraySize(argumentList));
            } catch (InvalidArrayContentException e) {
                result = Double.NaN;
            }
        }
        return result;
    }

    @Override
    public ArrayData computeGenericValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
        ArrayData result;
        if (argumentList.size() == 0) {
            result = dataBox.cloneData();
        } else {
            // Вычисляем размер массива - результата вычисления
            result = ArrayData.getArrayCut(dataBox, argumentList);
            // Если результат не скалярный, то...
            if (result.getDimension() != 0) {
                // Передаём полученные данные через исключение с кодом -213
                throw new InputParseException(result, CMD.CREATE_ARRAY);
            }
        }
        return result;
    }

    @Override
    public float getComponentSize(int mode) {
        // Return array name size + array definition components size
        float mw = DataBase.getFontMetrics(1, 1);
        float mh = DataBase.getFontMetrics(2, 1);
        // Width example for name "A" with size [3, 10]: 1 + 4 + 1 + 2 + 2 = 10 character widths.
        cmpDimension[0] = getName().length() * mw;
        cmpDimension[1] = mh;
        // Check array initialization expression
        if (initTree != null) {
            // Add " = " sign size and initialization expression size
            cmpDimension[0] += 3f * mw + initTree.getSize(1, 1);
            cmpDimension[1] = Math.max(cmpDimension[1], initTree.getSize(1, 2));
        } else {
            // Add [, ] and , - sign sizes to name size
            cmpDimension[0] += 4f * mw;
            // Add array-size values sizes
            for (int i = 0; i < getSize().length; i++) {
                cmpDimension[0] += (((Integer) getSize()[i]).toString().length()) * mw;
                if (i != getSize().length - 1) {
                    // It is not last element, so add , sign size
                    cmpDimension[0] += 2f * mw;
                }
            }
        }
        // Mode 1 returns the width and mode 2 the height.
        return cmpDimension[mode - 1];
    }

    @Override
    public float getInstanceSize(int fontMode, LinkedList<Variable> argumentList,
            int mode) {
        float[] primSize = new float[3];
        float mw = DataBase.getFontMetrics(1, fontMode);
        float mh = DataBase.getFontMetrics(2, fontMode);
        primSize[0] = getName().length() * mw;
        primSize[1] = mh;
        primSize[2] = mh / 2;
        // Add sizes for argumentList
        float indexSize;
        switch (mode) {
            case 1:
                indexSize = indexBox.getIndexBlockSize(1);
                break;
            case 2:
                indexSize = indexBox.getIndexBlockSize(2);
                if (indexSize != 0) {
                    // Return valid value decreased by 1/4 of index item height
                    indexSize = indexSize - mh / 4;
                }
                break;
            default:
                indexSize = 0;
                break;
        }
        // Mode 1 is width, 2 is height, 3 is half the font height with no index part. Any other
        // mode fails on the array index.
        return primSize[mode - 1] + indexSize;
    }

    @Override
    public LinkedList<GraphicUnit> getComponentPrimitives() {
        // Prepare array primitives
        cmpGraphicPrimitives.clear();
        if (isPredefined()) {
            // Component is predefined thus simply return empty list
            return cmpGraphicPrimitives;
        } else if (isEmpty() && initTree == null) {
            // Simply return cmpGraphicPrimitives without any action
            return cmpGraphicPrimitives;
        } else {
            float mw = DataBase.getFontMetrics(1, 1);
            float mh = DataBase.getFontMetrics(2, 1);
            // Prepare center line
            float posX = 0;
            float centerLine;
            if (initTree != null) {
                // The name is aligned with the centre line of the initialization expression, which
                // may be taller than one text line.
                centerLine = initTree.getSize(1, 3);
            } else {
                centerLine = mh / 2;
            }
            // Create array name
            cmpGraphicPrimitives.add(new GraphicUnit(getName(), 1, posX,
                    centerLine + mh / 2, 106));
            posX += getName().length() * mw;
            if (initTree != null) {
                // Prepare component tree
                cmpGraphicPrimitives.add(new GraphicUnit(" = ", 1, posX,
                        centerLine + mh / 2 - 1, 101));
                posX += 3f * mw;
                cmpGraphicPrimitives.addAll(initTree.getPrimitives(1, posX,
                        centerLine));
            } else {
                // Create [
                posX += mw;
                cmpGraphicPrimitives.add(new GraphicUnit("[", 1, posX,
                        centerLine + mh / 2, 101));
                posX += mw / 2f + mw;
                for (int i = 0; i < getSize().length; i++) {
                    int index = getSize()[i];
                    // Create index
                    cmpGraphicPrimitives.add(new GraphicUnit(((Integer) index).toString(),
                            1, posX, centerLine + mh / 2, 101));
                    posX += ((Integer) index).toString().length() * mw;
                    // Create , for all indexes except last one
                    if (i != getSize().length - 1) {
                        cmpGraphicPrimitives.add(new GraphicUnit(",", 1, posX,
                                centerLine + mh / 2, 101));
                        posX += 2f * mw;
                    }
                }
                // Create ]
                posX += mw / 2f;
                cmpGraphicPrimitives.add(new GraphicUnit("]", 1, posX,
                        centerLine + mh / 2, 101));
            }
            // Return cmpGraphicPrimitives
            return cmpGraphicPrimitives;
        }
    }

    @Override
    public LinkedList<GraphicUnit> getInstancePrimitives(int fontMode, LinkedList<Variable> argumentList,
            float posX, float posY) {
        // Prepare primitives
        LinkedList<GraphicUnit> primitives = new LinkedList<GraphicUnit>();
        float mw = DataBase.getFontMetrics(1, fontMode);
        float mh = DataBase.getFontMetrics(2, fontMode);
        // Prepare basic line
        int color = 101;
        if (!isValid) {
            color = 108;
        }
        primitives.add(new GraphicUnit(getName(), fontMode, posX, posY + mh / 2, color));
        posX = posX + getName().length() * mw;
        // Add arguments
        primitives.addAll(indexBox.getIndexPrimitives((posX), posY + mh / 4));
        return primitives;
    }

    @Override
    public void validateComponent() throws InputParseException {
        // Component should always be valid
        isValid = true;
        if (initTree != null) {
            // Only ODE solver trees are evaluated here. Other init trees leave dataBox untouched.
            if (initTree.isOdeSolver()) {
                // It is extra-complicated case!
                initTree.validate(this);
                if (initTree.isValid) {
                    // Try to compute generic value of initTree
                    try {
                        initTree.computeGenericValue();
                    } catch (InputParseException ipe) {
                        // Key -213 is not an error: computeGenericValue uses it to carry a
                        // non-scalar result, so its data becomes this array's contents. Any other
                        // key is rethrown.
                        if (ipe.getKey() != CMD.CREATE_ARRAY) {
                            throw ipe;
                        } else {
                            // Assign data to array
                            dataBox = ipe.dataBox;
                        }
                    } catch (ComponentNotFoundException cnf) {
                        // Converted because this method may only throw InputParseException.
                        throw new InputParseException(cnf.toString());
                    }
                }
            }
        }
    }

    @Override
    public MathUnit validateInstance(MathUnit clientComponent, int level, boolean helpValid)
            throws InputParseException {
        MathUnit resultComponent = this;
        // MathArray component is always valid if occurs in defining area
        if ((!helpValid) && (!getName().isEmpty())) {
            MathUnit foundComponent = DataBase.getComponent(getName());
            if ((foundComponent != null) && (foundComponent instanceof Array)) {
                // Valid case
                resultComponent = foundComponent;
            } else {
                // Not found case
                DataBase.addInvalidComponentName(this.toString());
                isValid = false;
                if (clientComponent != null) {
                    clientComponent.isValid = false;
                }
            }
        } else {
            isValid = true;
        }
        return resultComponent;
    }

    @Override
    public MathUnit setValue(Action directive, Tree rValue)
            throws ComponentNotFoundException, InputParseException {
        // Prepare directive
        directive.setAction(100);
        // If right expression is invalid throw an error
        if (!rValue.validate(directive.getClientComponent(this))) {
            // Generate error message
            throw new InputParseException("Right value should be valid when initializing arrays!");
        } else {
            MathUnit arrayComponent = DataBase.getComponent(getName());
            if ((arrayComponent == null) || (!(arrayComponent instanceof Array))) {
                throw new ComponentNotFoundException(5, getName());
            } else {
                directive.targetComponent = arrayComponent;
                // Check if new lvalue is a member of defining area
                if (directive.getClientComponent(this) instanceof Block) {
                    // Array is defined as a Block member, so return without action
                    return null;
                } else {
                    // Try to set array element
                    return setArrayElement(arrayComponent, rValue);
                }
            }
        }
    }

    @Override
    public void setData(ArrayData dataBox) throws InvalidArrayContentException {
        this.dataBox = dataBox;
    }

    @Override
    public int[] getSize() {
        int[] resultSize;
        // Check if component has index
        if (indexBox.getArguments().isEmpty()) {
            // Return base size
            resultSize = dataBox.getSize();
        } else {
            // Return index size
            try {
                resultSize = ArrayData.computeArraySize(indexBox.getArguments());
            } catch (ComponentNotFoundException cnf) {
                resultSize = new int[0];
            } catch (InputParseException ipe) {
                resultSize = new int[0];
            }
        }
        return resultSize;
    }

    @Override
    public void setSize(int[] size) throws InvalidArrayContentException {
        dataBox.setSize(size);
    }

    @Override
    public void replaceData(Array sourceArray) throws InvalidArrayContentException {
        // Set type specific data
        this.dataBox = sourceArray.getDataBox();
        // The init tree is taken along so drawing and validation follow the source array.
        this.initTree = sourceArray.initTree;
    }

    @Override
    public void setModified(boolean modified) {
        this.isModified = modified;
        // Only setting the flag clears vectors and the init tree. Clearing the flag keeps both.
        if (modified) {
            vectorList.clear();
            // Reset init tree because it is no longer relevant
            initTree = null;
        }
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    private MathUnit setArrayElement(MathUnit arrayComponent, Tree rValue)
            throws ComponentNotFoundException, InputParseException {
        // Get indexes and set up new lvalue
        try {
            // The index arguments are evaluated into the element address. A bad address is
            // reported as key -109.
            int[] size = ArrayData.computeArraySize(indexBox.getArguments());
            // Set array element
            ((Array) arrayComponent).setElement(size, rValue.computeScalarValue());
        } catch (InvalidArrayContentException iae) {
            throw new InputParseException(ERR.BAD_ARRAY_INDEX);
        }
        ((Array) arrayComponent).setModified(true);
        // Create new tree
        Tree arrayTree = new Tree();
        arrayTree.setSpecificContent(arrayComponent, indexBox.getArguments());
        // Return new Expression
        return new Expression(arrayTree);
    }

    public MathUnit createNewArray(Action directive, Tree initTree)
            throws ComponentNotFoundException, InputParseException {
        // At first check if componet with same name already exists
        MathUnit toolComponent = this;
        MathUnit foundComponent = DataBase.getComponent(getName());
        // If arrayTree is a part of Block then don't set initTree
        if (!(directive.getClientComponent(foundComponent) instanceof Block)) {
            this.initTree = initTree;
        }
        if (foundComponent != null) {
            // Check if it is array because another types should be removed fully
            if (foundComponent instanceof MathArray) {
                try {
                    // Check if this component is a part of Block
                    if (!(directive.getClientComponent(foundComponent) instanceof Block)) {
                        // Replace new array data
                        ((Array) foundComponent).replaceData(this);
                    }
                    // Disable modification flag
                    ((MathArray) foundComponent).setModified(false);
                    // Create directive for future transfers
                    directive.targetComponent = foundComponent;
                    // Null means the existing array was reused and this instance is not
                    // registered.
                    return null;
                } catch (InvalidArrayContentException iae) {
                    throw new InputParseException(ERR.BAD_ARRAY_INDEX);
                }
            } else {
                // Remove foundComponent
                DataBase.removeComponent(foundComponent);
            }
        }
        // Create directive for future transfers
        directive.targetComponent = toolComponent;
        // This instance is returned to be registered as the new array.
        return toolComponent;
    }

    public void setIndexList(LinkedList<Variable> indexList) {
        indexBox.setArguments(indexList);
    }

    boolean validateIndexes(MathUnit clientComponent) throws InputParseException {
        // Validate indexes
        boolean resultValid = true;
        for (Variable index : indexBox.getArguments()) {
            // Non-short-circuit &= validates every index even after one fails. An empty index list
            // gives true.
            resultValid &= index.getTree().getFirst().validate(clientComponent);
        }
        return resultValid;
    }

    @Override
    public String toString() {
        // This form is what gets recorded in the invalid component name list.
        return getName() + "[]";
    }

    public void writeArrayToFile() throws IOException, ComponentNotFoundException, InputParseException {
        // Create file with array name and .txt extension
        String fName = getName() + ".txt";
        double[] zList = dataBox.getData();
        FileOutputStream ArrayWriter = null;
        switch (getDimension()) {
            case 1:
                try {
                    ArrayWriter = new FileOutputStream(fName);
                    int SizeN = getSize()[0];
                    // Writing array data
                    for (int n = 0; n < SizeN; n++) {
                        // Get array result in z[n]
                        ArrayWriter.write((((Double) zList[n]).toString()).getBytes());
                        // Values are separated by newlines, with none after the last value.
                        if (n != SizeN - 1) {
                            ArrayWriter.write('\n');
                        }

                    }
                } catch (FileNotFoundException fnf) {
                    throw new InputParseException("Writing error: File not found!");
                } finally {
                    if (ArrayWriter != null) {
                        ArrayWriter.close();
                    }
                }
                break;
            case 2:
                // Set accuracy to 6
                int defaultAccuracy = DataBase.getDecimalAccuracy();
                try {
                    ArrayWriter = new FileOutputStream(fName);
                    int SizeN = getSize()[0];
                    int SizeM = getSize()[1];
                    // Accuracy is forced to 6 for the file and restored after the loop, also when
                    // writing fails.
                    DataBase.setDecimalAccuracy(6);
                    // Writing array data
                    for (int n = 0; n < SizeN; n++) {
                        for (int m = 0; m < SizeM; m++) {
                            // Get array result in z[n]
                            ArrayWriter.write((DataBase.getStringResult(zList[n * SizeM + m])).getBytes());
                            if (m != SizeM - 1) {
                                ArrayWriter.write('\t');
                            } else {
                                ArrayWriter.write('\n');
                            }

                        }
                    }
                } catch (FileNotFoundException fnf) {
                    throw new InputParseException("Writing error: File not found!");
                } finally {
                    // Return accuracy to previous value
                    DataBase.setDecimalAccuracy(defaultAccuracy);
                    if (ArrayWriter != null) {
                        ArrayWriter.close();
                    }
                }
                break;
            default:
                // Only one- and two-dimensional arrays can be written.
                throw new InputParseException(ERR.BAD_ARR_WRITE_DIM);
        }
    }

}
