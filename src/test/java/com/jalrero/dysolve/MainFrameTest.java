package com.jalrero.dysolve;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {

    @Test
    public void startsWithItsKeyboardAndEnterPutsTheResultOnTheSheet() throws Exception {
        MainFrame frame = AppDriver.start();
        assertEquals(View.VISIBLE, frame.findViewById(R.id.main_frame_default_keyboard_wrapper).getVisibility());

        AppDriver.enter(frame, "a = 2");

        assertEquals("Variable a = 2.0 created!", frame.outputMessage.getText().toString());
        assertEquals(1, frame.workSheet.getChildCount());
    }
}
