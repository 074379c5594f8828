/*
 * Holds one process-wide font setting as static state and the two Paint objects built from it:
 * DrawingTool for rendering text and MeasureTool for sizing glyphs. A family and style select a
 * Typeface from SheetFontTable, and a base size plus a text type (BASIC or POWER) select a text
 * size from SheetFontSizeTable, where POWER gets the smaller value. Setters change the current
 * values and the getters and measure methods read them, so all callers share whatever was set
 * last.
 */
package com.jalrero.dysolve.session.gui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class FNT {

    /**
     * Text types used as second-level keys in SheetFontSizeTable.
     */
    public static final int BASIC = 1;
    public static final int POWER = 2;

    /**
     * MeasureTool's text size is reset on every measurement, so measuring never changes the size
     * DrawingTool draws with.
     */
    private static Paint MeasureTool;
    private static Paint DrawingTool;

    private static String CurrentFontName = "Monospaced";
    private static String CurrentFontStyle = "Normal";
    private static int CurrentFontSize = 16;
    private static int CurrentFontType = BASIC;

    /**
     * Family name to style name to Typeface; only "Monospaced" is registered, with the four style
     * keys that getSheetFontStyleSet lists.
     */
    private static TreeMap<String, HashMap<String, Typeface>> SheetFontTable;
    /**
     * Base size to {type to size}: base 16 gives 16 for BASIC and 12 for POWER. Only 10, 11, 12,
     * 14, 16, 18 and 20 are keys, so a current size outside these makes every size lookup throw
     * when null is unboxed.
     */
    private static TreeMap<Integer, HashMap<Integer, Integer>> SheetFontSizeTable;


    static{

        MeasureTool = new Paint(Paint.ANTI_ALIAS_FLAG);
        DrawingTool = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DrawingTool draws filled text, not glyph outlines.
        DrawingTool.setStyle(Paint.Style.FILL);

        SheetFontTable = new TreeMap<String, HashMap<String, Typeface>>();

        HashMap<String, Typeface> family1 = new HashMap<String, Typeface>();
        family1.put("Normal", Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        family1.put("Italic", Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
        family1.put("Bold", Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        family1.put("Bold_Italic", Typeface.create(Typeface.MONOSPACE, Typeface.BOLD | Typeface.ITALIC));

        SheetFontTable.put("Monospaced", family1);

        SheetFontSizeTable = new TreeMap<Integer, HashMap<Integer, Integer>>();

        HashMap<Integer, Integer> Font10 = new HashMap<Integer, Integer>();
        Font10.put(BASIC, 10);
        Font10.put(POWER, 8);
        SheetFontSizeTable.put(new Integer(10), Font10);

        HashMap<Integer, Integer> Font11 = new HashMap<Integer, Integer>();
        Font11.put(BASIC, 11);
        Font11.put(POWER, 9);
        SheetFontSizeTable.put(new Integer(11), Font11);

        HashMap<Integer, Integer> Font12 = new HashMap<Integer, Integer>();
        Font12.put(BASIC, 12);
        Font12.put(POWER, 9);
        SheetFontSizeTable.put(new Integer(12), Font12);

        HashMap<Integer, Integer> Font14 = new HashMap<Integer, Integer>();
        Font14.put(BASIC, 14);
        Font14.put(POWER, 10);
        SheetFontSizeTable.put(new Integer(14), Font14);

        HashMap<Integer, Integer> Font16 = new HashMap<Integer, Integer>();
        Font16.put(BASIC, 16);
        Font16.put(POWER, 12);
        SheetFontSizeTable.put(new Integer(16), Font16);

        HashMap<Integer, Integer> Font18 = new HashMap<Integer, Integer>();
        Font18.put(BASIC, 18);
        Font18.put(POWER, 14);
        SheetFontSizeTable.put(new Integer(18), Font18);

        HashMap<Integer, Integer> Font20 = new HashMap<Integer, Integer>();
        Font20.put(BASIC, 20);
        Font20.put(POWER, 14);
        SheetFontSizeTable.put(new Integer(20), Font20);

        // The field initializers above have already set CurrentFontStyle, which setFontFamilyName
        // reads, so both Paints get a Typeface here.
        setFontFamilyName("Monospaced");
        setFontStyle("Normal");

    }

    /**
     * The name must be a key of SheetFontTable or the nested get throws; the current style is kept
     * and reapplied to both Paints.
     */
    static void setFontFamilyName(String familyName){

        CurrentFontName = familyName;

        MeasureTool.setTypeface(SheetFontTable.get(CurrentFontName).get(CurrentFontStyle));
        DrawingTool.setTypeface(SheetFontTable.get(CurrentFontName).get(CurrentFontStyle));

    }

    static void setFontStyle(String fontStyle){

        CurrentFontStyle = fontStyle;

        MeasureTool.setTypeface(SheetFontTable.get(CurrentFontName).get(CurrentFontStyle));
        DrawingTool.setTypeface(SheetFontTable.get(CurrentFontName).get(CurrentFontStyle));

    }

    /**
     * Only stores the size: DrawingTool keeps its old text size until setFontType runs, while
     * measurements pick up the new size at once.
     */
    static void setFontSize(int fontSize){

        CurrentFontSize = fontSize;

    }

    public static void setFontType(int type){

        // The size is looked up before CurrentFontType is stored, so an unknown type throws and
        // leaves the old type in place.
        DrawingTool.setTextSize(SheetFontSizeTable.get(CurrentFontSize).get(type));
        CurrentFontType = type;

    }

    //передать список шрифтов
    static String[] getSheetFontNameSet(){

        Set<String> fontNameSet = SheetFontTable.keySet();
        return fontNameSet.toArray( new String[fontNameSet.size()] );

    }

    static String[] getSheetFontStyleSet(){

        // Matches the style keys of the registered family; a new array is built on each call.
        return new String[]{"Normal", "Italic", "Bold", "Bold_Italic"};

    }

    static String[] getSheetFontSizeSet(){

        // TreeMap keys come out ascending, giving "10" through "20" in order.
        Set<Integer> fontSizeSet = SheetFontSizeTable.keySet();
        Integer[] fontSizeData =  fontSizeSet.toArray(new Integer[fontSizeSet.size()]);
        String[] fontSizeList = new String[fontSizeSet.size()];

        for(int i = 0; i < fontSizeSet.size(); i++){

            fontSizeList[i] = fontSizeData[i].toString();

        }

        return fontSizeList;

    }

    public static Typeface getFont(){

        return SheetFontTable.get(CurrentFontName).get(CurrentFontStyle);

    }

    public static int getSize(int type){

        return SheetFontSizeTable.get(CurrentFontSize).get(type);

    }

    public static String getStyle(){

        return CurrentFontStyle;

    }

    /**
     * Measures a single "X" at the current type's size; with a monospaced face, that one width
     * fits every char.
     */
    public static int getSymbolWidth(){

        MeasureTool.setTextSize(SheetFontSizeTable.get(CurrentFontSize).get(CurrentFontType));
        return Math.round(MeasureTool.measureText("X"));

    }

    public static int getSymbolWidth(int type){

        MeasureTool.setTextSize(SheetFontSizeTable.get(CurrentFontSize).get(type));
        return Math.round(MeasureTool.measureText("X"));

    }

    public static int getSymbolHeight(){

        MeasureTool.setTextSize(SheetFontSizeTable.get(CurrentFontSize).get(CurrentFontType));
        // Ascent is negative because it lies above the baseline, so the absolute value gives the
        // glyph height above the baseline in whole pixels.
        return Math.abs( Math.round(MeasureTool.getFontMetrics().ascent) );

    }

    public static int getSymbolHeight(int type){

        MeasureTool.setTextSize(SheetFontSizeTable.get(CurrentFontSize).get(type));
        return Math.abs( Math.round(MeasureTool.getFontMetrics().ascent) );

    }

    public static float getFontStyleFactor(){

        //1.5f - coefficient for bold text

        if(CurrentFontStyle.equals("Bold") || CurrentFontStyle.equals("Bold_Italic"))
            return 1.5f;

        return 1.0f;

    }

}
