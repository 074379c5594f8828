package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * Common parent for array components.
 */

public abstract class Array extends MathUnit {
    
    /*
    Data members.
     */
    Tree initTree;
    /**
     * When set, validateComponent does not rebuild the data from the initialization tree.
     */
    boolean isModified;
    ArrayData dataBox;
    LinkedList<Vector> vectorList;
    
    /**
     * Constructor
     * 
     * @param name the name (identifier) of the Array. 
     */    
    public Array(String name) {
        super();
        setName(name);
        this.dataBox = new ArrayData();
        
        this.vectorList = new LinkedList<>();
        
        this.cmpDimension = new float[2];
    }
    
    /*
    Does nothing (not completely: inheriting method).
     */
    @Override
    public LinkedList<Tree> getTree() {
        // The initialization tree is kept in initTree by addTree, not returned here, so callers of
        // getTree must handle null.
        return null;
    }

    @Override
    public void setTree(LinkedList<Tree> treeList) {
        return;
    }

    @Override
    public void addTree(Tree tree) {
        // Each call replaces the previous tree; only the last one added is kept.
        initTree = tree;
    }

    public abstract void replaceData(Array array)
            throws InvalidArrayContentException;
    
    @Override
    public boolean isEmpty() {
        return dataBox.isEmpty();
    }

    @Override
    public int getNumOfArguments() {
        return vectorList.size();
    }

    @Override
    public MathUnit getComponent(String lexeme, int wrapperID) {
        // Matching is by exact name, the first match wins, and null means no such vector.
        if (!vectorList.isEmpty()) {
            for (Vector vector: vectorList) {
                if (vector.getName().equals(lexeme))
                    return vector;
            }
        }

        return null;
    }

    @Override
    public void validateComponent() throws InputParseException {
        // isValid starts true and is cleared only on failure paths; with dynamic arrays off or the
        // array modified, nothing below is checked.
        this.isValid = true;
        
        if (DataBase.dynamicArraysOn() && !isModified) {

            /*
            Firstly the input vectors get validated.
             */
            
            /*
            Initialization tree is null: error.
             */
            if (initTree == null) {
                this.isValid = false;
                return;
            }

            /*
            Array can be defined with the use of internal DB vectors 
            only. 
            */
            if (!vectorList.isEmpty()) {
                LinkedList<Vector> dBaseVectors = new LinkedList<>();

                /*
                Retrieving database vectors and validating them.
                 */
                for (Vector vector : vectorList) {
                    // Only the names of the listed vectors are used; the entries themselves are
                    // swapped for the database instances below.
                    MathUnit component = DataBase.getComponent(vector.getName());
                    
                    /*
                    No such vector in the database: error.
                    */
                    if (component == null || !(component instanceof Vector)) {
                        this.isValid = false;
                        return;                    
                    } else {
                        dBaseVectors.add((Vector) component);
                    }
                }
                
                // The list is replaced only after every name resolved, so an early return above
                // leaves it unchanged.
                vectorList.clear();
                vectorList.addAll(dBaseVectors);
                
                boolean areInputVectorsValid = true;
                for (Vector vector: vectorList) {
                    // isValidated stops a vector shared by several arrays from being validated
                    // twice; it is set even if the vector turns out invalid.
                    if (!vector.isValidated) {
                        vector.validateComponent();
                        vector.isValidated = true;
                    }
                    
                    // The loop keeps going after an invalid vector, so every vector still gets
                    // validated.
                    areInputVectorsValid &= vector.isValid;
                }
                
                /*
                Certainly define the array size for all valid vectors, because 
                all users' vectors are also validated.
                */
                if (areInputVectorsValid) {
                    // An invalid tree sets no data and throws nothing here.
                    initTree.validate(this);
                    if (initTree.isValid) {
                        try {
                            setData(ArrayData.createAbstractArray(initTree, vectorList));
                        } catch (InvalidArrayContentException e) {
                            // Content errors map to a numeric code, while a missing component
                            // passes on its own text.
                            throw new InputParseException(ERR.BAD_ARRAY_INDEX);
                        }  catch (ComponentNotFoundException e) {
                            throw new InputParseException(e.toString());
                        }
                    }
                } else {
                    this.isValid = false;
                }
            } else {
                
                /*
                If tree is valid the array will be created, 
                otherwise the answer won't be available (globally).
                */
                initTree.validate(this);
                if (initTree.isValid) {
                    try {
                        setData(initTree.computeGenericValue());
                    } catch (InvalidArrayContentException e) {
                        throw new InputParseException(ERR.BAD_ARRAY_INDEX);
                    }  catch (ComponentNotFoundException e) {
                        throw new InputParseException(e.toString());
                    }
                }
            }
        }       
    }

    public abstract void setData(ArrayData data) throws InvalidArrayContentException;

    public abstract boolean isModified();

    public abstract void setModified(boolean flag);
    
    public ArrayData getDataBox() {
        return dataBox;
    }
    
    void setElement(int[] coord, double value) throws InvalidArrayContentException {
        dataBox.setElement(coord, value);
    }
    
    public int getDimension() {
        // An empty array reports dimension 0 without consulting dataBox.
        return isEmpty() ? 0 : dataBox.getDimension();
    }
    
    /**
     * Switching of the given vectors between "analyzing" and "calculation" modes.
     * 
     * @param onCalc if true then calculation position of the vectors is set to 0
     * (calculation mode), otherwise to -1.
     */
    static void switchToCalculationMode(LinkedList<Vector> vectorList, boolean onCalc) {
        // -1 marks analysis mode; getInputVectors collects only vectors at -1, so setting 0 keeps
        // them out.
        int calcPosition = onCalc ? 0 : -1;
        
        for (Vector vector: vectorList) {
            vector.calcPosition = calcPosition;
        }
    }
    
    /**
     * Retrieves input vectors from the list of variable arguments.
     * 
     * @param argumentList array containing input variable arguments: it's assumed that all of them are vectors.
     * @param nameRequired passed to Tree.getSimpleVector while retrieving each vector.
     * 
     * @return list containing all retrieved input vectors.
     */
    public static LinkedList<Vector> getInputVectors(LinkedList<Variable> argumentList, boolean nameRequired) 
            throws ComponentNotFoundException, InputParseException {
        LinkedList<Vector> inputVectors = new LinkedList<>();
        
        if (!argumentList.isEmpty()) {            
            for(Variable arg: argumentList) {
                
                /*
                If one of them is empty (incorrect definition) error situation occurs.
                */                
                if (arg.isEmpty()) 
                    throw new InputParseException(ERR.BAD_ARRAY_INDEX);                
                
                // Only the first tree of each argument is read; a non-empty argument must have at
                // least one.
                Tree varTree = arg.getTree().getFirst();                
                
                Vector vector = varTree.getSimpleVector(nameRequired);

                /*
                Adding only vectors that are not in calculation mode.
                 */
                if (vector != null && vector.calcPosition == -1) {
                    inputVectors.addLast(vector);
                }
            }
            
            /*
            All arguments should be the part of the vector list: in other case error occurs.
             */
            if (!inputVectors.isEmpty() 
                    && inputVectors.size() != argumentList.size())
                throw new InputParseException("all arguments must be vectors!");
        }
        
        return inputVectors;
    }
    
    /**
     * Returns the size of the array.
     * 
     * @return depending on inner configuration: int[].
     */
    public abstract int[] getSize() throws InputParseException;

    /**
     * Set new size for the array instance.
     */
    public abstract void setSize(int[] size) throws InvalidArrayContentException;

    /**
     * Replaces the content of the local vector list with the given input vectors.
     * 
     * @param inputVectors a list of input vectors.
     */
    public void setInputVectors(LinkedList<Vector> inputVectors) {
        // The elements are copied into the local list, so later changes to inputVectors itself do
        // not affect this array.
        vectorList.clear();
        vectorList.addAll(inputVectors);
    }
    
}
