package com.jalrero.dysolve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts MainFrame in its host, Robolectric, types each line of the file named by the property
 * dysolve.input into the command line, presses Enter on the keyboard, prints the status line after
 * each, and saves a picture of the screen to target/dysolve-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("dysolve.input", args[0]);
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainFrame frame = AppDriver.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("dysolve.input")), StandardCharsets.UTF_8)) {
            AppDriver.enter(frame, line);
            System.out.println("> " + line + "\n  " + frame.outputMessage.getText());
        }
        View root = frame.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/dysolve-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/dysolve-screen.png");
    }
}
