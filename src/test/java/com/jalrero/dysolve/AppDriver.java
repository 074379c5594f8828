package com.jalrero.dysolve;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;

import com.jalrero.dysolve.core.database.DataBase;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainFrame as the launcher does and works its default keyboard through the KeyboardView's
 * own listener.
 */
public final class AppDriver {

    private AppDriver() {}

    /** A fresh MainFrame on an empty database. */
    public static MainFrame start() {
        DataBase.clearDataBase();
        MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
        idle();
        return frame;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static KeyboardView.OnKeyboardActionListener keyboard(MainFrame frame) throws Exception {
        KeyboardView view = (KeyboardView) frame.findViewById(R.id.main_frame_default_keyboard_wrapper);
        Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getListener.setAccessible(true);
        return (KeyboardView.OnKeyboardActionListener) getListener.invoke(view);
    }

    /** Presses the default keyboard's key with this code. */
    public static void press(MainFrame frame, int code) throws Exception {
        keyboard(frame).onKey(code, new int[] {code});
        idle();
    }

    /** Chooses the options menu item with this title and returns the intent it started. */
    public static Intent choose(MainFrame frame, String title) {
        RoboMenu menu = new RoboMenu(frame);
        frame.onCreateOptionsMenu(menu);
        frame.onOptionsItemSelected(menu.findMenuItem(title));
        return shadowOf(frame).getNextStartedActivity();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types the line into the command line and presses Enter. */
    public static void enter(MainFrame frame, String line) throws Exception {
        frame.commandLine.setText(line);
        press(frame, android.inputmethodservice.Keyboard.KEYCODE_DONE);
    }
}
