/*
 * An interactive driver that launches the app through Host and replays the -Dkeys steps one by
 * one. A step is a restart, a timed wait, or a key name that is resolved to a key code and
 * pressed. After each step it prints any new toast and the visible texts, and saves a PNG of the
 * screen. A 1 s wait always comes first, so the first capture shows the app shortly after launch.
 */
package in.selvolix.test;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part for a person trying the app. Starts the stand-in server, launches
 * MainActivity on a TV-sized landscape screen (robolectric.properties), then takes the steps of
 * -Dkeys: a remote key name (LEFT, RIGHT, UP, DOWN, ENTER, BACK, 0-9, CHANNEL_UP, ...) is pressed
 * and released, a number of seconds with an s (5s) lets that time pass, and RESTART closes the app
 * and starts it again. After each step it prints the texts on screen and writes the screen to
 * target/screens/. Not part of the test run: mvn test -Dtest=Start -Dkeys="...".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Host.launch();
        MainActivity activity = app.get();
        Path screens = Files.createDirectories(Path.of("target/screens"));
        String toast = null;
        // The 1s prefix makes step 0 a one-second wait; with no keys the steps are just ["1s"],
        // and -Dkeys="LEFT 5s" gives ["1s", "LEFT", "5s"].
        String[] steps = ("1s " + System.getProperty("keys", "")).trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            if (step.equals("RESTART")) {
                // The old activity is fully torn down before the new launch, whose startServer
                // returns at once because server.root is already set.
                app.pause().stop().destroy();
                app = Host.launch();
                activity = app.get();
                Host.pass(1000);
            } else if (step.matches("[0-9.]+s")) {
                // 0.5s becomes 500 ms; a step such as 1..2s matches the pattern, but parseDouble
                // throws.
                Host.pass((long) (Double.parseDouble(step.substring(0, step.length() - 1)) * 1000));
            } else {
                // Tries KEYCODE_<name>, then KEYCODE_DPAD_<name>, so 5 and CHANNEL_UP resolve
                // directly and UP becomes DPAD_UP; an unknown name is still sent as
                // KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                if (code == KeyEvent.KEYCODE_UNKNOWN) code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + step);
                Host.key(activity, code);
                // A further 500 ms after the press lets the screen settle before it is captured.
                Host.pass(500);
            }
            // Only the latest toast is kept; it is printed only when its text differs from the
            // last one printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("toast: " + toast);
            }
            // Named by the two-digit step index and the step text, for example 03-LEFT.png.
            Path png = screens.resolve(String.format("%02d-%s.png", i, step));
            System.out.println(png + (activity.isFinishing() ? " (finished)" : "") + ": " + Host.texts(activity));
            try (FileOutputStream out = new FileOutputStream(png.toFile())) {
                Host.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
