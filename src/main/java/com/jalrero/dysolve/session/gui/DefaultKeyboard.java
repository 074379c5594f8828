package com.jalrero.dysolve.session.gui;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import java.util.List;

/**
 * Keyboard fixed at six rows, with a gap cut out of every key.
 */
class DefaultKeyboard extends Keyboard {
    private static final int KEY_GAP_DENSITY_PIXELS = 2;
    private static final int NUM_ROWS = 6;

    private int keyGapPixels;

    DefaultKeyboard(
            Context context, int xmlLayoutResId, float scale) {

        super(context, xmlLayoutResId);

        // The gap is in density pixels. For example, a scale of 3.0 gives 6 px.
        keyGapPixels = (int) (scale * KEY_GAP_DENSITY_PIXELS);
    }

    @Override
    public int getHeight() {
        // Example: key height 100 and gap 6 give (100 + 6) * 6 = 636.
        return (getKeyHeight() + keyGapPixels) * NUM_ROWS;
    }

    void adjustKeyMetrics(int verticalSize) {
        // keyboard must fit the screen
        int keyHeight = getKeyHeight();

        int expectedSize = keyHeight * NUM_ROWS +
                350;

        double scale = 1.0;

        // Shrinks only and never enlarges. Example: key height 120 gives expected 1070; with
        // verticalSize 900 the scale is about 0.841.
        if (expectedSize > verticalSize)
            scale = (double) verticalSize/expectedSize;

        // reset layout parameters

        List<Key> keyList = getKeys();

        // Each key loses one full gap and shifts by half a gap, so the gap splits evenly on both
        // sides. Calling this twice shrinks the keys again.
        for (Key key : keyList ) {
            key.height = (int) (key.height * scale);
            key.height -= keyGapPixels; // setup gap

            key.y = (int) (key.y * scale);
            key.y += (keyGapPixels/2); // add halfgap to top

            key.width -= keyGapPixels;
            key.x += (keyGapPixels/2); // add halfgap to left
        }

        keyHeight = (int) (keyHeight * scale);
        keyHeight -= keyGapPixels; // setup gap

        // The default key height follows the scaled keys, so getHeight matches the new layout.
        setKeyHeight(keyHeight);

        // explicitly recalculate adjacency table after
        // key list is manually changed
        getNearestKeys(0, 0);
    }
}
