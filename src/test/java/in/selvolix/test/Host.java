package in.selvolix.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part under Robolectric: starts the stand-in server of stubs/ on a copy of its data
 * and points the app's server.root setting at it, lets time pass, presses remote keys, taps the
 * screen and reads the texts on screen.
 */
final class Host {

    /** The stand-in's data: a copy of stubs/ that tests may change. */
    static final Path DATA = Path.of("target/stand-in");

    private Host() {}

    static void startServer() throws Exception {
        if (System.getProperty("server.root") != null) return;
        try (Stream<Path> files = Files.walk(Path.of("stubs"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = DATA.resolve(Path.of("stubs").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StandInServer.java", String.valueOf(port), DATA.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String root = "http://127.0.0.1:" + port + "/register/";
        for (int i = 0; ; i++) {
            try {
                new URL(root + "api/channels.php").openStream().close();
                break;
            } catch (IOException notYet) {
                if (i == 300) throw notYet;
                Thread.sleep(100);
            }
        }
        System.setProperty("server.root", root);
    }

    /**
     * Starts the stand-in and launches the app as a TV does: its window is not in touch mode, and
     * the system gives the shown window focus, so keys reach it, and reports the focused view.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        startServer();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
        // Robolectric's getCurrentFocus answers only what it was told: tell it each focus change.
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
        return controller;
    }

    /** Lets ms of the app's time pass in 20 ms steps, giving the worker and player threads a moment each step. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Presses and releases a key, delivered through the window as the system delivers it. */
    static void key(Activity activity, int keyCode) throws InterruptedException {
        send(activity, keyCode, KeyEvent.ACTION_DOWN);
        send(activity, keyCode, KeyEvent.ACTION_UP);
    }

    static void send(Activity activity, int keyCode, int action) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().getViewRootImpl()
                .dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        pass(20);
    }

    static void tap(Activity activity, float x, float y) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(20);
    }

    /** The texts of the visible text views, in drawing order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
