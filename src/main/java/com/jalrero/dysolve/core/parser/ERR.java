package com.jalrero.dysolve.core.parser;

/**
 * Standard error messages
 * values from -100 and till -199
 */
public class ERR {

    /**
     * returned when X_VAR_IS_FOUND() which means successful search;
     */
    public static final int WELL_DONE = -100;

    /**
     * returned when X_VAR_IS_FOUND() returns -1 meaning that it couldn't found
     * variable which is not good
     */
    public static final int NOT_FOUND = -101;

    /**
     * returned when X_VAR_IS_FOUND() returns -2 meaning that variable was found,
     * BUT there is some mistake like f(a, b^2) etc...
     */
    public static final int BAD_SYNTAX = -102;

    /**
     * returned when something like: f(a, (+3)*b is tested
     */
    public static final int MISSING_CLOSING_PARENTHESIS = -103;

    /**
     * returned when something like: f a, b) is tested
     */
    public static final int MISSING_OPENING_PARENTHESIS = -104;

    /**
     * returned when a[3( is tested...
     */
    public static final int MISSING_BRACKET = -105;

    /**
     * basically the same as above, but for {}
     */
    public static final int MISSING_FIGURE_BRACKET = -106;

    /**
     * basically the same as above, but for < >
     */
    public static final int MISSING_ANGLE_BRACKET = -107;

    /**
     * returned when there is a mistake in function arguments, like calling f(a, b) with f(x, y, z) etc
     */
    public static final int BAD_FUNCTION_ARGUMENT = -108;

    /**
     * returned when index, like [4] is out of range of array, like with x[2...3]
     */
    public static final int BAD_ARRAY_INDEX = -109;

    /**
     * No case in processErrorMessage handles this code, so its message text is an empty string.
     */
    public static final int EMPTY_CONTENT = -110;

    /**
     * returned when there are some extra symbols: +62ds or 33df,s
     */
    public static final int EMPTY_STRING = -111;

    /**
     * returned when expression can't be assigned to the left operand
     */
    public static final int NOT_LEFT_VALUE = -112;

    /**
     * returned when during calculations current PTR is greater than string's length
     */
    public static final int END_OF_STRING = -113;

    /**
     * returned when Logic arguments are incompatible (like add to logic...)
     */
    public static final int BAD_LOGIC = -114;

    /**
     * returned when loop's sections are wrong
     */
    public static final int BAD_LOOP_CONTENT = -115;

    /**
     * returned when there is an if not calculation block and there is no export available
     */
    public static final int CMD_WITHOUT_BLOCK = -116;

    /**
     * returned when update X_var expression is in block and there is an attempt to update it
     * not locally...
     */
    public static final int UPDATE_IN_BLOCK = -117;

    /**
     * returned when ODE content is not Update block and there is something like: if (x < 1) x = 23;
     */
    public static final int BAD_ODE_CONTENT = -118;

    /**
     * returned when something like: if (x > 2) x = 3; inside ode is called
     */
    public static final int LOGIC_IN_ODE = -119;

    /**
     * returned when loop, if or math fun definition is encountered inside ODE block
     */
    public static final int BLOCK_IN_ODE = -120;

    /**
     * returned when code, calling break or continue in Loop is encountered in ODE block
     */
    public static final int BREAK_IN_ODE = -121;

    /**
     * returned when there is an ode inside ode...
     */
    public static final int ODE_IN_ODE = -122;

    /**
     * returned when x' = z or something like x'' = z
     */
    public static final int BAD_DERIVATIVE_ORDER = -123;

    /**
     * returned when name for math function or independent variable is already used
     * in ODE content
     */
    public static final int BAD_ODE_NAME = -124;

    /**
     * returned when try to update, whether the ODE is updated or not...
     */
    public static final int ODE_UPDATED = -125;

    /**
     * returned when first arg to ode is not "euler" or "euler2"
     */
    public static final int BAD_ODE_METHOD = -126;

    /**
     * returned Bad dim in Arrays write to file...
     */
    public static final int BAD_ARR_WRITE_DIM = -127;

    /**
     * returned when not all ODE set are added when ODE
     * solution is called
     */
    public static final int ODE_NOT_FULLY_DEFINED = -128;

    /**
     * returned when print is called on Array<Double>
     */
    public static final int INVALID_PLOT_INPUT_DATA = -129;

    /**
     * returned when schedule image returns invalid image...
     */
    public static final int INVALID_PLOT_OUTPUT_DATA = -130;

    /**
     * returned when there were no plot before add or remove
     */
    public static final int PLOT_ADD_TO_NOTHING = -131;

    /**
     * Indicates whether given error code is actual error code returned by ERR class
     *
     * @param errorCode given error code
     * @return true if is error message and false otherwise
     */
    public static boolean isErrorMessage(int errorCode) {
        // Accepts -199 through -100 inclusive. For example, -100 and -131 give true, while -99 and
        // -200 give false. WELL_DONE, which marks a successful search, also counts. Any new code
        // must stay inside this range to be recognised.
        return errorCode <= ERR.WELL_DONE && errorCode >= ERR.WELL_DONE - 99;
    }

    /**
     * Maps an error code to the text shown to the user. WELL_DONE, EMPTY_CONTENT and any value
     * outside the table all yield an empty string. A new code therefore needs its own case here
     * before it shows a message.
     */
    public static String processErrorMessage(int errorMessageIndex) {
        String finalMessage = "";
        // Every case ends in break, so the order of cases does not matter and no text falls
        // through into the next one.
        switch (errorMessageIndex) {
            case ERR.BAD_SYNTAX:
                finalMessage = "Bad syntax!!!";
                break;
            case ERR.NOT_FOUND:
                finalMessage = "Unknown object or operator!";
                break;
            case ERR.MISSING_OPENING_PARENTHESIS:
                finalMessage = "Missing opening parenthesis!";
                break;
            case ERR.MISSING_CLOSING_PARENTHESIS:
                finalMessage = "Missing closing parenthesis!";
                break;
            case ERR.MISSING_BRACKET:
                finalMessage = "Missing closing bracket \"]\"!";
                break;
            case ERR.MISSING_FIGURE_BRACKET:
                finalMessage = "Missing closing bracket \"}\"!";
                break;
            case ERR.MISSING_ANGLE_BRACKET:
                finalMessage = "Missing closing bracket \">\"!";
                break;
            case ERR.EMPTY_STRING:
                finalMessage = "What's this!?";
                break;
            case ERR.NOT_LEFT_VALUE:
                finalMessage = "Can't assign expression to the left operand!";
                break;
            case ERR.BAD_LOGIC:
                finalMessage = "Incompatible operands in logic expression!";
                break;
            case ERR.BAD_LOOP_CONTENT:
                finalMessage = "Only initialization allowed in Loop Block!";
                break;
            case ERR.BAD_FUNCTION_ARGUMENT:
                finalMessage = "Number of arguments not match!";
                break;
            case ERR.BAD_ARRAY_INDEX:
                finalMessage = "Bad Array index!";
                break;
            case ERR.CMD_WITHOUT_BLOCK:
                finalMessage = "No Calculation Block was defined...";
                break;
            case ERR.UPDATE_IN_BLOCK:
                finalMessage = "Global Update is not possible inside loop";
                break;
            case ERR.BAD_ODE_CONTENT:
                finalMessage = "Only ODE/Variable/MathFunction definition allowed!";
                break;
            case ERR.LOGIC_IN_ODE:
                finalMessage = "Condition not available for ODE's!";
                break;
            case ERR.BLOCK_IN_ODE:
                finalMessage = "for/if not available inside ODE block!";
                break;
            case ERR.BREAK_IN_ODE:
                finalMessage = "break/continue not available inside ODE block!";
                break;
            case ERR.ODE_IN_ODE:
                finalMessage = "You are already inside ODE block!";
                break;
            case ERR.BAD_DERIVATIVE_ORDER:
                finalMessage = "Major function derivatives must be on left side!";
                break;
            case ERR.BAD_ODE_NAME:
                finalMessage = "MathFunction and independent variable names must be different!";
                break;
            // The text reads as a status rather than a failure, yet isErrorMessage still accepts
            // this code because it lies in the error range.
            case ERR.ODE_UPDATED:
                finalMessage = "ODE is fully Updated!";
                break;
            case ERR.BAD_ODE_METHOD:
                finalMessage = "Unknown Method! Possible methods are: \"euler\" and \"euler2\".";
                break;
            case ERR.BAD_ARR_WRITE_DIM:
                finalMessage = "Only 1D and 2D Arrays can be written to File!";
                break;
            case ERR.ODE_NOT_FULLY_DEFINED:
                finalMessage = "ODE block is not fully defined!";
                break;
            case ERR.INVALID_PLOT_INPUT_DATA:
                finalMessage = "Plot input data is not valid!";
                break;
            case ERR.INVALID_PLOT_OUTPUT_DATA:
                finalMessage = "Plot output data is not valid!";
                break;
            case ERR.PLOT_ADD_TO_NOTHING:
                finalMessage = "there was no plots created before...";
                break;
        }
        return finalMessage;
    }
}
