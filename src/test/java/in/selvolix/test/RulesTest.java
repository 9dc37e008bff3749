/*
 * Rule-level tests, each of which launches the app through Host with data or saved state set up
 * for one case and watches the result on screen or in storage. Some tests set the app's
 * ad-rotation preferences before launch, so that they can choose which ad comes next, and read
 * them back to see which ad was picked. Timing rules are checked against app time returned by
 * Host.until, or with Host.settle, which keeps app time almost still while fetches run. Each test
 * gets a fresh copy of stubs/ afterwards, so a changed ads or channels file affects only that
 * test.
 */
package in.selvolix.test;

import static in.selvolix.test.MainActivityTest.ADS_HEADER;
import static in.selvolix.test.MainActivityTest.BANNER_A;
import static in.selvolix.test.MainActivityTest.BANNER_B;
import static in.selvolix.test.MainActivityTest.BANNER_X;
import static in.selvolix.test.MainActivityTest.BANNER_Y;
import static in.selvolix.test.MainActivityTest.CHANGE_A;
import static in.selvolix.test.MainActivityTest.CHANNELS_HEADER;
import static in.selvolix.test.MainActivityTest.MID_X;
import static in.selvolix.test.MainActivityTest.MID_Y;
import static in.selvolix.test.MainActivityTest.STARTUP_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules that the jobs rest on, each case through the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The colour of change-b.png, used where a test swaps in that image as the channel-change ad.
     */
    static final int CHANGE_B = 0x5AC81E;

    private MainActivity app;

    @After
    public void restoreData() throws IOException {
        Host.restoreData();
    }

    private static SharedPreferences rotation() {
        // Mode 0 is MODE_PRIVATE; tests write with commit() so that the value is stored before the
        // app reads it on launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("selvolix_ad_rotation", 0);
    }

    private boolean adShown(int colour) {
        return Host.pixel(app, MID_X, MID_Y) == colour;
    }

    @Test
    public void adRotationTakesTheAdAfterTheLastShownWrappingAndFirstForUnknown() throws Exception {
        // Each pair holds the last shown id and the expected next id: 1 gives 2, 3 wraps to 1, and
        // an unknown 99 gives the first ad.
        for (int[] lastAndNext : new int[][] {{1, 2}, {3, 1}, {99, 1}}) {
            rotation().edit().putInt("last_startup", lastAndNext[0]).commit();
            ActivityController<MainActivity> launched = Host.launch();
            // Waits until the app stores the id it picked for this launch.
            Host.until(() -> rotation().getInt("last_startup", -1) == lastAndNext[1], 10000);
            launched.destroy();
        }
    }

    @Test
    public void adOutsideTheAdMediaPathOrWithDotsOrQueryIsSkippedAtOnce() throws Exception {
        Host.startServer();
        String root = System.getProperty("server.root");
        // The three URLs differ from an accepted ad URL only in the host name, a .. segment, or a
        // query string.
        for (String url : new String[] {root.replace("127.0.0.1", "localhost") + "ad-media/clip.mp4",
                root + "ad-media/../ad-media/clip.mp4", root + "ad-media/clip.mp4?v=2"}) {
            // Each URL is written as the only ad: startup video id 2 with an empty duration.
            Host.data("ads.tsv", ADS_HEADER + "2\tstartup\tvideo\t" + url + "\t\n");
            ActivityController<MainActivity> launched = Host.launch();
            app = launched.get();
            // The startup goes on with no ad player ever added.
            Host.until(() -> {
                // The assertion inside the condition fails at once if a second PlayerView, that of
                // an ad, ever appears before the splash goes.
                assertEquals(1, Host.playerViews(app).size());
                return !Host.texts(app).contains("LIVE TV");
            }, 10000);
            launched.destroy();
        }
    }

    @Test
    public void adImageCacheIsNamedBySha256AndRefetchedWhenBroken() throws Exception {
        ActivityController<MainActivity> launched = Host.launch();
        app = launched.get();
        Host.until(() -> adShown(STARTUP_A), 5000);
        String url = System.getProperty("server.root") + "ad-media/startup-a.png";
        StringBuilder key = new StringBuilder();
        // The cache key is the SHA-256 of the URL's UTF-8 bytes as 64 lowercase hex characters,
        // stored as <key>.img under selvolix_ads in the cache dir.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
            key.append(String.format("%02x", b));
        }
        File cached = new File(app.getCacheDir(), "selvolix_ads/" + key + ".img");
        // Gives the app a second to finish writing the cache file before the activity goes.
        Host.pass(1000);
        launched.destroy();
        Files.writeString(cached.toPath(), "no longer an image");

        // Per the rotation rule, last id 3 wraps to ad 1, so the next launch shows STARTUP_A
        // again, through the corrupted cache entry.
        rotation().edit().putInt("last_startup", 3).commit();
        launched = Host.launch();
        app = launched.get();
        Host.until(() -> adShown(STARTUP_A), 5000);
        // The file decodes again, so the broken entry was replaced by a fresh download.
        assertNotNull(BitmapFactory.decodeFile(cached.getPath()));
        launched.destroy();

        // A download that fails shows no ad.
        Host.data("ads.tsv", ADS_HEADER + "1\tstartup\timage\tmissing.png\t5\n");
        app = Host.launch().get();
        Host.until(() -> !Host.texts(app).contains("LIVE TV"), 10000);
    }

    @Test
    public void imageAdDurationsAreClamped() throws Exception {
        // Durations 0 and 90 are outside the allowed range: the checks below show 0 s becoming
        // about 1 s, and 90 s ending near 60 s.
        Host.data("ads.tsv", ADS_HEADER + "5\tchannel_change\timage\tchange-b.png\t0\n"
                + "6\tbanner\timage\tbanner-a.png\t1\n7\tbanner\timage\tbanner-b.png\t90\n");
        app = Host.launch().get();
        Host.untilStarted(app);
        // The third change shows ad 5, the only channel-change ad left.
        Host.key(app, KeyEvent.KEYCODE_DPAD_UP);
        Host.key(app, KeyEvent.KEYCODE_DPAD_UP);
        Host.key(app, KeyEvent.KEYCODE_DPAD_UP);
        Host.until(() -> adShown(CHANGE_B), 5000);
        // The ad lasts 1000 ± 200 ms of app time.
        assertEquals(1000, Host.until(() -> !adShown(CHANGE_B), 3000), 200);

        Host.pass(1000);
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.until(() -> Host.pixel(app, BANNER_X, BANNER_Y) == BANNER_A, 5000);
        // The next banner is looked up once the duration is over, and not before. The panel slides
        // in, so the first banner shows a moment after it was put up.
        Host.pass(1000);
        // 500 ms of settle is only about 50 ms of app time, so banner B must not come early even
        // if the fetch is slow.
        assertFalse(Host.settle(() -> Host.pixel(app, BANNER_X, BANNER_Y) == BANNER_B, 500));
        Host.pass(1100);
        assertTrue(Host.settle(() -> Host.pixel(app, BANNER_X, BANNER_Y) == BANNER_B, 10000));
        Host.pass(59000);
        // Still B after 59 s of app time, then A within the next 1.1 s and the settle, which
        // brackets a 60 s display.
        assertEquals(BANNER_B, Host.pixel(app, BANNER_X, BANNER_Y));
        Host.pass(1100);
        assertTrue(Host.settle(() -> Host.pixel(app, BANNER_X, BANNER_Y) == BANNER_A, 10000));
    }

    @Test
    public void startupAdWaitsForTheFirstChannelUntilItsFallback() throws Exception {
        // A live playlist with no segment yet: the player refreshes it and waits.
        String waiting = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n";
        Host.data("channels.tsv", CHANNELS_HEADER + "11\t4\tCity News\tNews\tchannel-logo.php?id=11\twaiting.m3u8\n");
        Host.data("streams/waiting.m3u8", waiting);
        ActivityController<MainActivity> launched = Host.launch();
        app = launched.get();
        Host.until(() -> adShown(STARTUP_A), 5000);
        Host.pass(8000);
        // Eight more seconds pass and the ad is still up, because it waits for the channel.
        assertTrue(adShown(STARTUP_A));
        // A segment and an ENDLIST make the playlist playable, and the ad ends once the player is
        // ready.
        Host.data("streams/waiting.m3u8", waiting + "#EXTINF:30.0,\nlive0.ts\n#EXT-X-ENDLIST\n");
        Host.until(() -> Host.player(app).getPlaybackState() == Player.STATE_READY, 5000);
        assertFalse(adShown(STARTUP_A));
        launched.destroy();

        // A channel that never gets ready: the ad ends 12 s after its 4 s.
        Host.data("streams/waiting.m3u8", waiting);
        // Wraps the rotation to ad 1 again, so STARTUP_A is the one that shows.
        rotation().edit().putInt("last_startup", 3).commit();
        app = Host.launch().get();
        Host.until(() -> adShown(STARTUP_A), 5000);
        // Still up at 15.5 s and gone by 16.5 s, around the 16 s limit.
        Host.pass(15500);
        assertTrue(adShown(STARTUP_A));
        Host.until(() -> !adShown(STARTUP_A), 1000);
    }

    @Test
    public void remoteKeysAreSwallowedWhileAnAdIsUpOrFetched() throws Exception {
        app = Host.launch().get();
        Host.until(() -> adShown(STARTUP_A), 5000);
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The LEFT during the startup ad is dropped, so the panel never opens.
        assertFalse(Host.texts(app).contains("All"));
        Host.untilStarted(app);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        // The next DOWN is the third change, so its ad fetch hangs while the server is frozen; the
        // keys sent during that fetch are tested below.
        Host.holdServer(true);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.holdServer(false);
        assertFalse(Host.texts(app).contains("All"));
        Host.until(() -> adShown(CHANGE_A), 5000);
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(Host.texts(app).contains("All"));
        // Allows for the 30 s cap of the change ad.
        Host.until(() -> !adShown(CHANGE_A), 32000);
        // Only the first of the held-server DOWNs counted: three changes from channel 11 end on
        // 14.
        Host.until(() -> Host.channel(app) == 14, 5000);
    }

    @Test
    public void exitPopupWaitsForKeyReleasesAndLeftGoesBackToNo() throws Exception {
        app = Host.launch().get();
        Host.untilStarted(app);
        Host.send(app, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        // A second BACK press while BACK is still held; the popup must show after these presses.
        Host.send(app, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        assertTrue(Host.texts(app).contains("EXIT STREAMBOX?"));
        Host.send(app, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        Host.send(app, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        // With RIGHT still held, a full Enter press does nothing: the popup stays and BYE BYE does
        // not show.
        Host.key(app, KeyEvent.KEYCODE_ENTER);
        assertTrue(Host.texts(app).contains("EXIT STREAMBOX?"));
        assertFalse(Host.texts(app).contains("BYE BYE"));
        Host.send(app, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
        // After all keys are released, LEFT picks No, and Enter closes the popup without finishing
        // the app.
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.key(app, KeyEvent.KEYCODE_ENTER);
        assertFalse(Host.texts(app).contains("EXIT STREAMBOX?"));
        // Three seconds is the time the finishing path takes in MainActivityTest, so the app is
        // checked not to finish within it.
        Host.pass(3000);
        assertFalse(app.isFinishing());
    }

    @Test
    public void reconnectBacksOffAndStartsOverOnceReady() throws Exception {
        app = Host.launch().get();
        Host.untilStarted(app);
        Host.key(app, KeyEvent.KEYCODE_5);
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Host.until(() -> Host.texts(app).contains("Channel offline. Reconnecting…"), 12000);
            // Rounds each gap to the nearest 100 ms: 2980 becomes 3000, and so does 3049, since
            // (3049 + 50) / 100 * 100 = 3000.
            delays.add((Host.until(() -> Host.texts(app).contains("Loading…"), 31000) + 50) / 100 * 100);
        }
        // The gaps grow 3, 5, 10, 15, 30 s and then stay at 30 s.
        assertEquals(List.of(3000L, 5000L, 10000L, 15000L, 30000L, 30000L), delays);

        // The stream comes back, plays its first segment and fails on the second.
        Host.data("streams/offline.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:30\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:30.0,\nlive0.ts\n#EXTINF:30.0,\ngone.ts\n#EXT-X-ENDLIST\n");
        Host.until(() -> Host.player(app).getPlaybackState() == Player.STATE_READY, 35000);
        Host.until(() -> Host.texts(app).contains("Channel offline. Reconnecting…"), 40000);
        // After the stream was ready once, the next gap starts over at 3000 ± 100 ms.
        assertEquals(3000, Host.until(() -> Host.texts(app).contains("Loading…"), 31000), 100);
    }

    @Test
    public void emptyOrFailedChannelListSaysSo() throws Exception {
        // A header with no rows gives the app an empty channel list.
        Host.data("channels.tsv", CHANNELS_HEADER);
        ActivityController<MainActivity> launched = Host.launch();
        app = launched.get();
        Host.until(() -> Host.texts(app).contains("No channels available"), 10000);
        launched.destroy();

        // With no channels.tsv the stand-in closes the request unanswered.
        Files.delete(Host.DATA.resolve("channels.tsv"));
        app = Host.launch().get();
        // Waits up to 25 s for the error message.
        Host.until(() -> Host.texts(app).contains("Unable to load channels.\nPlease check your internet connection."), 25000);
    }

    @Test
    public void sixthDigitStartsANewNumber() throws Exception {
        app = Host.launch().get();
        Host.untilStarted(app);
        // Digits 1 to 5 fill five places; the sixth digit, 2, starts a new number, which selects
        // channel 12.
        for (int digit : new int[] {1, 2, 3, 4, 5, 2}) Host.key(app, KeyEvent.KEYCODE_0 + digit);
        assertTrue(Host.texts(app).contains("CHANNEL 2"));
        Host.until(() -> Host.channel(app) == 12, 5000);
    }
}
