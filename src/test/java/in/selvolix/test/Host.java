/*
 * Runs the app under Robolectric as a TV would, against a local HTTP server started from
 * stubs/StandInServer.java. startServer copies stubs/ into DATA, starts the server on a free port,
 * waits until it answers, then records its pid and URL root in system properties. Those properties
 * are the once-per-JVM flag, the root the app reads, and the pid that holdServer signals, so
 * startServer (directly or through data or launch) must run before holdServer. pass, settle and
 * until advance the main looper's simulated clock while sleeping briefly in real time so that
 * background threads can run. key and tap inject input and then pass 20 ms, and texts,
 * playerViews, pixel and screen read the view tree or draw it.
 */
package in.selvolix.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part under Robolectric: starts the stand-in server of stubs/ on a copy of its data
 * and points the app's server.root setting at it, launches the app, lets time pass, presses
 * remote keys, taps the screen and reads what the screen shows.
 */
final class Host {

    /** The stand-in's data: a copy of stubs/ that tests may change. */
    static final Path DATA = Path.of("target/stand-in");

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {}

    /** Writes one of the stand-in's data files. */
    static void data(String name, String text) throws Exception {
        // Runs first because a first startServer calls restoreData, which would otherwise
        // overwrite this write with the copy from stubs/.
        startServer();
        Files.writeString(DATA.resolve(name), text);
    }

    /** Copies stubs/ anew to the stand-in's data, undoing what a test changed. */
    static void restoreData() throws IOException {
        // Deleting in reverse sorted order removes each file before its directory; Files.delete
        // fails on a non-empty directory.
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                for (Path old : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(old);
            }
        }
        // Files.walk yields a directory before its contents, so createDirectories always runs
        // before any copy into that directory.
        try (Stream<Path> files = Files.walk(Path.of("stubs"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = DATA.resolve(Path.of("stubs").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void startServer() throws Exception {
        // server.root is set only after the server has answered, so it marks a running server;
        // every later call in the same JVM reuses that server and its data.
        if (System.getProperty("server.root") != null) return;
        restoreData();
        int port;
        // Port 0 makes the system pick a free port; the socket is closed right away so that the
        // child process can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the java launcher of the running JDK, passing the port
        // and the data directory.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StandInServer.java", String.valueOf(port), DATA.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Kills the server when the test JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String root = "http://127.0.0.1:" + port + "/register/";
        // Polls up to 301 times, 100 ms apart (about 30 s), then rethrows the last connection
        // error.
        for (int i = 0; ; i++) {
            try {
                // Any successful open of the channel list counts as ready; the content is ignored.
                new URL(root + "api/channels.php").openStream().close();
                break;
            } catch (IOException notYet) {
                if (i == 300) throw notYet;
                Thread.sleep(100);
            }
        }
        System.setProperty("server.pid", String.valueOf(server.pid()));
        System.setProperty("server.root", root);
    }

    /** Holds the stand-in (it accepts but answers nothing) or lets it go on. */
    static void holdServer(boolean hold) throws Exception {
        // SIGSTOP freezes the process: connections still queue on its listening socket, but no
        // reply comes until SIGCONT. This relies on server.pid, which only startServer sets, and
        // it waits for the kill command to return.
        new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", System.getProperty("server.pid")).start().waitFor();
    }

    /**
     * Starts the stand-in and launches the app as a TV does: it has an H.264 decoder (a stand-in
     * that passes the samples through, so the player's video renderer runs), its window is not in
     * touch mode, and the system gives the shown window focus, so keys reach it, and reports the
     * focused view.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        startServer();
        // Declares that the added decoder handles AVC High profile up to level 4.2 at 1920×1080
        // with the flexible YUV 4:2:0 colour format.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc").setCapabilities(
                CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Input and output buffers of 1 << 18 = 262144 bytes; the codec callback copies each input
        // buffer unchanged into the output buffer.
        ShadowMediaCodec.addDecoder("host.avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        // Turning touch mode off lets views take focus from keys as on a D-pad device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Robolectric's native graphics set up their JNI constants (the NIO buffer classes) on first
        // use, and abort when that first use is on another thread: make it here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // setup() takes the activity through create, start, post-create, resume and visible before
        // any helper reads its views.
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
        // Advances app time in steps of at most 20 ms, and the last step is cut to what is left:
        // pass(50) runs steps of 20, 20 and 10 ms.
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            // The main looper's clock is simulated, so only this real sleep lets other threads do
            // work between steps.
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(Math.min(20, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Lets up to maxMs of real time pass while the app's time all but stands (1 ms in each 10 ms), so
     * that the worker thread's fetches take none of it; answers whether the condition came to hold.
     */
    static boolean settle(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // t counts steps and not measured time: maxMs 500 gives 51 checks, about 500 ms of real
        // time and at most about 51 ms of app time.
        for (long t = 0; t <= maxMs; t += 10) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /** Lets time pass until the condition holds, and answers how long that took; fails past maxMs. */
    static long until(BooleanSupplier condition, long maxMs) throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        // t is app time since start, so the result has about 20 ms resolution and includes any
        // time the condition's own calls let pass.
        for (long t = 0; t <= maxMs; t = SystemClock.uptimeMillis() - start) {
            if (condition.getAsBoolean()) return t;
            pass(20);
        }
        // fail throws an AssertionError, so the return statement is never reached.
        fail("not within " + maxMs + " ms");
        return maxMs;
    }

    /** Lets time pass until the startup ad is over and the first channel plays, with its sound on. */
    static void untilStarted(Activity activity) throws InterruptedException {
        // Waits up to 15 s of app time; both conditions are needed because the player can be ready
        // while its volume is still below 1.
        until(() -> player(activity).getVolume() == 1f && player(activity).getPlaybackState() == Player.STATE_READY, 15000);
    }

    /** Presses and releases a key, delivered through the window as the system delivers it. */
    static void key(Activity activity, int keyCode) throws InterruptedException {
        // Each event is followed by 20 ms of app time, so a full press takes 40 ms.
        send(activity, keyCode, KeyEvent.ACTION_DOWN);
        send(activity, keyCode, KeyEvent.ACTION_UP);
    }

    static void send(Activity activity, int keyCode, int action) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Going through ViewRootImpl sends the event down the window's own key path (activity and
        // focused view) instead of to a single view; the repeat count is 0.
        activity.getWindow().getDecorView().getViewRootImpl()
                .dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        pass(20);
    }

    /**
     * Taps dispatch straight to the decor view: a down and an up at the same point, with event
     * times 50 ms apart, while the app clock advances only in the pass that follows.
     */
    static void tap(Activity activity, float x, float y) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(20);
    }

    /** The texts of the visible text views, in drawing order. */
    static List<String> texts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // Empty text views are left out; the order is the depth-first order of collect.
            if (view.length() > 0) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The screen as drawn. */
    static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Captures the whole decor view at its laid-out size; this fails if layout has not yet
        // given it a size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour at a point of the screen, without alpha. */
    static int pixel(Activity activity, int x, int y) {
        // Draws the whole view tree into a 1×1 bitmap, shifted so that the point (x, y) lands on
        // its only pixel.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        activity.getWindow().getDecorView().draw(canvas);
        // The mask drops the alpha byte: 0xFF123456 becomes 0x123456, matching the 24-bit colour
        // constants of the tests.
        return bitmap.getPixel(0, 0) & 0xFFFFFF;
    }

    /** The main player: that of the first PlayerView on screen. */
    static Player player(Activity activity) {
        // Throws if no visible PlayerView exists; the player itself may be null.
        return playerViews(activity).get(0).getPlayer();
    }

    /** The PlayerViews on screen: the main one, then those of ads. */
    static List<PlayerView> playerViews(Activity activity) {
        List<PlayerView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), PlayerView.class, found);
        return found;
    }

    /** Collects the visible views of a type, in drawing order. */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // A hidden view excludes its whole subtree, so children of an invisible or gone group are
        // never collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        // For a view that is not a ViewGroup the condition is false at once, so leaves recurse no
        // further.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The id of the channel whose stream the player has, from the stand-in's playback URL; -1 for none. */
    static int channel(Activity activity) {
        MediaItem item = player(activity).getCurrentMediaItem();
        // Reads the channel query parameter of the current item's URI; a URI without a numeric
        // channel parameter throws NumberFormatException.
        return item == null ? -1 : Integer.parseInt(item.localConfiguration.uri.getQueryParameter("channel"));
    }
}
