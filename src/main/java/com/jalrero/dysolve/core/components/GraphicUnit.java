/*
 * A plain drawing primitive: each constructor, picked by its argument list, sets type and fills
 * only the fields that shape needs. The rest stay null or zero, so readers must check type before
 * reading vector2, vector3, thickness, diameter or arcType.
 */
package com.jalrero.dysolve.core.components;

public class GraphicUnit {

    /**
     * TEXT and LINE also act as selectors for width (1) and height (2) in getComponentSize; the
     * parenthesis constants reuse the values 1 and 2.
     */
    public static final int TEXT = 1;
    public static final int LINE = 2;
    public static final int OPEN_PARENTHESES = 1;
    public static final int CLOSE_PARENTHESES = LINE;
    public static final int ARC = 3;
    public static final int ARC1 = 4;
    public static final int FILL = 5;
    public static final int CIRCLE = 6;
    public static final int POLYLINE = 7;
    public int type;
    public int color;
    public String text;
    /**
     * Set only by the text constructor.
     */
    public int fontType;
    // 1 point = 2 float values:
    // first vector involved into every GraphicUnit type. for 
    // TEXT it is a start-left position of text. for LINE it
    // is one point of line with known thickness. Other
    // fields are used for storing data for appropriate elements.
    public float[] vector1;
    /**
     * For LINE this is the end point, for ARC and ARC1 the two radii, for FILL the second corner
     * and for POLYLINE the y coordinates.
     */
    public float[] vector2;
    /**
     * Used only by ARC, for the start and end angles.
     */
    public float[] vector3;
    public float thickness;
    /**
     * Set only by the CIRCLE constructor, from its third argument.
     */
    public float diameter;
    public int arcType;

    public GraphicUnit(String text, int fontType, float x, float y, int color) {
        this.type = TEXT;
        this.text = text;
        this.fontType = fontType;
        vector1 = new float[2];
        vector1[0] = x;
        vector1[1] = y;
        this.color = color;
    }

    /**
     * The float thickness comes before the int colour, e.g. ElseBlock passes 1 * scaleFactor and
     * 107.
     */
    public GraphicUnit(float x1, float y1, float x2, float y2, float thickness, int color) {
        this.type = LINE;
        vector1 = new float[2];
        vector1[0] = x1;
        vector1[1] = y1;
        vector2 = new float[2];
        vector2[0] = x2;
        vector2[1] = y2;
        this.thickness = thickness;
        this.color = color;
    }

    public GraphicUnit(float xCenter, float yCenter, float radius1, float radius2, float startAngle, float endAngle, float thickness, int color) {
        this.type = ARC;
        vector1 = new float[2];
        vector1[0] = xCenter;
        vector1[1] = yCenter;
        vector2 = new float[2];
        vector2[0] = radius1;
        vector2[1] = radius2;
        vector3 = new float[2];
        vector3[0] = startAngle;
        vector3[1] = endAngle;
        this.thickness = thickness;
        this.color = color;
    }

    /**
     * Overloads are told apart by count and type: this ARC1 form takes seven arguments with an int
     * anchor fifth, while ARC takes eight with two angles.
     */
    public GraphicUnit(float xCenter, float yCenter, float radius1, float radius2, int anchor, float thickness, int color) {
        this.type = ARC1;
        vector1 = new float[2];
        vector1[0] = xCenter;
        vector1[1] = yCenter;
        vector2 = new float[2];
        vector2[0] = radius1;
        vector2[1] = radius2;
        this.arcType = anchor;
        this.thickness = thickness;
        this.color = color;
    }

    /**
     * FILL has the same four corner floats as LINE but no thickness, so five arguments select it.
     */
    public GraphicUnit(float x1, float y1, float x2, float y2, int color) {
        this.type = FILL;
        vector1 = new float[2];
        vector1[0] = x1;
        vector1[1] = y1;
        vector2 = new float[2];
        vector2[0] = x2;
        vector2[1] = y2;
        this.color = color;
    }

    public GraphicUnit(float xCenter, float yCenter, float radius, int color) {
        this.type = CIRCLE;
        vector1 = new float[2];
        vector1[0] = xCenter;
        vector1[1] = yCenter;
        this.diameter = radius;
        this.color = color;
    }

    /**
     * The arrays passed in are stored as references, so later changes by the caller show up in
     * this unit.
     */
    public GraphicUnit(float[] x_s, float[] y_s, float thickness, int color) {
        this.type = POLYLINE;
        vector1 = x_s;
        vector2 = y_s;
        this.thickness = thickness;
        this.color = color;
    }
}
