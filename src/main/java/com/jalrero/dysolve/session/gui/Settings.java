package com.jalrero.dysolve.session.gui;

import android.graphics.Color;

import java.util.HashMap;

/**
 * Static-only holder; the private constructor prevents instances.
 */
class Settings {

    // Color settings
    static final int COLOR_WORKSHEET_BG = 1;
    /**
     * Codes 1-9 are UI colors and 101-108 command-type colors. They share one key space per theme,
     * so new codes must not collide.
     */
    static final int COLOR_MAIN_BG = 2;
    static final int COLOR_DIALOG_BG = 3;
    static final int COLOR_STATUS_BG = 4;
    static final int COLOR_COMMAND_LINE_BG = 5;
    static final int COLOR_LIST1_BG = 6;
    static final int COLOR_LIST2_BG = 7;
    static final int COLOR_FONT1 = 8;
    static final int COLOR_FONT2 = 9;

    private static final String THEME_DEFAULT = "default theme";
    private static final String THEME_DARKNESS = "darkness theme";

    /**
     * Shared application-wide; only the two stored theme names are ever assigned, so
     * colorStore.get in getColor never misses.
     */
    private static String applicationTheme = THEME_DEFAULT;

    // Collection of color sets; collection can have any number of color sets,
    // but only the one is active
    private static HashMap<String, HashMap<Integer, Integer>> colorStore
            = new HashMap<String, HashMap<Integer, Integer>>();

    static {
        // Define color scheme for classic theme
        HashMap<Integer, Integer> defaultThemeColorSet = new HashMap<Integer, Integer>();
        defaultThemeColorSet.put(COLOR_WORKSHEET_BG, Color.rgb(255, 255, 255));
        defaultThemeColorSet.put(COLOR_MAIN_BG, Color.rgb(91, 181, 213));
        defaultThemeColorSet.put(COLOR_DIALOG_BG, Color.rgb(180, 230, 250));
        defaultThemeColorSet.put(COLOR_STATUS_BG, Color.rgb(82, 98, 98));
        defaultThemeColorSet.put(COLOR_COMMAND_LINE_BG, Color.rgb(230, 237, 238));
        defaultThemeColorSet.put(COLOR_LIST1_BG, Color.rgb(185, 205, 205));
        defaultThemeColorSet.put(COLOR_LIST2_BG, Color.rgb(230, 237, 238));
        defaultThemeColorSet.put(COLOR_FONT1, Color.rgb(60, 60, 60));
        defaultThemeColorSet.put(COLOR_FONT2, Color.rgb(230, 237, 238));

        // Colors of different command types
        defaultThemeColorSet.put(101, Color.rgb(0, 0, 0));       // Default color
        defaultThemeColorSet.put(102, Color.rgb(0, 90, 0));      // Loaded commands
        defaultThemeColorSet.put(103, Color.rgb(10, 40, 140));   // Commands from text editor
        defaultThemeColorSet.put(104, Color.rgb(90, 10, 0));     // Commands no longer supported
        defaultThemeColorSet.put(105, Color.rgb(90, 0, 140));    // Highlighted commands
        defaultThemeColorSet.put(106, Color.rgb(20, 20, 20));    // Low contrasted commands
        defaultThemeColorSet.put(107, Color.rgb(50, 120, 240));  // Component headings color
        defaultThemeColorSet.put(108, Color.rgb(255, 0, 0));     // Component warnings color

        colorStore.put(THEME_DEFAULT, defaultThemeColorSet);

        // Configuration of dark theme
        HashMap<Integer,Integer> darknessThemeColorSet = new HashMap<Integer, Integer>();
        darknessThemeColorSet.put(COLOR_WORKSHEET_BG, Color.rgb(60, 60, 60));
        darknessThemeColorSet.put(COLOR_MAIN_BG, Color.rgb(50, 50, 50));
        darknessThemeColorSet.put(COLOR_DIALOG_BG, Color.rgb(50, 50, 50));
        darknessThemeColorSet.put(COLOR_STATUS_BG, Color.rgb(30, 40, 40));
        darknessThemeColorSet.put(COLOR_COMMAND_LINE_BG, Color.rgb(50, 60, 60));
        darknessThemeColorSet.put(COLOR_LIST1_BG, Color.rgb(80, 80, 80));
        darknessThemeColorSet.put(COLOR_LIST2_BG, Color.rgb(100, 100, 100));
        darknessThemeColorSet.put(COLOR_FONT1, Color.rgb(230, 237, 238));
        darknessThemeColorSet.put(COLOR_FONT2, Color.rgb(60, 60, 60));

        darknessThemeColorSet.put(101, Color.rgb(255, 255, 255));   // Default color
        darknessThemeColorSet.put(102, Color.rgb(0, 90, 0));        // Loaded commands
        darknessThemeColorSet.put(103, Color.rgb(10, 40, 140));     // Commands from text editor
        darknessThemeColorSet.put(104, Color.rgb(90, 10, 0));       // Commands no longer supported
        darknessThemeColorSet.put(105, Color.rgb(90, 0, 140));      // Highlighted commands
        darknessThemeColorSet.put(106, Color.rgb(120, 120, 120));   // Low contrasted commands
        darknessThemeColorSet.put(107, Color.rgb(50, 120, 240));    // Component headings color
        darknessThemeColorSet.put(108, Color.rgb(255, 0, 0));       // Component warnings color

        colorStore.put(THEME_DARKNESS, darknessThemeColorSet);
    }

    private Settings() {

    }

    // List of available UI themes
    public static String[] getUIthemeSet() {
        // These strings are exactly the names setUItheme recognises.
        return new String[] {Settings.THEME_DEFAULT, Settings.THEME_DARKNESS};
    }

    // Set color settings
    public static void setUItheme(String theme) {
        // theme must not be null; equals is called on it.
        if (theme.equals(THEME_DEFAULT)) {
            applicationTheme = THEME_DEFAULT;
        }
        else if (theme.equals(THEME_DARKNESS)){
            applicationTheme = THEME_DARKNESS;
        }
        else {
            // Unknown theme falls back to the default one
            applicationTheme = THEME_DEFAULT;
        }
    }

    static int getColor(int colorCode) {
        Integer color = colorStore.get(applicationTheme).get(colorCode);
        // An unknown code is returned as the color itself, e.g. getColor(200) yields 200.
        return (color != null) ? color : colorCode;
    }
}
