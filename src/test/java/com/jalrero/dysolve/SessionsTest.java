/*
 * Exercises a session that is written on the device and then played back into a new frame, and
 * provides the helpers ServerTest imports: openSessions, close, type and waitFor. The test enters
 * two actions, moves the second item, writes the session, then starts a fresh frame and plays the
 * session back. It then checks the action history, the restored item's name and positions, and
 * that exactly two toasts appeared.
 */
package com.jalrero.dysolve;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.session.gui.IODialogPanel;
import com.jalrero.dysolve.session.gui.ItemWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions on the device, through IODialogPanel opened from MainFrame as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    /** Picks "Sessions" in the frame's options menu and builds the IODialogPanel it started. */
    static ActivityController<IODialogPanel> openSessions(MainFrame frame) {
        // The intent produced by choosing the menu item starts the panel; setup takes it through
        // create, start and resume.
        ActivityController<IODialogPanel> panel = Robolectric.buildActivity(IODialogPanel.class, AppDriver.choose(frame, "Sessions")).setup();
        // Runs tasks the panel posted while starting, so its views are ready for clicks.
        AppDriver.idle();
        return panel;
    }

    /** Leaves the panel and hands its result back to the frame. */
    static void close(MainFrame frame, ActivityController<IODialogPanel> panel) {
        IODialogPanel p = panel.get();
        p.finish();
        panel.pause().stop().destroy();
        // Delivers the panel's result code and intent to the frame, with the panel's own intent as
        // the request.
        shadowOf(frame).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        AppDriver.idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds costs no wait; 100
        // rounds of 100 ms make the ten seconds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Each round runs the main looper, so UI updates posted by background work take
            // effect.
            AppDriver.idle();
        }
        // Fails by assertion when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sessionWrittenAndPlayedBackOnTheDeviceRestoresComponentsAndPlaces() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "a = 2");
        AppDriver.enter(frame, "b = a + 1");
        // Index 1 is the item for b, the second line entered.
        ItemWrapper b = (ItemWrapper) frame.workSheet.getChildAt(1);
        b.setPosition(150, -1, 0, 0);
        b.setPosition(-1, 321, 0, 0);

        ActivityController<IODialogPanel> writer = openSessions(frame);
        AppDriver.click(writer.get(), R.id.io_dlg_write_session_button);
        type(writer.get(), R.id.io_dlg_general_input, "work");
        AppDriver.click(writer.get(), R.id.io_dlg_general_action);
        close(frame, writer);

        // A new frame, so anything the playback restores is not left over from the writer.
        MainFrame replay = AppDriver.start();
        ActivityController<IODialogPanel> player = openSessions(replay);
        AppDriver.click(player.get(), R.id.io_dlg_play_session_button);
        type(player.get(), R.id.io_dlg_general_input, "work.txt");
        AppDriver.click(player.get(), R.id.io_dlg_general_action);
        waitFor(() -> ShadowToast.showedToast("work.txt was executed!"));
        close(replay, player);

        assertArrayEquals(new String[] {"a = 2", "b = a + 1"}, DataBase.getActionHistory());
        ItemWrapper restored = (ItemWrapper) replay.workSheet.getChildAt(1);
        assertEquals("b", restored.getTargetComponent().getName());
        assertEquals(150, restored.getPosition(1));
        assertEquals(321, restored.getPosition(2));
        // "work.txt was written!" and "work.txt was executed!", nothing from closing the screens
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
