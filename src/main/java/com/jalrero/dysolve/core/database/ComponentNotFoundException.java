/*
 * Checked exception raised when a named component is missing; it keeps the component kind and the
 * name, and turns them into a readable message only in toString.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.MathUnit;

public class ComponentNotFoundException extends Exception {

    /**
     * One of the MathUnit kind constants; it picks the word that opens the message.
     */
    private int type;
    private String name;

    public ComponentNotFoundException(int number, String name) {
        type = number;
        this.name = name;
    }

    /**
     * An unlisted type gives an empty prefix: type 7 with name x yields ' "x" was not found!'.
     */
    @Override
    public String toString() {
        String str;
        switch (type) {
            case MathUnit.EXPRESSION:
                str = "Expression";
                break;
            case MathUnit.VARIABLE:
                str = "Variable";
                break;
            case MathUnit.FUNCTION:
                str = "Function";
                break;
            case MathUnit.VECTOR:
                str = "Vector";
                break;
            case MathUnit.MATRIX:
                str = "Matrix";
                break;
            case MathUnit.ARRAY:
                str = "Array";
                break;
            case MathUnit.ODE_BLOCK:
                str = "ODE block";
                break;
            case MathUnit.COMPONENT:
                str = "component";
                break;
            default:
                str = "";
                break;
        }
        // For example, MathUnit.VARIABLE with name y gives: Variable "y" was not found!
        return str + " \"" + name + "\" was not found!"; 
    }
}
