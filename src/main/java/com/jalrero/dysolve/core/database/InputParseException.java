/*
 * Carries either a numeric code (an error, a command signal or a token type) or a free text
 * message, and optionally an ArrayData box; callers branch on getKey and show toString.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;

public class InputParseException extends Exception {

    private String line;
    private int message;
    public ArrayData dataBox;

    public InputParseException(int code) {
        message = code;
    }

    public InputParseException(String str) {
        message = 0;
        line = str;
    }

    public InputParseException(ArrayData box, int code) {
        dataBox = box;
        message = code;
    }

    public int getKey() {
        // Any non-empty text message reports BAD_SYNTAX; otherwise the stored code is returned,
        // which is 0 for an empty text.
        return ((line != null) && !line.isEmpty()) ? ERR.BAD_SYNTAX : message;
    }

    @Override
    public String toString() {
        return (line != null) ? 
                line : (ERR.isErrorMessage(message) ? 
                    ERR.processErrorMessage(message) : (CMD.isCommandMessage(message) ? 
                        CMD.processCommandMessage(message) : (Input.isTokenMessage(message) ? 
                            ERR.processErrorMessage(ERR.BAD_SYNTAX) : ""
                        )));
    }
}
