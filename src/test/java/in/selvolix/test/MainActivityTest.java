/*
 * End-to-end tests of the app's visible behaviour, each starting the app through Host and driving
 * it only as a user would. Most tests call started(), which launches the app and waits for the
 * startup ad to end and channel 11 to play. They then press keys or tap, and check visible texts,
 * single pixel colours, the focused view's tag, and the player's item and state. Tests that change
 * the server's data do so with Host.data before launching. The @After method recopies stubs/ so
 * that the next test sees the original data on the server that stays running.
 */
package in.selvolix.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test a job, through the app as the host starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Colours of the stand-in's images: ads, and the logo of channel 11. */
    static final int STARTUP_A = 0xE67814, CHANGE_A = 0xC81E5A, BANNER_A = 0xFAD23C, BANNER_B = 0x3C8CFA;
    /**
     * Compared against Host.pixel, which drops alpha, so these are 24-bit RGB values.
     */
    static final int LOGO_11 = 0xDC2828;
    /** The middle of the 1920×1080 screen, a point of the banner area, the logo of the first row. */
    static final int MID_X = 960, MID_Y = 540, BANNER_X = 1900, BANNER_Y = 1060, ROW_LOGO_X = 190, ROW_LOGO_Y = 198;

    /**
     * A file holding only a header has no rows: ADS_HEADER alone means no ads at all, and
     * CHANNELS_HEADER alone means no channels.
     */
    static final String ADS_HEADER = "id\tplacement\tmedia_type\tfile\tduration_seconds\n";
    static final String CHANNELS_HEADER = "id\tlcn\tname\tcategory\tlogo_path\tstream\n";

    /**
     * The activity under test, set by started() or directly by a test before any helper reads it.
     */
    private MainActivity app;

    /**
     * The server outlives each test, so its data must be recopied after every test.
     */
    @After
    public void restoreData() throws IOException {
        Host.restoreData();
    }

    /**
     * The controller is returned so that a test can drive the lifecycle itself, for example
     * destroy or pause.
     */
    private ActivityController<MainActivity> started() throws Exception {
        ActivityController<MainActivity> launched = Host.launch();
        app = launched.get();
        Host.untilStarted(app);
        return launched;
    }

    /**
     * True only when the player's current item is that channel and the player is ready; either
     * condition alone is not enough.
     */
    private boolean playing(int channel) {
        return Host.channel(app) == channel && Host.player(app).getPlaybackState() == Player.STATE_READY;
    }

    @Test
    public void startUpShowsTheSplashAndStartupAdThenPlaysTheFirstChannel() throws Exception {
        Host.startServer();
        // With the server frozen before launch, the splash text and the player are checked before
        // the app has any reply from the server.
        Host.holdServer(true);
        app = Host.launch().get();
        assertTrue(Host.texts(app).contains("LIVE TV"));
        assertNotNull(Host.player(app));
        Host.holdServer(false);
        // First waits up to 5 s for the startup ad, then up to 8 s for it to go.
        Host.until(() -> Host.pixel(app, MID_X, MID_Y) == STARTUP_A, 5000);
        Host.until(() -> Host.pixel(app, MID_X, MID_Y) != STARTUP_A, 8000);
        assertTrue(playing(11));
        assertEquals(1f, Host.player(app).getVolume(), 0);
        assertFalse(Host.texts(app).contains("Loading…"));
    }

    @Test
    public void channelListShowsSortedCategoriesAndRows() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The order follows collect: the category tabs first, then for each row its number, name
        // and category.
        assertEquals(List.of("All", "Kids", "Movies", "News", "Sports",
                "4", "City News", "News", "2", "Sports One", "Sports", "7", "Movie Max", " Movies ",
                "1", "Kids Fun", "Kids", "5", "World News", "News", "3", "Music Hits",
                "9", "Sports Two", " Sports "), Host.texts(app));
        // The row logo loads after the texts, so it gets its own wait.
        Host.until(() -> Host.pixel(app, ROW_LOGO_X, ROW_LOGO_Y) == LOGO_11, 5000);
    }

    @Test
    public void channelChosenInThePanelPlays() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The panel opens on channel 11's row; one DOWN moves to the next row, and the wait below
        // shows that its channel is 12.
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(app, KeyEvent.KEYCODE_ENTER);
        // Loading… appears at once on Enter, before the stream is ready.
        assertTrue(Host.texts(app).contains("Loading…"));
        Host.until(() -> playing(12), 5000);
        assertFalse(Host.texts(app).contains("Loading…"));
    }

    @Test
    public void panelOpensOnThePlayingChannelFiltersByCategoryAndCloses() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The focused row's tag is its channel id; this works only through the focus listener
        // installed by Host.launch.
        assertEquals(11, app.getCurrentFocus().getTag());
        // UP leaves the rows for the tabs, and two RIGHTs from All reach Movies, so Enter leaves
        // only the Movies row.
        Host.key(app, KeyEvent.KEYCODE_DPAD_UP);
        Host.key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.key(app, KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("All", "Kids", "Movies", "News", "Sports", "7", "Movie Max", " Movies "), Host.texts(app));
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Host.texts(app).contains("All"));
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The 300 ms lets the panel's closing slide finish before the check.
        Host.pass(300);
        assertFalse(Host.texts(app).contains("All"));
    }

    @Test
    public void bannerShowsBesideTheOpenPanelOnly() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        // The banner colour appears only after the panel is open; after Back, the same point shows
        // neither banner colour.
        Host.until(() -> Host.pixel(app, BANNER_X, BANNER_Y) == BANNER_A, 5000);
        Host.key(app, KeyEvent.KEYCODE_BACK);
        Host.pass(300);
        int colour = Host.pixel(app, BANNER_X, BANNER_Y);
        assertTrue(colour != BANNER_A && colour != BANNER_B);
    }

    @Test
    public void upAndDownZapInLcnOrderAndWrapAround() throws Exception {
        // With no ads at all, every change goes straight to the channel, and each step needs only
        // the channel's wait.
        Host.data("ads.tsv", ADS_HEADER);
        started();
        // Each pair holds a key and the channel id expected after it, starting from channel 11.
        for (int[] step : new int[][] {{KeyEvent.KEYCODE_DPAD_UP, 15}, {KeyEvent.KEYCODE_DPAD_UP, 13},
                {KeyEvent.KEYCODE_CHANNEL_UP, 17}, {KeyEvent.KEYCODE_DPAD_UP, 14},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, 17}, {KeyEvent.KEYCODE_DPAD_DOWN, 13}}) {
            Host.key(app, step[0]);
            Host.until(() -> Host.channel(app) == step[1], 5000);
        }
    }

    @Test
    public void digitsSelectTheChannelWithThatNumber() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_2);
        assertTrue(Host.texts(app).contains("CHANNEL 2"));
        // Still channel 11 after 1.3 s, so the switch to 12 comes only after a pause following the
        // digit.
        Host.pass(1300);
        assertEquals(11, Host.channel(app));
        Host.until(() -> playing(12), 5000);
        Host.key(app, KeyEvent.KEYCODE_8);
        // No channel has number 8, so a message shows and channel 12 keeps playing.
        Host.until(() -> Host.texts(app).contains("Channel number not found"), 2000);
        assertTrue(playing(12));
    }

    @Test
    public void everyThirdChangeShowsTheChannelChangeAdThenPlays() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        // After two changes there is no channel-change ad yet.
        assertTrue(Host.pixel(app, MID_X, MID_Y) != CHANGE_A);
        Host.key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.until(() -> Host.pixel(app, MID_X, MID_Y) == CHANGE_A, 5000);
        // Its duration_seconds of 45 is clamped to 30 s.
        Host.pass(29000);
        assertEquals(CHANGE_A, Host.pixel(app, MID_X, MID_Y));
        Host.until(() -> Host.pixel(app, MID_X, MID_Y) != CHANGE_A, 2000);
        // Three DOWNs from channel 11 end on channel 14.
        Host.until(() -> playing(14), 5000);
    }

    @Test
    public void offlineChannelReconnects() throws Exception {
        ActivityController<MainActivity> launched = started();
        Host.key(app, KeyEvent.KEYCODE_5);
        // Number 5 is channel 15, which the stub data gives an offline stream.
        Host.until(() -> Host.texts(app).contains("Channel offline. Reconnecting…"), 20000);
        // until returns app time, so this checks a 3000 ± 100 ms gap between the offline message
        // and the next attempt.
        assertEquals(3000, Host.until(() -> Host.texts(app).contains("Loading…"), 4000), 100);
        // Destroying the first activity before relaunching leaves only one app instance.
        launched.destroy();

        // The first channel fails behind the startup ad: it reconnects once the ad is over.
        Host.data("channels.tsv", CHANNELS_HEADER + "15\t5\tWorld News\tNews\tchannel-logo.php?id=15\toffline.m3u8\n");
        // The only channel is now the offline one, so it is also the first channel, and it plays
        // behind the startup ad.
        app = Host.launch().get();
        Host.until(() -> Host.texts(app).contains("Channel offline. Reconnecting…"), 25000);
    }

    @Test
    public void exitPopupSaysByeAndFinishes() throws Exception {
        started();
        Host.key(app, KeyEvent.KEYCODE_BACK);
        Host.key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Enter is pressed but never released; BYE BYE shows on the press alone.
        Host.send(app, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN);
        assertTrue(Host.texts(app).contains("BYE BYE"));
        Host.until(app::isFinishing, 3000);
    }

    @Test
    public void leavingTheAppPausesTheChannelAndComingBackPlaysItAgain() throws Exception {
        ActivityController<MainActivity> launched = started();
        // Pausing and stopping stands for leaving the app; the 300 ms lets the player stop.
        launched.pause().stop();
        Host.pass(300);
        assertFalse(Host.player(app).isPlaying());
        // Coming back takes the activity through restart, start and resume.
        launched.restart().start().resume();
        Host.until(() -> Host.player(app).isPlaying(), 5000);
        assertEquals(11, Host.channel(app));
    }

    @Test
    public void tapOpensAndClosesThePanel() throws Exception {
        started();
        // A tap in the middle of the screen toggles the panel; the All tab shows that it is open.
        Host.tap(app, MID_X, MID_Y);
        assertTrue(Host.texts(app).contains("All"));
        Host.tap(app, MID_X, MID_Y);
        Host.pass(300);
        assertFalse(Host.texts(app).contains("All"));
    }
}
