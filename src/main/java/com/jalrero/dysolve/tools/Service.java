/*
 * Builds asset URLs for language-specific bundled files and holds language codes and two colour
 * values parsed from hex strings into ARGB ints.
 */
package com.jalrero.dysolve.tools;

import android.graphics.Color;

public class Service {
    public static final int LANGUAGE_EN = 0;
    public static final int LANGUAGE_RU = 1;

    public static final int CURRENT_LANGUAGE_COLOR = Color.parseColor("#ff6600");
    public static final int GENERAL_LANGUAGE_COLOR = Color.parseColor("#3c3c3c");

    private Service() {

    }

    public static String buildLocalResourceUrl(int languageType, String domain, String resourceName, String extension) {
        StringBuilder sb = new StringBuilder();
        sb.append("file:///android_asset/");
        sb.append(domain);
        sb.append("/src/");
        sb.append(resourceName);
        sb.append(getLanguagePostfix(languageType));
        if (extension != null) {
            sb.append(".");
            sb.append(extension);
        }
        return sb.toString();
    }

    /**
     * Any code other than LANGUAGE_RU falls back to "_en".
     */
    public static String getLanguagePostfix(int languageType) {
        String languagePostfix;
        switch (languageType) {
            case LANGUAGE_EN :
                languagePostfix = "_en";
                break;
            case LANGUAGE_RU :
                languagePostfix = "_ru";
                break;
            default:
                languagePostfix = "_en";
                break;
        }
        return languagePostfix;
    }
}
