/*
 * Records what one parsed statement turned into: an action code from the constants below
 * (NOT_FOUND until one is set), a target component, and the raw text lines the statement was split
 * into. Each Statement creates its own Action and passes it on when an assignment is applied.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.MathUnit;

public class Action {

    public final static int CREATE_SINGLE_EXPRESSION = 0;

    /* Helper Components */
    public final static int CREATE_VARIABLE = 1;
    public final static int CREATE_FUNCTION = 2;
    public final static int CREATE_VECTOR = 3;
    public final static int CREATE_VECTOR_FROM_VECTORS = 4;
    public final static int CREATE_MATRIX = 5;
    public final static int CREATE_MATRIX_FROM_VECTORS = 6;
    /* Collections */
    public final static int CREATE_ARRAY = 7;
    public final static int CREATE_ARRAY_FROM_VECTORS = 8;
    public final static int CREATE_ARRAY_BY_ODE_SOLVER = 9;
    public final static int CREATE_ODE = 10;
    public final static int CREATE_2D_PLOT = 11;
    /* Command Blocks */
    public final static int FOR_STATEMENT = 101;
    public final static int WHILE_STATEMENT = 102;
    public final static int IF_STATEMENT = 103;
    public final static int ODE_STATEMENT = 104;
    public final static int BREAK_STATEMENT = 105;
    public final static int CONTINUE_STATEMENT = 106;
    public final static int END_STATEMENT = 107;
    public final static int ELSE_STATEMENT = 108;

    /**
     * Sits between the component codes (0 to 11) and the block codes (101 to 108).
     */
    public final static int SET_ARRAY_ELEMENT = 100;
    public final static int NOT_FOUND = -1;
    public MathUnit targetComponent;
    private Statement parentSt;
    private int actionType;
    /**
     * Statement stores three entries: the line text, then the left and right sides of an
     * assignment, which are empty otherwise.
     */
    private String[] inputLines;

    public Action(Statement parentSt) {
        this.parentSt = parentSt;
        actionType = NOT_FOUND;
    }

    public void setAction(int code) {
        actionType = code;
    }

    public int getAction() {
        return actionType;
    }

    void setInputLine(String[] strings) {
        this.inputLines = strings;
    }

    public String[] getInputLines() {
        return inputLines;
    }

    /**
     * Inside a block the enclosing block is returned; at top level the given component is
     * returned.
     */
    public MathUnit getClientComponent(MathUnit comp) {
        return (parentSt.parentBlock != null) ? parentSt.parentBlock : comp;
    }
}
