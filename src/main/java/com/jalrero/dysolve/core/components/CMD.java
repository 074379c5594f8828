/*
 * Defines integer message codes, all between -299 and -200, that methods return in place of
 * ordinary results; Block.iterateStatements returns BREAK, CONTINUE and BLOCK_FINISHED, and an
 * InputParseException key can carry CREATE_ARRAY. isCommandMessage recognizes the whole range, and
 * processCommandMessage turns a code into text.
 */
package com.jalrero.dysolve.core.components;

/**
 * Class <code>CMD</code> contains 'protocol' codes, which are used for exchanging message between objects.
 */
public class CMD {
	public static final int UPDATE_BLOCKS = -211;
	// means that all statements of a block have been executed
	public static final int BLOCK_FINISHED = -204;
	public static final int LOOPS_UPDATED = -205;
	// means that break statement has been executed
	public static final int BREAK = -206;
	public static final int CONTINUE = -207;
	public static final int COMPONENT_REMOVED = -208;

	public static final int ARRAY_WRITTEN = -209;
	
	public static final int NOT_FOUND = -202;
	public static final int COMPONENT_RENAMED = -210;
	public static final int COMMENT = -212;
	public static final int CREATE_ARRAY = -213;

	public static final int QUIT = -299;


	/**
	 * Any value from -299 to -200 inclusive counts, whether or not a constant exists for it; for
	 * example -250 gives true and -199 gives false.
	 */
	public static boolean isCommandMessage(int message) {
		return message <= -200 && message >= -299;
	}

	/**
	 * Only COMPONENT_REMOVED, COMPONENT_RENAMED, ARRAY_WRITTEN, LOOPS_UPDATED and QUIT yield
	 * non-empty text; every other code, including CREATE_ARRAY and values outside the range, gives
	 * an empty string.
	 */
	public static String processCommandMessage(int message) {
		String s;
		switch (message)
        {
            case COMMENT:
                s = "";
                break;
            case BLOCK_FINISHED:
                s = "";
                break;
            case UPDATE_BLOCKS:
                s = "";
                break;
            case BREAK:
                s = "";
                break;
            case CONTINUE:
                s = "";
                break;
            case COMPONENT_REMOVED:
                s = "Component removed!";
                break;
            case COMPONENT_RENAMED:
                s = "Component renamed!";
                break;
            case ARRAY_WRITTEN:
                s = "MathArray written!";
                break;
            case NOT_FOUND:
                s = "";
                break;
            case LOOPS_UPDATED:
                s = "Done!";
                break;
            case QUIT:
                s = "quit";
                break;
            default:
                s = "";
                break;
        }
		return s;
	}
}
