/*
 * Robolectric tests of the worksheet's touch handling and drawing. Before each test the app is
 * started and two lines are entered, then each test sends synthetic MotionEvents to a sheet item
 * or to the sheet itself. It then checks the command line, the status message, the paint used for
 * text, or an item's stored position.
 */
package com.jalrero.dysolve;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jalrero.dysolve.session.gui.ItemWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WorksheetTest {

    private MainFrame frame;

    /** A variable at item 0 and an expression at item 1, with an empty command line. */
    @Before
    public void startWithTwoItems() throws Exception {
        frame = AppDriver.start();
        AppDriver.enter(frame, "a = 2");
        AppDriver.enter(frame, "2 + 3");
        // Cleared so every test starts from an empty line, whatever entering the two lines left in
        // it.
        frame.commandLine.setText("");
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0, and x and y are in the receiving view's own
        // coordinates.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to Android's pool once it has been dispatched.
        event.recycle();
        AppDriver.idle();
    }

    private void tap(int index) {
        View item = frame.workSheet.getChildAt(index);
        // A down and an up at the same point inside the item, (1, 1), make the tap.
        touch(item, MotionEvent.ACTION_DOWN, 1, 1);
        touch(item, MotionEvent.ACTION_UP, 1, 1);
    }

    private String line() {
        return frame.commandLine.getText().toString();
    }

    @Test
    public void tapOnAnExpressionPutsItsValueAtTheCursor() {
        frame.commandLine.setText("x = ");
        // Offset 4 puts the cursor just after "x = ", so the tapped value is inserted there.
        frame.commandLine.setSelection(4);
        tap(1);
        // The expression 2 + 3 arrives as its double value, 5.0.
        assertEquals("x = 5.0", line());
    }

    @Test
    public void tapOnAVariablePutsItsInputLineOrItsName() {
        tap(0);
        assertEquals("a = 2", line());
        tap(0);
        frame.commandLine.setText("b = ");
        frame.commandLine.setSelection(4);
        // With "b = " in the line and the cursor at its end, this tap inserts the variable's name
        // rather than its input line.
        tap(0);
        assertEquals("b = a", line());
    }

    @Test
    public void statusLineCountsTheSelectedItems() {
        tap(0);
        assertEquals("1 entity selected", frame.outputMessage.getText().toString());
        tap(1);
        // Taps add to the selection, so after both items are tapped the count is 2 and the message
        // uses the plural.
        assertEquals("2 entities selected", frame.outputMessage.getText().toString());
    }

    @Test
    public void itemTextIsDrawnFilled() {
        final List<Paint.Style> styles = new ArrayList<>();
        // The anonymous Canvas draws nothing and only records the Paint style of each drawText
        // call.
        frame.workSheet.getChildAt(0).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                styles.add(paint.getStyle());
            }
        });
        // Without this check the loop below would pass even if no text were drawn.
        assertFalse(styles.isEmpty());
        for (Paint.Style style : styles) assertEquals(Paint.Style.FILL, style);
    }

    @Test
    public void longPressOnTheSheetMovesTheSelectionThere() throws Exception {
        tap(1);
        // The down and the up hit the same sheet point with a 400 ms pause between them, which is
        // what makes this a long press.
        touch(frame.workSheet, MotionEvent.ACTION_DOWN, 300, 400);
        Thread.sleep(400);
        touch(frame.workSheet, MotionEvent.ACTION_UP, 300, 400);
        ItemWrapper expression = (ItemWrapper) frame.workSheet.getChildAt(1);
        // Item 1, selected by the tap above, now reports 300 for position 1 and 400 for position
        // 2.
        assertEquals(300, expression.getPosition(1));
        assertEquals(400, expression.getPosition(2));
    }
}
