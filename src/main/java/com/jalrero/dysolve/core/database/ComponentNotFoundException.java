package com.jalrero.dysolve.core.database;

public class ComponentNotFoundException extends Exception {

    private int type;
    private String name;

    public ComponentNotFoundException(int number, String name) {
        type = number;
        this.name = name;
    }

    /**
     * These type codes are numbered on their own, so 4 means Matrix here. An unlisted code gives
     * an empty prefix: type 7 with name x yields ' "x" was not found!'.
     */
    @Override
    public String toString() {
        String str;
        switch (type) {
            case 0:
                str = "Expression";
                break;
            case 1:
                str = "Variable";
                break;
            case 2:
                str = "Function";
                break;
            case 3:
                str = "Vector";
                break;
            case 4:
                str = "Matrix";
                break;
            case 5:
                str = "Array";
                break;
            case 10:
                str = "ODE block";
                break;
            case 12:
                str = "component";
                break;
            default:
                str = "";
                break;
        }
        return str + " \"" + name + "\" was not found!"; 
    }
}
