package com.jalrero.dysolve.core.parser;

/**
 * Result codes 1 to 5 lie outside ERR's -199 to -100 range, so ERR.isErrorMessage never mistakes
 * them for errors.
 */
public class ARG {

    private ARG() {
        //Hide constructor, we don't need it here
    }

    /**
     * returned when GET_FORMAL_VARIABLES() is tested; after call to this function,
     * the arrays with variables are created
     */
    public static final int FORMAL_VARIABLES = 1;

    /**
     * returned when GET_VARIABLES() is tested; input is string with syntax f(x, y, z)
     */
    public static final int VARIABLES = 2;

    /**
     * returned when GET_INDEXES() is tested; input is string with syntax [8], [x+3] etc...
     */
    public static final int INDEXES = 3;

    /**
     * returned when GET_VECTOR_DEF_RANGE() is tested; input is string with syntax {1;5;1}
     */
    public static final int VECTOR_DEF_RANGE = 4;

    /**
     * returned when GET_MATRIX_DEF_RANGE() is tested; input is string with syntax {1,5;1,5;1}
     */
    public static final int MATRIX_DEF_RANGE = 5;

}
