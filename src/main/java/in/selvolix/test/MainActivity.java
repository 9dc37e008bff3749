/*
 * Runs a full-screen landscape live TV player. It fetches a channel list and per-channel stream
 * URLs from a server, plays them as HLS through ExoPlayer, and is driven by remote-control keys or
 * taps. At startup a splash and an optional startup ad cover the screen while the first channel is
 * prepared muted behind them; playback only becomes audible and interactive once the ad finishes.
 * Channel changes go through play(), which puts a channel-change ad before every third change, and
 * playDirect(), which resolves the stream and arms buffering and reconnect timers with growing
 * back-off. A slide-in channel panel with category filters also rotates banner ads, and an exit
 * popup needs deliberate key presses before the app closes. Network work runs on a worker pool and
 * posts results back to the UI thread, where generation and version counters discard results that
 * have gone stale.
 */
package in.selvolix.test;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Base URL for every request. The server.root system property overrides the built-in default.
     * API paths, logo paths and the ad-media prefix that validAdUrl checks are all appended to it.
     */
    private static final String ROOT =
            System.getProperty("server.root", "https://www.streambox.example/register/");

    /**
     * Reconnect back-off, indexed by reconnectAttempts and capped at the last entry. Attempts 0,
     * 1, 2 and 3 wait 3, 5, 10 and 15 seconds, and every later attempt waits 30 seconds until the
     * player reaches READY or the user changes channel.
     */
    private static final long[] RETRY_DELAYS_MS = {
            3000, 5000, 10000, 15000, 30000
    };

    /**
     * How long the player may stay buffering or idle after watchBuffering arms its watchdog before
     * the watchdog hands over to scheduleReconnect.
     */
    private static final long BUFFERING_TIMEOUT_MS = 20000;
    /**
     * Duration of the channel panel's slide in showChannelList and hideChannelList.
     */
    private static final long PANEL_ANIMATION_MS = 250;

    /**
     * Runs the blocking work: API requests, logo downloads and ad image caching. Results come back
     * through runOnUiThread, so views and the state fields below are changed on the UI thread.
     */
    private final ExecutorService worker =
            Executors.newFixedThreadPool(4);

    /**
     * Created during activity construction on the main thread, so it posts there. Watchdogs,
     * reconnects, ad timeouts, banner rotation, digit entry and the lower-third hide all run
     * through it, which lets showGoodbyeAndExit and onDestroy clear them with one call.
     */
    private final Handler handler = new Handler();

    private FrameLayout rootLayout;
    private FrameLayout splash;
    private FrameLayout loadingOverlay;
    private FrameLayout bannerContainer;

    private ImageView loadingLogo;

    private TextView loadingText;
    private TextView channelInfo;
    private TextView digitHint;

    /**
     * The channel player lives for the whole activity. adPlayer exists only while a video ad
     * shows, and bannerPlayer only while a banner video plays; each is released and nulled when
     * its content ends.
     */
    private ExoPlayer player;
    private ExoPlayer adPlayer;
    private ExoPlayer bannerPlayer;

    /**
     * adOverlay is the full-screen layer of the ad currently shown, and adTimeout is the timer
     * that ends it; both are cleared by finishCurrentAdNow.
     */
    private FrameLayout adOverlay;
    private Runnable adTimeout;

    /**
     * The popup views are held only while the popup is open. dismissExitConfirmation nulls them,
     * and dispatchKeyEvent checks for null before moving focus.
     */
    private FrameLayout exitPopup;
    private Button exitNoButton;
    private Button exitYesButton;

    private LinearLayout categoryBar;
    private HorizontalScrollView categoryScroll;

    private LinearLayout channelList;
    private LinearLayout channelPanel;
    private LinearLayout lowerThird;

    private ImageView lowerThirdLogo;

    /**
     * Each field holds the single pending instance of its timer so it can be removed from the
     * handler; null means none is pending. scheduleReconnect refuses to queue a second retry while
     * reconnectTask is set.
     */
    private Runnable bufferingWatchdog;
    private Runnable reconnectTask;
    private Runnable startupReadyFallback;

    /**
     * startupAdFinished gates nearly everything: play, key handling, buffering watchdogs and
     * reconnects all refuse to act until finishStartupAd sets it. startupAdWaitingForChannel marks
     * a startup ad that is held open until the first channel reaches READY.
     */
    private boolean startupAdFinished = false;
    private boolean startupAdWaitingForChannel = false;
    private long exitPopupOpenedAt = 0;
    /**
     * These flags require a key release between steps, so one held or repeated key cannot both
     * open the popup and confirm exit; dispatchKeyEvent sets and checks them.
     */
    private boolean exitYesExplicitlySelected = false;
    private boolean exitPopupKeyReleased = false;
    private boolean exitYesSelectionReleased = false;
    /**
     * True once any channel list has been received, even an empty one. finishCurrentAd only holds
     * the startup ad when the list is loaded and non-empty.
     */
    private boolean channelsLoaded = false;
    /**
     * startupChannelPreparing is set when the first channel's stream request starts behind the
     * startup ad. startupChannelPrepared is set when the player reaches READY before the ad ends.
     * finishStartupAd checks either one and then unmutes the channel instead of starting playback
     * again.
     */
    private boolean startupChannelPrepared = false;
    private boolean startupChannelPreparing = false;
    private boolean exitDialogShowing = false;
    private OnBackInvokedCallback tvBackCallback;
    /**
     * adShowing runs from displayAd to finishCurrentAdNow. adPending covers the gap while a
     * channel-change ad is being fetched. Both block play() and all key handling.
     */
    private boolean adShowing = false;
    private boolean adPending = false;
    private Runnable adCompletion;

    /**
     * Counts channel changes made after a first channel is set; play() sends every third one
     * through an ad.
     */
    private int channelChanges = 0;
    /**
     * Kept up to date from loadChannelChangeAd and playWithChannelChangeAd.
     */
    private JSONArray channelChangeAds = new JSONArray();

    /**
     * Both counters are bumped when the current ad or reconnect cycle ends. Callbacks capture the
     * value when they are created and do nothing if it has moved on, so late events from an
     * earlier ad or retry are ignored.
     */
    private long adGeneration = 0;
    private long reconnectGeneration = 0;

    /**
     * "All Categories" means no filter. updateCategories, renderChannels and focusSelectedCategory
     * all compare against this exact string.
     */
    private String selectedCategory = "All Categories";
    private String searchText = "";

    /**
     * The latest list from the server, replaced as a whole on each successful load.
     */
    private JSONArray channels = new JSONArray();

    /**
     * Id of the channel playing or being prepared. -1 means none yet, which several methods treat
     * as still starting up.
     */
    private int currentId = -1;
    /**
     * Incremented by each new playback request. A stream-URL reply compares it with the value it
     * captured before touching the player, so only the newest request is applied. Example: request
     * A takes 5 and B takes 6; when A's reply arrives late it sees 6 and is dropped.
     */
    private int requestVersion = 0;
    private int reconnectAttempts = 0;

    /**
     * Digits typed on the remote, at most five; selectDigits consumes and clears them.
     */
    private String digits = "";

    /**
     * Set near the start of onDestroy. Posted callbacks check it before touching views or players.
     */
    private boolean destroyed = false;

    /**
     * Set by showGoodbyeAndExit. From then on input, playback requests, reconnects, ads and
     * banners are refused.
     */
    private boolean exitingApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posted on its own handler, which handler.removeCallbacksAndMessages does not clear, so
        // the callback checks destroyed and exitingApp itself before showing the hint.
        Handler startupHintHandler = new Handler(Looper.getMainLooper());
        startupHintHandler.postDelayed(() -> {
            if (!destroyed && !exitingApp) {
                Toast.makeText(
                    MainActivity.this,
                    "To explore channels, press the Left/Right button on the remote. "
                        + "To switch to the next or previous channel,"
                        + " press the Up/Down buttons.",
                    Toast.LENGTH_LONG
                ).show();
            }
        }, 2500);

        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        );
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        hideSystemBars();

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        PlayerView playerView = new PlayerView(this);
        playerView.setUseController(false);

        // Buffer sizes in milliseconds, in the order minimum buffer, maximum buffer, buffer needed
        // to start, and buffer needed to resume after a stall. Playback starts after 0.5 s is
        // buffered and resumes 1 s after a rebuffer, which keeps live starts and channel changes
        // quick.
        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                1500,
                                10000,
                                500,
                                1000
                        )
                        .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();

        playerView.setPlayer(player);

        // Children of rootLayout stack in the order they are added, later ones on top: video,
        // loading overlay, tap layer, watermark, lower third, digit hint, channel panel, banner,
        // splash. Ads, the exit popup and the goodbye screen are added later and brought to front.
        rootLayout.addView(
                playerView,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        );

        // Covers the video while a channel loads, buffers or reconnects. The player listener shows
        // it on buffering and errors and hides it on READY.
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(
                0xFF101827
        );
        loadingOverlay.setClickable(false);

        LinearLayout loadingContent =
                new LinearLayout(this);

        loadingContent.setOrientation(
                LinearLayout.VERTICAL
        );

        loadingContent.setGravity(
                Gravity.CENTER
        );

        loadingLogo = new ImageView(this);

        loadingLogo.setImageResource(
                R.drawable.selvolix_logo
        );

        loadingLogo.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        loadingContent.addView(
                loadingLogo,
                new LinearLayout.LayoutParams(
                        dp(150),
                        dp(100)
                )
        );

        loadingText = makeText(
                "Loading channels…",
                18,
                Color.WHITE
        );

        loadingText.setGravity(
                Gravity.CENTER
        );

        loadingText.setPadding(
                0,
                dp(12),
                0,
                0
        );

        loadingContent.addView(loadingText);

        loadingOverlay.addView(
                loadingContent,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        );

        rootLayout.addView(
                loadingOverlay,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        );

        // Transparent full-screen layer above the video and loading overlay, so a tap anywhere
        // outside the panel toggles the channel list, even while a channel is loading.
        View tapLayer = new View(this);
        tapLayer.setBackgroundColor(Color.TRANSPARENT);

        tapLayer.setOnClickListener(
                v -> toggleChannelList()
        );

        rootLayout.addView(
                tapLayer,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        );

        ImageView watermark = new ImageView(this);

        watermark.setImageResource(
                R.drawable.selvolix_watermark
        );

        watermark.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        watermark.setAlpha(0.80f);

        FrameLayout.LayoutParams watermarkLp =
                new FrameLayout.LayoutParams(
                        dp(90),
                        dp(55)
                );

        watermarkLp.gravity =
                Gravity.BOTTOM | Gravity.RIGHT;

        watermarkLp.setMargins(
                0,
                0,
                dp(18),
                dp(18)
        );

        rootLayout.addView(
                watermark,
                watermarkLp
        );

        // Bottom-left info box with the channel logo and "lcn  name". showLowerThird shows it for
        // three seconds, then hideInfo fades it out.
        lowerThird = new LinearLayout(this);
        lowerThird.setOrientation(
                LinearLayout.HORIZONTAL
        );

        lowerThird.setGravity(
                Gravity.CENTER_VERTICAL
        );

        lowerThird.setPadding(
                dp(14),
                dp(8),
                dp(20),
                dp(8)
        );

        lowerThird.setBackground(
                rounded(0xE6152238, 10)
        );

        lowerThird.setVisibility(
                View.GONE
        );

        lowerThird.setClickable(
                false
        );

        lowerThirdLogo = new ImageView(this);

        lowerThirdLogo.setImageResource(
                R.drawable.selvolix_logo
        );

        lowerThirdLogo.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        lowerThird.addView(
                lowerThirdLogo,
                new LinearLayout.LayoutParams(
                        dp(74),
                        dp(48)
                )
        );

        channelInfo = makeText(
                "",
                18,
                Color.WHITE
        );

        channelInfo.setTypeface(
                null,
                Typeface.BOLD
        );

        channelInfo.setMaxLines(
                2
        );

        channelInfo.setPadding(
                dp(14),
                0,
                0,
                0
        );

        lowerThird.addView(
                channelInfo,
                new LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                )
        );

        FrameLayout.LayoutParams lowerThirdLp =
                new FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                );
        lowerThirdLp.gravity =
                Gravity.BOTTOM
                | Gravity.LEFT;
        // The 130 dp right margin keeps the box from running under the 90 dp watermark and its 18
        // dp margin in the bottom-right corner.
        lowerThirdLp.setMargins(
                dp(22),
                0,
                dp(130),
                dp(24)
        );

        rootLayout.addView(lowerThird, lowerThirdLp);

        // Top-right box that echoes the channel number being typed. selectDigits and switchChannel
        // hide it again.
        digitHint = makeText(
                "",
                22,
                Color.WHITE
        );

        digitHint.setVisibility(
                View.GONE
        );

        digitHint.setTypeface(
                null,
                Typeface.BOLD
        );

        digitHint.setPadding(
                dp(18),
                dp(10),
                dp(18),
                dp(10)
        );

        digitHint.setBackground(
                rounded(0xDD152238, 8)
        );

        FrameLayout.LayoutParams digitHintLp =
                new FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                );
        digitHintLp.gravity =
                Gravity.TOP
                | Gravity.RIGHT;
        digitHintLp.setMargins(
                dp(12),
                dp(18),
                dp(18),
                dp(12)
        );

        rootLayout.addView(
                digitHint,
                digitHintLp
        );

        // Left-side panel with the category bar on top and a scrolling channel list filling the
        // rest. It starts hidden and slides in from the left.
        channelPanel =
                new LinearLayout(this);

        channelPanel.setOrientation(
                LinearLayout.VERTICAL
        );

        channelPanel.setPadding(
                dp(12),
                dp(12),
                dp(12),
                dp(12)
        );

        channelPanel.setBackgroundColor(
                0xF21A2638
        );

        // Clickable so touches on the panel are consumed there instead of reaching the tap layer
        // below and toggling the list shut.
        channelPanel.setClickable(
                true
        );

        channelPanel.setVisibility(
                View.GONE
        );

        showInfoTemporarily();

        categoryScroll =
                new HorizontalScrollView(this);

        categoryScroll.setHorizontalScrollBarEnabled(
                false
        );

        // Not stretched to the viewport, so the bar keeps its natural width and
        // scrollCategoryIntoView can compute the scroll range from categoryBar's width.
        categoryScroll.setFillViewport(
                false
        );

        categoryBar = new LinearLayout(this);

        categoryBar.setOrientation(
                LinearLayout.HORIZONTAL
        );

        categoryBar.setGravity(
                Gravity.CENTER_VERTICAL
        );

        categoryScroll.addView(
                categoryBar
        );

        LinearLayout.LayoutParams categoryScrollLp =
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        dp(48)
                );
        categoryScrollLp.setMargins(
                0,
                0,
                0,
                dp(8)
        );

        channelPanel.addView(
                categoryScroll,
                categoryScrollLp
        );

        ScrollView listScroll =
                new ScrollView(this);

        listScroll.setFillViewport(
                false
        );

        channelList = new LinearLayout(this);

        channelList.setOrientation(
                LinearLayout.VERTICAL
        );
        listScroll.addView(
                channelList
        );

        // Height 0 with weight 1 makes the list take whatever height the category bar and its
        // margin leave.
        channelPanel.addView(
                listScroll,
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        0,
                        1
                )
        );

        // The panel is the smaller of 360 dp and 65 % of screen width. Example: a 1920 px wide
        // screen at density 2 gives dp(360) = 720 and 65 % = 1248, so the panel is 720 px.
        int panelWidth =
                Math.min(
                        dp(360),
                        (int)(
                                getResources()
                                        .getDisplayMetrics()
                                        .widthPixels
                                        * 0.65f
                        )
                );

        FrameLayout.LayoutParams panelLp =
                new FrameLayout.LayoutParams(
                        panelWidth,
                        MATCH_PARENT
                );

        panelLp.gravity =
                Gravity.LEFT;

        // Saved so show and hide slide the panel exactly its own width past the left edge.
        channelPanelSlideWidth =
                panelWidth;

        rootLayout.addView(
                channelPanel,
                panelLp
        );

        // Holds banner ads while the panel is open. It is non-clickable and non-focusable so it
        // never takes D-pad focus from the panel.
        bannerContainer = new FrameLayout(this);
        bannerContainer.setVisibility(View.GONE);
        bannerContainer.setClickable(false);
        bannerContainer.setFocusable(false);

        int bannerScreenWidth = getResources().getDisplayMetrics().widthPixels;
        int bannerScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // The banner fills the width to the right of the panel, and its height is 18 % of screen
        // height but at least 70 dp. Example: 1920x1080 at density 2 with a 720 px panel gives
        // 1200 px wide and max(140, 194) = 194 px tall.
        int bannerHeight = Math.max(dp(70), (int)(bannerScreenHeight * 0.18f));
        FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(
                bannerScreenWidth - panelWidth,
                bannerHeight,
                Gravity.RIGHT | Gravity.BOTTOM
        );
        bannerLp.setMargins(0, 0, 0, 0);
        rootLayout.addView(bannerContainer, bannerLp);

        // Added last, so it covers everything until the startup ad or first channel takes over.
        // Clickable so early taps do not reach the tap layer.
        splash = new FrameLayout(this);
        splash.setBackgroundColor(0xFF080E1B);
        splash.setClickable(true);

        LinearLayout splashContent =
                new LinearLayout(this);

        splashContent.setOrientation(
                LinearLayout.VERTICAL
        );

        splashContent.setGravity(
                Gravity.CENTER
        );

        ImageView splashLogo =
                new ImageView(this);

        splashLogo.setImageResource(
                R.drawable.selvolix_logo
        );

        splashLogo.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        splashContent.addView(
                splashLogo,
                new LinearLayout.LayoutParams(
                        dp(220),
                        dp(150)
                )
        );

        TextView liveText = makeText(
                "LIVE TV",
                20,
                Color.WHITE
        );
        liveText.setTypeface(null, Typeface.BOLD);
        liveText.setGravity(Gravity.CENTER);
        liveText.setPadding(0, dp(12), 0, 0);

        splashContent.addView(liveText);

        splash.addView(splashContent, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        rootLayout.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(rootLayout);

        // On API 33 and later, back navigation can arrive through an OnBackInvokedCallback instead
        // of as a key event. This callback applies the same rules as onBackPressed on the UI
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            tvBackCallback = () -> runOnUiThread(() -> {
                if (destroyed || exitingApp) return;
                // With the popup open, a back event counts as release of the key that opened it,
                // so the next key press is acted on.
                if (exitDialogShowing) {
                    exitPopupKeyReleased = true;
                    return;
                }
                if (channelPanelOpen) {
                    hideChannelList();
                } else if (startupAdFinished && !adShowing && !adPending) {
                    showExitConfirmation();
                    // Opened from here, the popup is marked released at once, so the next key
                    // press is acted on without waiting for a key-up.
                    exitPopupKeyReleased = true;
                }
            });

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                tvBackCallback
            );
        }

        // Ties the loading overlay, the buffering watchdog, reconnects and the held startup ad to
        // the channel player's state.
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(
                    int state
            ) {
                if (destroyed) {
                    return;
                }

                // Each entry into buffering re-arms the 20 s watchdog, so a stream that keeps
                // stalling is eventually retried.
                if (state == Player.STATE_BUFFERING) {
                    watchBuffering();

                    loadingOverlay.setVisibility(
                            View.VISIBLE
                    );

                    loadingText.setText(
                            "Loading…"
                    );

                } else if (state == Player.STATE_READY) {
                    // READY ends any stall: pending watchdog and retry are dropped and back-off
                    // restarts from its first delay.
                    if (bufferingWatchdog != null) {
                        handler.removeCallbacks(
                                bufferingWatchdog
                        );
                    }
                    bufferingWatchdog = null;

                    if (reconnectTask != null) {
                        handler.removeCallbacks(
                                reconnectTask
                        );
                    }
                    reconnectTask = null;
                    reconnectAttempts = 0;
                    // Reaching READY before the startup ad ends means the muted startup channel is
                    // ready to unmute.
                    if (!startupAdFinished) {
                        startupChannelPrepared = true;
                    }

                    loadingOverlay.setVisibility(
                            View.GONE
                    );

                    // finishCurrentAd held the startup ad open waiting for this moment. Cancel its
                    // 12 s fallback and close the ad now; that runs finishStartupAd through the
                    // ad's completion.
                    if (startupAdWaitingForChannel) {
                        startupAdWaitingForChannel = false;
                        if (startupReadyFallback != null) {
                            handler.removeCallbacks(startupReadyFallback);
                            startupReadyFallback = null;
                        }
                        finishCurrentAdNow();
                    }
                }
            }

            @Override
            public void onPlayerError(
                    PlaybackException error
            ) {
                if (destroyed) {
                    return;
                }

                // Errors show the offline text and queue a retry. scheduleReconnect refuses before
                // the startup ad finishes, and finishStartupAd queues the retry then.
                loadingOverlay.setVisibility(
                        View.VISIBLE
                );

                loadingText.setText(
                        "Channel offline or unavailable"
                );

                scheduleReconnect();
            }
        });

        // All three loads run in parallel on the worker pool, so the startup ad and the channel
        // list can finish in either order. finishCurrentAd, finishStartupAd and loadChannels each
        // handle both orders.
        loadStartupAd();

        loadChannels(false);

        loadChannelChangeAd();
    }

    private void loadStartupAd() {
        // Picks the next startup ad in rotation and, for image ads, downloads the bitmap on the
        // worker before anything is shown. If there is no ad, or an image ad cannot be loaded,
        // startup finishes at once.
        worker.execute(() -> {
        JSONArray ads = fetchAds("startup");
        JSONObject startupAd = nextAd(ads, "startup");

        Bitmap bitmap = startupAd != null && "image".equals(startupAd.optString("media_type"))
            ? getAdBitmap(startupAd.optString("url", "")) : null;

        runOnUiThread(() -> {
            if (destroyed || exitingApp) return;

            // && binds before ||, so this reads "no ad, or an image ad without a bitmap". Video
            // ads go on to displayAd with a null bitmap.
            if (startupAd == null || "image".equals(startupAd.optString("media_type")) && bitmap == null) {
                finishStartupAd();
            } else {
                displayAd(startupAd, bitmap, this::finishStartupAd);
            }
        });

        // Runs after display is posted, so caching the other image ads does not delay the one
        // being shown.
        preloadAds(ads);
        });
    }

    /**
     * Never returns null. Any network, HTTP or JSON failure, or a missing "advertisements" key,
     * gives an empty array, which nextAd turns into null and callers treat as no ad.
     */
    private JSONArray fetchAds(String placement) {
        try {
            String response = request("api/advertisements.php?placement=" + placement);
            JSONArray ads = new JSONObject(response).optJSONArray("advertisements");
            return ads == null ? new JSONArray() : ads;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Rotates ads across launches by storing the last shown id per placement in shared preferences
     * and returning the entry after it, wrapping to the start. Example: ids 4, 7, 9 with last 7
     * give index 2 (id 9); last 9 gives (2 + 1) % 3 = 0 (id 4); a last id that is not in the list,
     * or -1, gives index 0.
     */
    private JSONObject nextAd(JSONArray ads, String placement) {
        if (ads == null || ads.length() == 0) return null;

        SharedPreferences prefs = getSharedPreferences("selvolix_ad_rotation", MODE_PRIVATE);
        int lastId = prefs.getInt("last_" + placement, -1);
        int nextIndex = 0;

        for (int i = 0; i < ads.length(); i++) {
            JSONObject candidate = ads.optJSONObject(i);
            // If the same id appears twice, the first occurrence decides where rotation continues.
            if (candidate != null && candidate.optInt("id", -1) == lastId) {
                nextIndex = (i + 1) % ads.length();
                break;
            }
        }

        // The pick is stored before it is returned, so the next call advances even if this ad is
        // never shown. A non-object entry yields null and stores nothing.
        JSONObject selected = ads.optJSONObject(nextIndex);
        if (selected != null) {
            prefs.edit().putInt("last_" + placement, selected.optInt("id", -1)).apply();
        }
        return selected;
    }

    /**
     * Fills the disk cache for every image ad in the list through getAdBitmap and discards the
     * bitmaps. It blocks on network and disk, so it is only called from worker tasks.
     */
    private void preloadAds(JSONArray ads) {
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad != null && "image".equals(ad.optString("media_type"))) {
                getAdBitmap(ad.optString("url", ""));
            }
        }
    }

    /**
     * Fetches the channel-change ads at startup, keeps them and caches their images, so a later
     * channel-change ad can usually show without waiting on its download.
     */
    private void loadChannelChangeAd() {
        worker.execute(() -> {
        JSONArray ads = fetchAds("channel_change");
        runOnUiThread(() -> {
            if (!destroyed) channelChangeAds = ads;
        });
        preloadAds(ads);
        });
    }

    /**
     * Accepts only URLs under ROOT's ad-media directory and rejects any containing ".." or a query
     * string. It is checked before downloading and again before displaying, so ad media is only
     * loaded from that directory.
     */
    private boolean validAdUrl(String url) {
        return url.startsWith(
            ROOT + "ad-media/"
        ) && !url.contains("..") && !url.contains("?");
    }

    /**
     * Returns a decoded bitmap from a disk cache keyed by the URL's SHA-256 hash, downloading on a
     * miss. It returns null for a rejected URL, a non-200 reply, an oversize or undecodable body,
     * or any exception. It blocks, so it runs on the worker.
     */
    private Bitmap getAdBitmap(String url) {
        if (!validAdUrl(url)) return null;

        HttpURLConnection conn = null;
        try {
            byte[] digest = MessageDigest
                .getInstance("SHA-256")
                .digest(url.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            // The key is 64 lowercase hex characters, two per digest byte. Masking with 0xFF keeps
            // negative bytes from printing as sign-extended values.
            for (byte b : digest) key.append(String.format(Locale.US, "%02x", b & 0xFF));

            File cacheDir = new File(getCacheDir(), "selvolix_ads");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) return null;

            File cached = new File(cacheDir, key + ".img");
            boolean isReadableImageCache =
                cached.isFile() && cached.length() > 0;

            // A cached file that no longer decodes is deleted and fetched again below, instead of
            // failing on every call.
            if (isReadableImageCache) {
                Bitmap cachedBitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
                if (cachedBitmap != null) return cachedBitmap;
                cached.delete();
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            // The body goes to a temp file, and only a file that decodes is renamed into the
            // cache, so a partial or non-image download never becomes a cache entry.
            File temp = new File(cacheDir, key + ".tmp");
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The cap is 15 MiB, 15,728,640 bytes. A body that crosses it is dropped and
                    // null returned, so one large file cannot fill the cache or memory.
                    if (total > 15 * 1024 * 1024) {
                        temp.delete();
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
            }

            Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath());
            if (bitmap == null) {
                temp.delete();
                return null;
            }
            // If the rename fails the temp file is removed but the decoded bitmap is still
            // returned; the next call simply downloads again.
            if (!temp.renameTo(cached)) temp.delete();
            return bitmap;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Covers the screen with an overlay for an image or video ad and runs onComplete once the ad
     * ends in finishCurrentAdNow. An invalid URL skips the overlay and runs onComplete directly.
     * The captured generation makes this ad's timers and listeners do nothing after it has ended.
     */
    private void displayAd(JSONObject ad, Bitmap bitmap, Runnable onComplete) {
        if (destroyed || exitingApp || adShowing) return;

        String url = ad.optString("url", "");
        String type = ad.optString("media_type", "");
        if (!validAdUrl(url)) {
            onComplete.run();
            return;
        }

        adShowing = true;
        adCompletion = onComplete;
        final long generation = ++adGeneration;

        adOverlay = new FrameLayout(this);
        // A video overlay starts transparent so the splash or current picture stays visible until
        // the first video frame; an image overlay is opaque.
        adOverlay.setBackgroundColor("video".equals(type) ? Color.TRANSPARENT : 0xFF080E1B);
        adOverlay.setClickable(true);
        adOverlay.setFocusable(true);
        rootLayout.addView(adOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        adOverlay.bringToFront();
        adOverlay.requestFocus();

        // During startup the splash is raised above the transparent video overlay, so the viewer
        // keeps seeing the splash instead of a blank frame until onRenderedFirstFrame hides it.
        if ("video".equals(type) && splash != null && splash.getVisibility() == View.VISIBLE) {
            splash.bringToFront();
        }

        if ("image".equals(type)) {
            if (bitmap == null) {
                finishCurrentAd();
                return;
            }

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);

            adOverlay.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            if (splash != null) splash.setVisibility(View.GONE);
            // Shows the image for duration_seconds clamped to 1..30, default 5. Example: 45
            // becomes 30 and 0 becomes 1.
            int seconds = Math.max(1, Math.min(30, ad.optInt("duration_seconds", 5)));
            adTimeout = () -> {
                if (generation == adGeneration) finishCurrentAd();
            };
            handler.postDelayed(adTimeout, seconds * 1000L);
        } else if ("video".equals(type)) {
            try {
                final PlayerView adView = new PlayerView(this);
                adView.setUseController(false);
                adView.setShutterBackgroundColor(Color.TRANSPARENT);
                // Kept invisible until the first frame renders, so the view never flashes black.
                adView.setAlpha(0f);
                adOverlay.addView(adView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                adPlayer = new ExoPlayer.Builder(this).build();
                adView.setPlayer(adPlayer);
                adPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (generation != adGeneration) return;
                        if (state == Player.STATE_ENDED) finishCurrentAd();
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        if (generation != adGeneration) return;
                        adView.setAlpha(1f);
                        adOverlay.bringToFront();
                        if (splash != null) splash.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        if (generation == adGeneration) finishCurrentAd();
                    }
                });
                adPlayer.setMediaItem(MediaItem.fromUri(url));
                adPlayer.prepare();
                adPlayer.play();
                adTimeout = () -> {
                    if (generation == adGeneration) finishCurrentAd();
                };
                // A 10-minute cap ends the ad if the video neither ends nor errors.
                handler.postDelayed(adTimeout, 10 * 60 * 1000L);
            } catch (Exception ignored) {
                // Any failure while building the ad player closes the overlay and runs the
                // completion, so a broken ad cannot block startup or a channel change.
                finishCurrentAd();
            }
        } else {
            finishCurrentAd();
        }
    }

    /**
     * During startup, when the channel list is loaded and non-empty but the player is not READY,
     * keeps the ad overlay up with a video ad paused. It waits until READY or 12 s, so the viewer
     * goes from the ad straight to a playing channel. Otherwise, including when no channels exist,
     * it closes at once.
     */
    private void finishCurrentAd() {
        if (!adShowing) return;

        if (!startupAdFinished && channelsLoaded && channels.length() > 0 && player != null && player.getPlaybackState() != Player.STATE_READY) {
            // A second call while already waiting does nothing, so there is only ever one 12 s
            // fallback.
            if (!startupAdWaitingForChannel) {
                startupAdWaitingForChannel = true;
                if (adPlayer != null) adPlayer.pause();
                startupReadyFallback = () -> {
                    startupAdWaitingForChannel = false;
                    startupReadyFallback = null;
                    finishCurrentAdNow();
                };
                handler.postDelayed(startupReadyFallback, 12000);
            }
            return;
        }

        finishCurrentAdNow();
    }

    /**
     * Tears down the current ad: cancels the startup wait and the timeout, releases the ad player,
     * removes the overlay, then runs the completion. Bumping adGeneration makes events still
     * queued from the released player or timers do nothing.
     */
    private void finishCurrentAdNow() {
        if (!adShowing) return;

        startupAdWaitingForChannel = false;
        if (startupReadyFallback != null) {
            handler.removeCallbacks(startupReadyFallback);
            startupReadyFallback = null;
        }

        adShowing = false;
        adGeneration++;

        if (adTimeout != null) {
            handler.removeCallbacks(adTimeout);
            adTimeout = null;
        }
        if (adPlayer != null) {
            adPlayer.release();
            adPlayer = null;
        }
        if (adOverlay != null) {
            rootLayout.removeView(adOverlay);
            adOverlay = null;
        }
        // The completion is cleared before it runs, so it cannot run twice, and a completion that
        // shows another ad can install its own.
        Runnable completion = adCompletion;
        adCompletion = null;
        if (completion != null) completion.run();
    }

    /**
     * Runs once. It marks startup done, hides the splash, then either unmutes the channel already
     * prepared behind the ad or starts the first channel if the list is loaded. If neither
     * applies, loadChannels' reply plays the first channel, because startupAdFinished is now true.
     */
    private void finishStartupAd() {
        if (startupAdFinished || destroyed) return;
        startupAdFinished = true;

        // watchBuffering refused while the ad was running, so a stall behind the ad is only timed
        // from here.
        if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
            watchBuffering();
        }

        if (splash != null) splash.setVisibility(View.GONE);
        if (startupChannelPreparing || startupChannelPrepared || currentId >= 0) {
            if (player != null && currentId >= 0) {
                player.setVolume(1f);
                player.play();
                // An error behind the ad found scheduleReconnect refused: queue its retry now.
                if (player.getPlayerError() != null) scheduleReconnect();
            }
            return;
        }

        if (channelsLoaded && channels.length() > 0) {
            JSONObject channel = channels.optJSONObject(0);
            if (channel != null) play(channel);
        }
    }

    /**
     * Starts the first channel muted behind the startup ad. Claiming currentId means a later
     * play() of the same channel is ignored, and the new requestVersion means only this request's
     * reply is applied. On failure it clears the startup state and, if the ad has already
     * finished, falls back to play().
     */
    private void prepareStartupChannel(JSONObject channel) {
        if (channel == null || destroyed || exitingApp) return;
        if (currentId >= 0 || startupChannelPreparing) return;

        startupChannelPreparing = true;
        final int version = ++requestVersion;
        currentId = channel.optInt("id", -1);
        channelInfo.setText(channel.optInt("lcn") + "  " + channel.optString("name"));

        worker.execute(() -> {
            try {
                JSONObject playback =
                        new JSONObject(
                                request(
                                        "api/playback.php?id="
                                                + channel.getInt("id")
                                )
                        );

                String url = playback.getString("url");

                runOnUiThread(() -> {
                    if (destroyed || exitingApp || version != requestVersion) {
                        return;
                    }

                    MediaItem item =
                            new MediaItem.Builder()
                                    .setUri(url)
                                    .setMimeType(
                                            "application/x-mpegURL"
                                    )
                                    .build();
                    // Muted while the ad still runs; finishStartupAd raises the volume to 1 when
                    // the ad ends.
                    player.setVolume(startupAdFinished ? 1f : 0f);
                    player.setMediaItem(item);
                    player.prepare();
                    player.play();

                });

            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed || exitingApp || version != requestVersion) {
                        return;
                    }
                    startupChannelPreparing = false;
                    startupChannelPrepared = false;
                    currentId = -1;
                    // If the ad is still showing, nothing happens here. finishStartupAd then finds
                    // currentId -1 and nothing preparing, and plays the first channel itself.
                    if (startupAdFinished && channels.length() > 0) {
                        JSONObject fallbackChannel = channels.optJSONObject(0);
                        if (fallbackChannel != null) play(fallbackChannel);
                    }
                });
            }
        });
    }

    /**
     * Sets adPending so input and play() are blocked while the channel-change ad list is fetched
     * on the worker. The ad is shown with playDirect as its completion; if there is no ad or its
     * image fails, the channel plays directly.
     */
    private void playWithChannelChangeAd(JSONObject channel) {
        if (destroyed || channel == null) return;
        adPending = true;
        worker.execute(() -> {
            JSONArray ads = fetchAds("channel_change");
            JSONObject ad = nextAd(ads, "channel_change");
            Bitmap bitmap = ad != null && "image".equals(ad.optString("media_type")) ? getAdBitmap(ad.optString("url", "")) : null;
            runOnUiThread(() -> {
                if (destroyed || exitingApp) return;
                channelChangeAds = ads;
                adPending = false;
                if (ad == null || "image".equals(ad.optString("media_type")) && bitmap == null) playDirect(channel);
                else displayAd(ad, bitmap, () -> playDirect(channel));
            });
            preloadAds(ads);
        });
    }

    /**
     * GETs ROOT plus path and returns the whole body decoded as UTF-8. A non-200 reply throws an
     * IOException carrying the code. Connect and read time out after 10 s, and the connection is
     * always disconnected. It blocks, so callers use it on the worker.
     */
    private String request(String path) throws Exception {
        HttpURLConnection c =
                (HttpURLConnection)
                        new URL(ROOT + path)
                                .openConnection();

        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);

        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(
                        "HTTP " + c.getResponseCode()
                );
            }

            try (
                    InputStream in =
                            c.getInputStream();
                    ByteArrayOutputStream out =
                            new ByteArrayOutputStream()
            ) {
                byte[] b =
                        new byte[4096];

                int n;

                while ((n = in.read(b)) != -1) {
                    out.write(
                            b,
                            0,
                            n
                    );
                }

                return out.toString(
                        "UTF-8"
                );
            }
        } finally {
            c.disconnect();
        }
    }
    private void loadImage(String path, ImageView target)
    {
        // Only logo paths of the two forms with a numeric id are fetched. Anything else, including
        // null, leaves the target showing the default logo its caller set.
        if (
                path == null
                        || (
                        !path.matches(
                                "channel-logo\\.php\\?id=[0-9]+"
                        )
                                && !path.matches(
                                "logo\\.php\\?id=[0-9]+"
                        )
                )
        ) {
            return;
        }

        // The tag records which path the view now expects. The result is applied only if the tag
        // still matches, so a logo arriving after the view was pointed at another channel is
        // discarded.
        target.setTag(path);

        worker.execute(() -> {
            try {
                HttpURLConnection c =
                        (HttpURLConnection)
                                new URL(
                                        ROOT + path
                                ).openConnection();

                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try {
                    // Non-200 replies and undecodable data keep the default logo.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    try (
                            InputStream in =
                                    c.getInputStream()
                    ) {
                        final Bitmap bitmap =
                                BitmapFactory.decodeStream(
                                        in
                                );
                        if (bitmap == null) return;

                        runOnUiThread(() -> {
                            if (
                                    destroyed
                                            || !path.equals(target.getTag())
                            ) {
                                return;
                            }

                            target.setImageBitmap(
                                    bitmap
                            );
                        });
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * playFirstDirectly true makes the first channel play directly instead of being prepared muted
     * behind the startup ad.
     */
    private void loadChannels(
            boolean playFirstDirectly
    ) {
        // The loading text is only reset when nothing is playing, so a refresh does not write over
        // a running channel.
        if (currentId < 0) {
            loadingText.setText(
                    "Loading channels…"
            );
        }

        // On success the list, the category bar and the rows are replaced, and if nothing is
        // playing the first channel starts. It is prepared muted while the startup ad still runs
        // and played directly otherwise.
        worker.execute(() -> {
            try {
                String response =
                        request(
                                "api/channels.php"
                        );

                final JSONArray loaded =
                        new JSONObject(response)
                                .getJSONArray(
                                        "channels"
                                );

                runOnUiThread(() -> {
                    if (destroyed) {
                        return;
                    }

                    channels = loaded;
                    channelsLoaded = true;

                    updateCategories();
                    renderChannels();

                    // An empty list with nothing playing shows "No channels available" and stops.
                    // If a channel is already playing it keeps playing.
                    if (
                            channels.length() == 0
                                    && currentId < 0
                    ) {
                        loadingOverlay.setVisibility(
                                View.VISIBLE
                        );

                        loadingText.setText(
                                "No channels available"
                        );

                        return;
                    }

                    if (
                            currentId < 0
                                    && channels.length() > 0
                    ) {
                        JSONObject first =
                                channels.optJSONObject(0);

                        if (first != null) {
                            if (!startupAdFinished && !playFirstDirectly) {
                                prepareStartupChannel(first);
                            } else {
                                play(first);
                            }
                        }
                    }
                });

            } catch (Exception ignored) {
                // On failure the full-screen message appears only when nothing is playing;
                // otherwise only the lower-third text reports the failed refresh.
                runOnUiThread(() -> {
                    if (destroyed) {
                        return;
                    }

                    if (currentId < 0) {
                        loadingOverlay.setVisibility(
                                View.VISIBLE
                        );

                        loadingText.setText(
                                "Unable to load channels.\n"
                                        + "Please check your internet connection."
                        );
                    }

                    channelInfo.setText(
                            "Unable to refresh channels"
                    );
                });
            }
        });
    }

    /**
     * Rebuilds the category buttons. "All Categories" comes first, then each distinct non-blank
     * trimmed category sorted case-insensitively. Button i always stands for categories.get(i),
     * which the click listener relies on.
     */
    private void updateCategories() {
        ArrayList<String>
                categories =
                new ArrayList<>();

        categories.add(
                "All Categories"
        );

        for (
                int i = 0;
                i < channels.length();
                i++
        ) {
            JSONObject c =
                    channels.optJSONObject(i);

            if (c == null) {
                continue;
            }

            String category =
                    c.optString(
                            "category",
                            ""
                    ).trim();

            // The duplicate check is case-sensitive, so "News" and "news" each get a button.
            if (
                    !category.isEmpty()
                            && !categories.contains(
                            category
                    )
            ) {
                categories.add(
                        category
                );
            }
        }

        // Sorting only the sublist from index 1 keeps "All Categories" in front.
        Collections.sort(
                categories.subList(
                        1,
                        categories.size()
                ),
                String.CASE_INSENSITIVE_ORDER
        );

        // A selected category missing from the new list falls back to all, so the channel list is
        // not left empty.
        if (
                !categories.contains(
                        selectedCategory
                )
        ) {
            selectedCategory =
                    "All Categories";
        }

        categoryBar.removeAllViews();

        for (
                String category :
                categories
        ) {
            Button categoryButton =
                    new Button(this);

            categoryButton.setAllCaps(
                    false
            );

            categoryButton.setText(
                    category.equals("All Categories")
                            ? "All"
                            : category
            );

            categoryButton.setTextSize(
                    13
            );

            categoryButton.setTypeface(
                    null,
                    Typeface.BOLD
            );

            categoryButton.setTextColor(
                    Color.WHITE
            );

            categoryButton.setPadding(
                    dp(12),
                    0,
                    dp(12),
                    0
            );

            categoryButton.setMinWidth(0);
            categoryButton.setMinimumWidth(0);
            categoryButton.setFocusable(true);
            categoryButton.setFocusableInTouchMode(false);
            categoryButton.setSingleLine(true);

            LinearLayout.LayoutParams categoryLp =
                    new LinearLayout.LayoutParams(
                            WRAP_CONTENT,
                            dp(40)
                    );
            categoryLp.setMargins(
                    0,
                    0,
                    dp(6),
                    0
            );

            categoryBar.addView(
                    categoryButton,
                    categoryLp
            );

            categoryButton.setOnFocusChangeListener(
                    (v, hasFocus) -> {
                        updateCategoryButtonAppearance(
                                categoryButton,
                                category
                        );

                        if (hasFocus) {
                            // Scrolling is posted to run after focus and layout settle. The
                            // isFocused check skips it if focus has already moved on.
                            categoryButton.post(() -> {
                                if (categoryButton.isFocused()) {
                                    scrollCategoryIntoView(categoryButton);
                                }
                            });
                        }
                    }
            );

            categoryButton.setOnClickListener(
                    v -> {
                        selectedCategory =
                                category;

                        // Selection moved, so every button is restyled. child i and
                        // categories.get(i) name the same category because the buttons were added
                        // in list order.
                        for (int i = 0; i < categoryBar.getChildCount(); i++) {
                            View child = categoryBar.getChildAt(i);
                            if (child instanceof Button) {
                                String name = categories.get(i);
                                updateCategoryButtonAppearance((Button) child, name);
                            }
                        }

                        renderChannels();
                    }
            );

            updateCategoryButtonAppearance(
                    categoryButton,
                    category
            );
        }
    }

    /**
     * Focus takes precedence over selection. A focused button is yellow with a 2 dp white outline
     * and dark text, a selected unfocused one is blue with a 1 dp light-blue outline, and the rest
     * are plain dark with white text.
     */
    private void updateCategoryButtonAppearance(
            Button button,
            String category
    ) {
        boolean focused =
                button.hasFocus();

        boolean selected =
                category.equals(
                        selectedCategory
                );

        GradientDrawable background =
                rounded(
                        focused
                                ? 0xFFFFD900
                                : (
                                selected
                                        ? 0xFF346BAC
                                        : 0xFF26364E
                        ),
                        6
                );

        if (focused) {
            background.setStroke(
                    dp(2),
                    Color.WHITE
                );
        } else if (selected) {
            background.setStroke(
                    dp(1),
                    0xFF8AB8FF
                );
        }

        button.setBackground(
                background
        );

        button.setTextColor(
                focused
                        ? 0xFF101D35
                        : Color.WHITE
        );
    }
    /**
     * Rebuilds the channel rows in server order, keeping only those that match the category and
     * search filters. Each row is tagged with its channel id, plays the channel when clicked, and
     * loads its logo asynchronously.
     */
    private void renderChannels() {
        channelList.removeAllViews();

        for (
                int i = 0;
                i < channels.length();
                i++
        ) {
            JSONObject c =
                    channels.optJSONObject(i);

            if (c == null) {
                continue;
            }

            String cat =
                    c.optString(
                            "category",
                            ""
                    ).trim();

            String name =
                    c.optString(
                            "name",
                            ""
                    ).toLowerCase(
                            Locale.ROOT
                    );

            String number =
                    String.valueOf(
                            c.optInt(
                                    "lcn"
                            )
                    );

            // A row is skipped when a category filter is set and differs from the trimmed
            // category, or when the search text is non-empty and occurs in neither the lowercased
            // name nor the lcn digits. Example: search "12" matches lcn 112 and any name
            // containing "12".
            if (
                    (
                            !selectedCategory.equals(
                                    "All Categories"
                            )
                                    && !selectedCategory.equals(
                                    cat
                            )
                    )
                            || (
                            !searchText.isEmpty()
                                    && !name.contains(
                                    searchText
                            )
                                    && !number.contains(
                                    searchText
                            )
                    )
            ) {
                continue;
            }

            LinearLayout row =
                    new LinearLayout(
                            this
                    );

            row.setOrientation(
                    LinearLayout.HORIZONTAL
            );

            row.setGravity(
                    Gravity.CENTER_VERTICAL
            );

            row.setPadding(
                    dp(8),
                    dp(5),
                    dp(8),
                    dp(5)
            );

            row.setFocusable(
                    true
            );

            row.setClickable(
                    true
            );

            // The Integer id tag is what focusPlayingChannel and showChannelList use to find the
            // current channel's row.
            row.setTag(
                    Integer.valueOf(
                            c.optInt(
                                    "id",
                                    -1
                            )
                    )
            );

            row.setBackground(
                    rounded(
                            0xFF26364E,
                            6
                    )
            );

            TextView lcn =
                    makeText(
                            String.valueOf(
                                    c.optInt(
                                            "lcn"
                                    )
                            ),
                            16,
                            0xFFFFD166
                    );

            lcn.setTypeface(
                    null,
                    Typeface.BOLD
            );

            lcn.setGravity(
                    Gravity.CENTER
            );

            row.addView(
                    lcn,
                    new LinearLayout.LayoutParams(
                            dp(48),
                            MATCH_PARENT
                    )
            );

            ImageView logo =
                    new ImageView(
                            this
                    );

            logo.setImageResource(
                    R.drawable.selvolix_logo
            );

            logo.setScaleType(
                    ImageView.ScaleType.FIT_CENTER
            );

            row.addView(
                    logo,
                    new LinearLayout.LayoutParams(
                            dp(54),
                            dp(45)
                    )
            );

            LinearLayout text =
                    new LinearLayout(
                            this
                    );

            text.setOrientation(
                    LinearLayout.VERTICAL
            );

            text.setPadding(
                    dp(10),
                    0,
                    0,
                    0
            );

            TextView title =
                    makeText(
                            c.optString(
                                    "name"
                            ),
                            16,
                            Color.WHITE
                    );

            title.setTypeface(
                    null,
                    Typeface.BOLD
            );

            title.setMaxLines(
                    1
            );

            TextView category =
                    makeText(
                            c.optString(
                                    "category"
                            ),
                            12,
                            0xFFB6C5DC
                    );

            category.setMaxLines(
                    1
            );

            text.addView(
                    title
            );

            text.addView(
                    category
            );

            row.addView(
                    text,
                    new LinearLayout.LayoutParams(
                            0,
                            WRAP_CONTENT,
                            1
                    )
            );

            row.setOnFocusChangeListener(
                    (
                            v,
                            focus
                    ) -> row.setBackground(
                            rounded(
                                    focus
                                            ? 0xFF346BAC
                                            : 0xFF26364E,
                                    6
                            )
                    )
            );

            row.setOnClickListener(
                    v -> play(
                            c
                    )
            );

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            MATCH_PARENT,
                            dp(62)
                    );

            lp.setMargins(
                    0,
                    0,
                    0,
                    dp(6)
            );

            channelList.addView(
                    row,
                    lp
            );

            loadImage(
                    c.optString(
                            "logo_path",
                            ""
                    ),
                    logo
            );
        }
    }

    /**
     * Entry point for channel changes. It is ignored during startup, while an ad is shown or
     * pending, after exit, and for the channel already current. It resets back-off and sends every
     * third change through an ad.
     */
    private void play(
            JSONObject c
    ) {
        if (
                !startupAdFinished
                        || adShowing
                        || adPending
                        || destroyed
                        || exitingApp
                        || c == null
                        || c.optInt(
                        "id",
                        -1
                )
                == currentId
        ) {
            return;
        }

        cancelReconnectTimers();
        reconnectAttempts = 0;

        if (currentId >= 0) {
            channelChanges++;
            // Example: changes 1 and 2 play directly, change 3 shows an ad first, and so on for 6,
            // 9 and later. Selecting the very first channel is not counted.
            if (channelChanges % 3 == 0) {
                // Bumping requestVersion drops any stream reply still pending for the previous
                // channel while the ad is being fetched.
                requestVersion++;
                playWithChannelChangeAd(c);
                return;
            }
        }

        playDirect(c);
    }

    private void playDirect(JSONObject c) {
        playDirect(c, false);
    }

    /**
     * Switches channel without an ad. It cancels retry timers, takes a new requestVersion, sets
     * currentId and the label, shows the loading overlay with the channel's logo, stops the player
     * and fetches the stream URL on the worker. keepReconnectAttempts is true only from
     * reconnectTask, so back-off keeps growing across retries.
     */
    private void playDirect(
            JSONObject c,
            boolean keepReconnectAttempts
    ) {
        if (
                destroyed
                        || exitingApp
                        || c == null
        ) {
            return;
        }

        cancelReconnectTimers();
        if (!keepReconnectAttempts) {
            reconnectAttempts = 0;
        }
        final int version = ++requestVersion;
        currentId = c.optInt(
                "id"
        );

        channelInfo.setText(
                c.optInt("lcn")
                        + "  "
                        + c.optString(
                        "name"
                )
        );

        loadingOverlay.setVisibility(
                View.VISIBLE
        );

        loadingText.setText(
                "Loading…"
        );

        loadingLogo.setImageResource(
                R.drawable.selvolix_logo
        );

        String logoPath =
                c.optString(
                        "logo_path",
                        ""
                );

        // Setting the tag even when loadImage rejects the path makes any older logo download still
        // in flight for this view discard its result.
        loadingLogo.setTag(
                logoPath
        );

        loadImage(
                logoPath,
                loadingLogo
        );

        // Stopping now keeps the old channel from playing under the loading overlay while the new
        // URL is fetched.
        player.stop();

        worker.execute(() -> {
            try {
                JSONObject playback =
                        new JSONObject(
                                request(
                                        "api/playback.php?id="
                                                + c.getInt(
                                                "id"
                                        )
                                )
                        );

                String url =
                        playback.getString("url");

                runOnUiThread(() -> {
                    if (destroyed || version != requestVersion) return;
                    MediaItem item =
                            new MediaItem.Builder()
                                    .setUri(url)
                                    .setMimeType(
                                            "application/x-mpegURL"
                                    )
                                    .build();
                    player.setMediaItem(item);
                    player.prepare();
                    player.play();
                    // Arms the 20 s watchdog as soon as playback starts, rather than waiting for a
                    // buffering state change.
                    watchBuffering();
                });

            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed || version != requestVersion) return;
                    loadingOverlay.setVisibility(
                            View.VISIBLE
                    );

                    loadingText.setText(
                            "Channel offline or unavailable"
                    );
                    // A failed URL fetch is treated as an offline channel and retried with
                    // back-off.
                    scheduleReconnect();
                });
            }
        });
    }

    /**
     * Looks up the current channel in the list and shows its label and logo in the lower third. It
     * returns when nothing is playing, the panel is open or the id is not in the list.
     */
    private void showInfoTemporarily() {
        if (
                destroyed
                        || currentId < 0
                        || lowerThird == null
                        || channelPanelOpen
        ) {
            return;
        }

        JSONObject current = null;

        for (
                int i = 0;
                i < channels.length();
                i++
        ) {
            JSONObject c =
                    channels.optJSONObject(i);

            if (
                    c != null
                            && c.optInt("id") == currentId
            ) {
                current = c;
                break;
            }
        }

        if (current == null) {
            return;
        }

        channelInfo.setText(
                current.optInt("lcn")
                        + "  "
                        + current.optString(
                        "name"
                )
        );

        lowerThirdLogo.setImageResource(
                R.drawable.selvolix_logo
        );

        String logoPath =
                current.optString(
                        "logo_path",
                        ""
                );

        // Setting the tag before loadImage makes an earlier logo download for another channel drop
        // its result, even when the new path is rejected.
        lowerThirdLogo.setTag(
                logoPath
        );

        loadImage(
                logoPath,
                lowerThirdLogo
        );

        showLowerThird();
    }

    /** Shows the lower third as it stands for 3 s, then hideInfo fades it out. */
    private void showLowerThird() {
        // Removing the pending hide and cancelling any running fade, then restoring full alpha,
        // means each call restarts the 3 s from now at full opacity instead of leaving a
        // half-faded box.
        handler.removeCallbacks(
                hideInfo
        );

        lowerThird.animate()
                .withEndAction(null);
        lowerThird.animate()
                .cancel();
        lowerThird.setAlpha(
                1f
        );

        lowerThird.setVisibility(
                View.VISIBLE
        );

        handler.postDelayed(
                hideInfo,
                3000
        );
    }

    /**
     * True from showChannelList until hideChannelList. Key handling, banners, the lower third and
     * the panel's slide-out end action all read it.
     */
    private boolean channelPanelOpen =
            false;

    private int channelPanelSlideWidth;

    private void toggleChannelList() {
        if (channelPanelOpen)
            hideChannelList();
        else showChannelList();
    }

    /**
     * Moves D-pad focus to the row of the current channel, then after layout requests focus again
     * and scrolls that row into view. The posted step does nothing if the panel has closed or the
     * row was replaced by a re-render.
     */
    private void focusPlayingChannel() {
        if (channelList == null || channelList.getChildCount() == 0) {
            return;
        }

        View match = null;

        for (int i = 0; i < channelList.getChildCount(); i++) {
            View candidate = channelList.getChildAt(i);
            Object tag = candidate.getTag();

            if (tag instanceof Integer && ((Integer) tag) == currentId) {
                match = candidate;
                break;
            }
        }

        if (match == null) {
            return;
        }

        match.requestFocus();

        View target = match;
        target.post(() -> {
            if (!channelPanelOpen || target.getParent() != channelList) {
                return;
            }

            target.requestFocus();
            target.requestRectangleOnScreen(
                new Rect(
                    0,
                    0,
                    target.getWidth(),
                    target.getHeight()
                ),
                true
            );
        });
    }

    /**
     * Slides the panel in, cancels and hides the lower third, and starts banner rotation. If the
     * filters hide the current channel, they are reset so its row exists to be focused.
     */
    private void showChannelList() {
        channelPanelOpen = true;
        handler.removeCallbacks(hideInfo);
        if (lowerThird != null) {
            lowerThird.animate()
                    .withEndAction(null);
            lowerThird.animate()
                    .cancel();
            lowerThird.setVisibility(View.GONE);
        }

        channelPanel.animate()
                .withEndAction(null);
        channelPanel.animate()
                .cancel();
        // The start offset is set only when the panel was hidden. A panel still sliding out
        // reverses from where it is.
        if (channelPanel.getVisibility() != View.VISIBLE)
            channelPanel.setTranslationX(-channelPanelSlideWidth);

        channelPanel.setVisibility(View.VISIBLE);
        channelPanel.animate()
                .translationX(0)
                .setDuration(PANEL_ANIMATION_MS)
                .start();
        startBannerRotation();
        boolean currentVisible = false;
        for (int i = 0; i < channelList.getChildCount(); i++) {
            Object tag = channelList.getChildAt(i).getTag();
            if (tag instanceof Integer && ((Integer)tag).intValue() == currentId) {
                currentVisible = true;
                break;
            }
        }
        // Only resets filters when a channel is actually playing; otherwise there is no row to
        // reveal.
        if (!currentVisible && currentId >= 0) {
            selectedCategory = "All Categories";
            searchText = "";
            updateCategories();
            renderChannels();
        }
        focusPlayingChannel();
    }

    /**
     * Slides the panel out, stops banners, briefly shows the current channel's info, and returns
     * focus to the root layout with system bars hidden again.
     */
    private void hideChannelList() {
        channelPanelOpen = false;
        stopBannerRotation();
        channelPanel.animate()
                .withEndAction(null);
        channelPanel.animate()
                .cancel();
        channelPanel.animate()
                .translationX(
                        -channelPanelSlideWidth
                )
                .setDuration(
                        PANEL_ANIMATION_MS
                )
                .withEndAction(() -> {
                    // The panel may be reopened during the 250 ms slide; the end action then
                    // leaves it visible. The offset is reset so the next show starts from a known
                    // hidden state.
                    if (!channelPanelOpen) {
                        channelPanel.setVisibility(
                                View.GONE
                        );
                        channelPanel.setTranslationX(
                                0
                        );
                    }
                })
                .start();
        showInfoTemporarily();

        rootLayout.requestFocus();
        hideSystemBars();
    }

    private void startBannerRotation() {
        // Starts only while the panel is open and the banner is not already visible, so reopening
        // the panel does not start a second rotation. The new generation makes older pending loads
        // do nothing.
        if (destroyed || exitingApp || !channelPanelOpen || bannerContainer == null) return;
        if (bannerContainer.getVisibility() == View.VISIBLE) return;
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();
        bannerGeneration++;
        loadNextBanner(bannerGeneration);
    }

    /**
     * At most one next-banner step is pending. A new schedule replaces the old one; for example a
     * video's end replaces its 3-minute cap.
     */
    private void scheduleNextBanner(long generation, long delayMs) {
        if (bannerNext != null) handler.removeCallbacks(bannerNext);
        bannerNext = () -> loadNextBanner(generation);
        handler.postDelayed(bannerNext, delayMs);
    }

    /**
     * Fetches the banner list and the next banner in rotation, with its bitmap for images, on the
     * worker, then decides the next step on the UI thread. The generation and open-panel checks
     * run on both sides because the panel may close during the fetch.
     */
    private void loadNextBanner(long generation) {
        if (destroyed || exitingApp || !channelPanelOpen || generation != bannerGeneration) return;

        worker.execute(() -> {
            JSONArray ads = fetchAds("banner");
            JSONObject ad = nextAd(ads, "banner");
            Bitmap bitmap = ad != null && "image".equals(ad.optString("media_type"))
                ? getAdBitmap(ad.optString("url", "")) : null;

            runOnUiThread(() -> {
                if (destroyed || exitingApp || !channelPanelOpen || generation != bannerGeneration) return;

                // No ad, or a URL outside ad-media: the banner is cleared and the next try comes
                // in 15 s.
                if (ad == null || !validAdUrl(ad.optString("url", ""))) {
                    bannerContainer.removeAllViews();
                    releaseBannerPlayer();
                    scheduleNextBanner(generation, 15000);
                    return;
                }

                if ("image".equals(ad.optString("media_type"))) {
                    // If the image failed to load, the previous banner stays and the next try
                    // comes in 3 s.
                    if (bitmap != null) {
                        releaseBannerPlayer();
                        ImageView image = new ImageView(this);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        image.setImageBitmap(bitmap);
                        image.setBackgroundColor(Color.TRANSPARENT);

                        bannerContainer.removeAllViews();
                        bannerContainer.addView(
                            image,
                            new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                        );
                    }

                    // Display time is duration_seconds clamped to 2..60, default 5. Example: 90
                    // becomes 60 and 1 becomes 2.
                    int seconds = Math.max(2, Math.min(60, ad.optInt("duration_seconds", 5)));
                    scheduleNextBanner(
                        generation,
                        bitmap != null ? seconds * 1000L : 3000
                    );
                } else if ("video".equals(ad.optString("media_type"))) {
                    showBannerVideo(ad.optString("url", ""), generation);
                } else {
                    scheduleNextBanner(generation, 3000);
                }
            });
        });
    }

    /**
     * Adds an invisible player view on top of the current banner and shows it only at the first
     * rendered frame, so the change has no blank gap. End moves on after 0.1 s, an error after 1
     * s, and a 3-minute cap covers a video that never ends. Each callback checks both the
     * generation and that its player is still current.
     */
    private void showBannerVideo(String url, long generation) {
        releaseBannerPlayer();
        try {
            PlayerView bannerView = new PlayerView(this);
            bannerView.setUseController(false);
            bannerView.setShutterBackgroundColor(Color.TRANSPARENT);
            bannerView.setAlpha(0f);
            bannerView.setFocusable(false);
            bannerContainer.addView(bannerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            ExoPlayer localBannerPlayer = new ExoPlayer.Builder(this).build();
            bannerPlayer = localBannerPlayer;
            bannerView.setPlayer(localBannerPlayer);

            localBannerPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    if (generation != bannerGeneration || localBannerPlayer != bannerPlayer) return;

                    // removeAllViews also detaches bannerView, so it is added back on its own,
                    // leaving only the video.
                    bannerContainer.removeAllViews();
                    bannerContainer.addView(
                        bannerView,
                        new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    );
                    bannerView.setAlpha(1f);
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (generation != bannerGeneration || localBannerPlayer != bannerPlayer) return;
                    if (state == Player.STATE_ENDED) {
                        releaseBannerPlayer();
                        scheduleNextBanner(generation, 100);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (generation != bannerGeneration || localBannerPlayer != bannerPlayer) return;
                    releaseBannerPlayer();
                    scheduleNextBanner(generation, 1000);
                }
            });

            localBannerPlayer.setMediaItem(MediaItem.fromUri(url));
            localBannerPlayer.prepare();
            localBannerPlayer.play();
            scheduleNextBanner(generation, 3 * 60 * 1000L);
        } catch (Exception ignored) {
            releaseBannerPlayer();
            scheduleNextBanner(generation, 2000);
        }
    }

    /**
     * Nulling the field makes listeners of the released player fail their localBannerPlayer ==
     * bannerPlayer check.
     */
    private void releaseBannerPlayer() {
        if (bannerPlayer != null) {
            bannerPlayer.release();
            bannerPlayer = null;
        }
    }

    private void stopBannerRotation() {
        // The bump makes in-flight fetches and any callbacks from the current rotation do nothing.
        bannerGeneration++;
        if (bannerNext != null) handler.removeCallbacks(bannerNext);
        bannerNext = null;
        releaseBannerPlayer();
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 1.4 s after the last digit. It parses the typed number, clears the hint and plays the
     * first channel in list order whose lcn matches. Example: 0, 0, 7 gives "007", which parses to
     * 7 and selects lcn 7. play() may still ignore the choice, for instance if it is already
     * current.
     */
    private final Runnable selectDigits =
            new Runnable() {
                @Override
                public void run() {
                    if (digits.isEmpty()) {
                        return;
                    }

                    int target;
                    try {
                        target = Integer.parseInt(digits);
                    } catch (Exception e) {
                        digits = "";
                        digitHint.setText("");
                        digitHint.setVisibility(View.GONE);
                        return;
                    }

                    digits = "";
                    digitHint.setText("");
                    digitHint.setVisibility(View.GONE);

                    for (
                            int i = 0;
                            i < channels.length();
                            i++
                    ) {
                        JSONObject c =
                                channels.optJSONObject(i);

                        if (
                                c != null
                                        && c.optInt(
                                        "lcn"
                                ) == target
                        ) {
                            play(c);
                            return;
                        }
                    }

                    channelInfo.setText(
                            "Channel number not found"
                    );
                    // The lower third may be hidden by now; it shows the message for 3 s.
                    showLowerThird();
                }
            };
    private TextView makeText(
            String text,
            int size,
            int colour
    ) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(colour);
        return t;
    }

    private GradientDrawable rounded(
            int colour,
            int radiusDp
    ) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: density 1.5 gives dp(12) = 12 * 1.5 +
     * 0.5 = 18.5, truncated to 18.
     */
    private int dp(float value) {
        return (int)(value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fades the lower third out over 650 ms, then hides it. showLowerThird restores alpha when it
     * is shown again.
     */
    private final Runnable hideInfo =
            new Runnable() {
                @Override
                public void run() {
                    if (
                            destroyed ||
                                    lowerThird == null
                    ) {
                        return;
                    }

                    lowerThird.animate()
                            .alpha(0f)
                            .setDuration(650)
                            .withEndAction(
                                    () -> {
                                        if (
                                                !destroyed
                                        ) {
                                            lowerThird.setVisibility(
                                                    View.GONE
                                            );
                                        }
                                    }
                            )
                            .start();
                }
            };

    /**
     * Bumped by startBannerRotation and stopBannerRotation. Banner loads and video callbacks
     * compare the value they captured with it.
     */
    private long bannerGeneration;

    /**
     * The single pending next-banner step, replaced by scheduleNextBanner and removed by
     * stopBannerRotation.
     */
    private Runnable bannerNext;

    /**
     * Arms a single 20 s watchdog for the current channel. If the player is still BUFFERING or
     * IDLE when it fires, a reconnect is scheduled. It refuses during startup and when no channel
     * is set. The captured generation and channel make it do nothing after a channel change or
     * cancelReconnectTimers.
     */
    private void watchBuffering() {
        if (
                destroyed ||
                        exitingApp ||
                        !startupAdFinished ||
                        currentId < 0
        ) {
            return;
        }

        if (bufferingWatchdog != null) {
            handler.removeCallbacks(
                    bufferingWatchdog
            );
        }

        final long requestGeneration =
                reconnectGeneration;

        final int requestChannel =
                currentId;

        bufferingWatchdog =
                () -> {
                    bufferingWatchdog = null;

                    if (
                            destroyed ||
                                    exitingApp ||
                                    requestGeneration
                                            != reconnectGeneration ||
                                    requestChannel
                                            != currentId
                    ) {
                        return;
                    }

                    if (
                            player != null &&
                                    (
                                            player.getPlaybackState()
                                                    == Player.STATE_BUFFERING ||
                                                    player.getPlaybackState()
                                                            == Player.STATE_IDLE
                                    )
                    ) {
                        scheduleReconnect();
                    }
                };

        handler.postDelayed(
                bufferingWatchdog,
                BUFFERING_TIMEOUT_MS
        );
    }

    private void cancelReconnectTimers() {
        // Besides removing both pending timers, bumping the generation turns any copy of them no
        // longer held in these fields into a no-op.
        reconnectGeneration++;

        if (reconnectTask != null) {
            handler.removeCallbacks(
                    reconnectTask
            );
        }

        if (bufferingWatchdog != null) {
            handler.removeCallbacks(
                    bufferingWatchdog
            );
        }

        reconnectTask = null;
        bufferingWatchdog = null;
    }
    /**
     * Queues one retry of the current channel after the back-off delay, replacing the watchdog. It
     * refuses while a retry is already pending, so repeated errors do not stack. Example: the
     * third retry in a row waits RETRY_DELAYS_MS[2] = 10 s. The count resets only on READY or a
     * user channel change.
     */
    private void scheduleReconnect() {
        if (
                destroyed ||
                        exitingApp ||
                        !startupAdFinished ||
                        currentId < 0 ||
                        player == null ||
                        reconnectTask != null
        ) {
            return;
        }

        if (bufferingWatchdog != null) {
            handler.removeCallbacks(
                    bufferingWatchdog
            );
        }

        bufferingWatchdog = null;

        final long delay =
                RETRY_DELAYS_MS[
                        Math.min(
                                reconnectAttempts,
                                RETRY_DELAYS_MS.length - 1
                        )
                ];

        reconnectAttempts++;

        final long requestGeneration =
                reconnectGeneration;

        final int requestChannel =
                currentId;

        loadingOverlay.setVisibility(
                View.VISIBLE
        );

        loadingText.setText(
                "Channel offline. Reconnecting…"
        );

        reconnectTask =
                () -> {
                    // The field is cleared first so the retry can schedule another one from inside
                    // itself.
                    reconnectTask = null;

                    if (
                            destroyed ||
                                    exitingApp ||
                                    requestGeneration
                                            != reconnectGeneration ||
                                    requestChannel
                                            != currentId
                    ) {
                        return;
                    }

                    // The channel is looked up again by id in the current list, since a refresh
                    // may have replaced the object. If it is gone, another retry is scheduled with
                    // a longer delay.
                    JSONObject channel = null;

                    for (
                            int i = 0;
                            i < channels.length();
                            i++
                    ) {
                        JSONObject candidate =
                                channels.optJSONObject(
                                        i
                                );

                        if (
                                candidate != null &&
                                        candidate.optInt(
                                                "id",
                                                -1
                                        ) == requestChannel
                        ) {
                            channel = candidate;
                            break;
                        }
                    }

                    if (channel != null) {
                        // true keeps reconnectAttempts, so back-off keeps growing across
                        // consecutive failures.
                        playDirect(
                                channel,
                                true
                        );
                    } else {
                        scheduleReconnect();
                    }
                };

        handler.postDelayed(
                reconnectTask,
                delay
        );
    }
    /**
     * Steps to the next or previous channel by lcn, wrapping at both ends. Channels without lcn
     * sort last, and channels with equal lcn keep list order because the sort is stable. If the
     * current channel is not found, up goes to the first channel and down to the last.
     */
    private void switchChannel(
            int direction
    ) {
        ArrayList<JSONObject>
                ordered =
                new ArrayList<>();

        for (
                int i = 0;
                i < channels.length();
                i++
        ) {
            JSONObject c =
                    channels.optJSONObject(i);

            if (c != null) {
                ordered.add(c);
            }
        }

        if (ordered.isEmpty()) {
            return;
        }

        Collections.sort(
                ordered,
                (a, b) -> Integer.compare(
                        a.optInt(
                                "lcn",
                                Integer.MAX_VALUE
                        ),
                        b.optInt(
                                "lcn",
                                Integer.MAX_VALUE
                        )
                )
        );

        int current = -1;
        for (
                int i = 0;
                i < ordered.size();
                i++
        ) {
            if (
                    ordered.get(i)
                            .optInt(
                                    "id",
                                    -1
                            )
                            == currentId
            ) {
                current = i;
                break;
            }
        }

        int target;
        if (current < 0) {
            target = direction > 0
                    ? 0
                    : ordered.size()
                        - 1;
        } else {
            // Adding size before the modulo keeps the index non-negative. Example: 5 channels,
            // current index 0, direction -1 gives (0 - 1 + 5) % 5 = 4.
            target =
                    (
                            current
                                    + direction
                                    + ordered.size()
                    )
                            % ordered.size();
        }

        // A half-typed number is dropped so it cannot fire after the switch.
        handler.removeCallbacks(
                selectDigits
        );
        digits = "";

        digitHint.setText("");
        digitHint.setVisibility(
                View.GONE
        );

        play(
                ordered.get(target)
        );

        if (!channelPanelOpen) {
            showInfoTemporarily();
        }
    }

    /**
     * Scrolls the category bar just enough to show the button with a 12 dp gap. Example at density
     * 2: visible width 600, scroll 0, gap 24, button spanning 550 to 700. The right edge is past
     * 576, so the target is 700 - 600 + 24 = 124, clamped to 0..barWidth - 600.
     */
    private void scrollCategoryIntoView(View button) {
        if (categoryScroll == null || button == null || button.getWidth() == 0) return;

        int visibleWidth = categoryScroll.getWidth()
            - categoryScroll.getPaddingLeft()
            - categoryScroll.getPaddingRight();
        if (visibleWidth <= 0) return;

        int currentScroll = categoryScroll.getScrollX();
        int buttonLeft = button.getLeft();
        int buttonRight = button.getRight();
        int edgeGap = dp(12);
        int target = currentScroll;

        if (buttonLeft < currentScroll + edgeGap) {
            target = buttonLeft - edgeGap;
        } else if (buttonRight > currentScroll + visibleWidth - edgeGap) {
            target = buttonRight - visibleWidth + edgeGap;
        }

        target = Math.max(
            0,
            Math.min(target, Math.max(0, categoryBar.getWidth() - visibleWidth))
        );
        if (target != currentScroll) {
            categoryScroll.smoothScrollTo(target, 0);
        }
    }

    /**
     * Returns true even at either end of the bar, which consumes the key so focus cannot leave the
     * bar sideways. It returns false only when focus is not on a category button.
     */
    private boolean moveCategoryFocus(int step) {
        View currentFocus = getCurrentFocus();
        if (currentFocus == null || currentFocus.getParent() != categoryBar) {
            return false;
        }

        int index = categoryBar.indexOfChild(currentFocus);
        int targetIndex = index + step;
        if (targetIndex >= 0 && targetIndex < categoryBar.getChildCount()) {
            View target = categoryBar.getChildAt(targetIndex);
            target.requestFocus();
            target.post(() -> scrollCategoryIntoView(target));
        }
        return true;
    }

    /**
     * Focuses the button whose label matches the selection, where "All Categories" is labelled
     * "All", falling back to the first button. The cast holds because updateCategories only adds
     * Buttons.
     */
    private boolean focusSelectedCategory() {
        if (categoryBar.getChildCount() == 0) return false;

        String selected = selectedCategory.equals("All Categories")
            ? "All"
            : selectedCategory;

        for (int i = 0; i < categoryBar.getChildCount(); i++) {
            Button button = (Button)categoryBar.getChildAt(i);
            if (selected.contentEquals(button.getText())) {
                return button.requestFocus();
            }
        }

        return categoryBar.getChildAt(0).requestFocus();
    }

    /**
     * All remote input passes through here. While the exit popup is open every key is consumed and
     * handled by the popup rules. During startup, ads, pending ads or exit, every key is
     * swallowed. Otherwise key-downs are matched in the order below, and earlier checks win; for
     * example LEFT inside the category bar moves focus before the generic LEFT closes the panel.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (exitDialogShowing) {
            int keyCode = event.getKeyCode();

            // Key-ups only record releases. BACK or ESCAPE up arms the popup, and RIGHT up after
            // choosing Yes arms confirmation.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (
                        keyCode == KeyEvent.KEYCODE_BACK
                                || keyCode == KeyEvent.KEYCODE_ESCAPE
                ) {
                    exitPopupKeyReleased = true;
                }

                if (
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                && exitYesExplicitlySelected
                ) {
                    exitYesSelectionReleased = true;
                }

                return true;
            }

            if (
                    event.getAction() != KeyEvent.ACTION_DOWN
                            || event.getRepeatCount() != 0
            ) {
                return true;
            }

            if (!exitPopupKeyReleased) {
                // Ignore the BACK/ESCAPE keypress that opened the popup.
                return true;
            }

            // Once armed, BACK or ESCAPE closes the popup and stays in the app.
            if (
                    keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_ESCAPE
            ) {
                dismissExitConfirmation();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                exitYesExplicitlySelected = false;
                exitYesSelectionReleased = false;
                if (exitNoButton != null) {
                    exitNoButton.requestFocus();
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                exitYesExplicitlySelected = true;
                exitYesSelectionReleased = false;
                if (exitYesButton != null) {
                    exitYesButton.requestFocus();
                }
                return true;
            }

            if (
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                // Enter exits only when Yes was chosen with a RIGHT press that was also released.
                // Enter with No chosen dismisses, and Enter between RIGHT down and RIGHT up does
                // nothing. Example: BACK down and up opens and arms, RIGHT down and up selects
                // Yes, then ENTER exits.
                if (
                        exitYesExplicitlySelected
                                && exitYesSelectionReleased
                ) {
                    confirmExitFromPopup();
                } else if (!exitYesExplicitlySelected) {
                    dismissExitConfirmation();
                }
                return true;
            }

            return true;
        }

        // Swallowing keys here stops the remote from changing channels, opening the panel or
        // exiting before the startup ad is done or while any ad is up.
        if (
                exitingApp
                        || !startupAdFinished
                        || adShowing
                        || adPending
        ) {
            return true;
        }

        int key = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (
                    (
                            key == KeyEvent.KEYCODE_CHANNEL_UP
                            || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                            || key == KeyEvent.KEYCODE_PAGE_UP
                            || key == KeyEvent.KEYCODE_PAGE_DOWN
                    )
            ) {
                // Only the first key-down counts, so holding the key changes one channel instead
                // of racing through the list.
                if (event.getRepeatCount() == 0) {
                    switchChannel(
                        key == KeyEvent.KEYCODE_CHANNEL_UP
                            || key == KeyEvent.KEYCODE_PAGE_UP
                            ? 1
                            : -1
                    );
                }
                return true;
            }

            if (
                    key == KeyEvent.KEYCODE_ENTER
                            || key == KeyEvent.KEYCODE_DPAD_CENTER
                            || key == KeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                if (event.getRepeatCount() == 0) {
                    // Enter opens the panel. With the panel open it clicks the focused row, which
                    // plays it, or the focused category, which filters; with focus anywhere else
                    // it closes the panel.
                    if (!channelPanelOpen) {
                        showChannelList();
                    } else {
                        View focused =
                                getCurrentFocus();
                        if (
                                focused != null
                                        && (
                                                focused.getParent()
                                                        == channelList ||
                                                        focused.getParent()
                                                                == categoryBar
                                        )
                        ) {
                            focused.performClick();
                        } else {
                            hideChannelList();
                        }
                    }
                }
                return true;
            }

            if (
                    !channelPanelOpen &&
                            (
                                    key == KeyEvent.KEYCODE_DPAD_UP ||
                                            key == KeyEvent.KEYCODE_DPAD_DOWN
                            )
            ) {
                if (event.getRepeatCount() == 0) {
                    switchChannel(
                            key
                                    == KeyEvent.KEYCODE_DPAD_UP
                                    ? 1
                                    : -1
                    );
                }
                return true;
            }

            if (channelPanelOpen) {
                View focused = getCurrentFocus();

                if (focused != null && focused.getParent() == categoryBar) {
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT on the first category closes the panel; on any other category it
                        // moves one button left.
                        if (categoryBar.indexOfChild(focused) == 0) {
                            if (event.getRepeatCount() == 0) hideChannelList();
                            return true;
                        }
                        return moveCategoryFocus(-1);
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return moveCategoryFocus(1);
                    }
                    // DOWN from the category bar always jumps to the first channel row.
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (channelList.getChildCount() > 0) {
                            channelList.getChildAt(0).requestFocus();
                        }
                        return true;
                    }
                }

                // UP on the first row goes back to the selected category instead of wherever
                // default focus search would land.
                if (key == KeyEvent.KEYCODE_DPAD_UP && focused != null
                    && focused.getParent() == channelList
                    && channelList.indexOfChild(focused) == 0) {
                    return focusSelectedCategory();
                }
            }

            // Any other LEFT with the panel open, such as on a channel row, closes the panel.
            if (
                    channelPanelOpen &&
                            key == KeyEvent.KEYCODE_DPAD_LEFT
            ) {
                if (event.getRepeatCount() == 0) {
                    hideChannelList();
                }
                return true;
            }

            // RIGHT on a channel row plays it, like a click.
            if (
                    key == KeyEvent.KEYCODE_DPAD_RIGHT &&
                            channelPanelOpen
            ) {
                View focused =
                        getCurrentFocus();

                if (
                        focused != null
                                && focused.getParent()
                                == channelList
                ) {
                    focused.performClick();
                    return true;
                }
            }

            if (
                    key >= KeyEvent.KEYCODE_0 &&
                            key <= KeyEvent.KEYCODE_9
            ) {
                // A sixth digit starts a new number. Example: after "12345", pressing 6 gives "6".
                // Each digit restarts the 1.4 s timer.
                if (
                        digits.length() >= 5
                ) {
                    digits = "";
                }

                digits +=
                        key
                                - KeyEvent.KEYCODE_0;

                digitHint.setVisibility(
                        View.VISIBLE
                );

                digitHint.setText(
                        "CHANNEL "
                                + digits
                );

                handler.removeCallbacks(
                        selectDigits
                );

                handler.postDelayed(
                        selectDigits,
                        1400
                );

                return true;
            }

            // BACK closes the panel when it is open, otherwise it opens the exit popup.
            if (
                    key == KeyEvent.KEYCODE_BACK ||
                            key == KeyEvent.KEYCODE_ESCAPE
            ) {
                if (event.getRepeatCount() == 0) {
                    if (channelPanelOpen) {
                        hideChannelList();
                    } else {
                        showExitConfirmation();
                    }
                }
                return true;
            }

            if (
                    key == KeyEvent.KEYCODE_DPAD_LEFT &&
                            !channelPanelOpen
            ) {
                showChannelList();
                return true;
            }
        }

        // BACK and ESCAPE are consumed on every action, so the system back behaviour never
        // finishes the activity from a key.
        if (
                key == KeyEvent.KEYCODE_BACK
                        || key == KeyEvent.KEYCODE_ESCAPE
        ) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Applies the same back rules to back events that reach onBackPressed: release the popup's
     * opening key, close the panel, or open the exit popup once startup is done and no ad is
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (exitDialogShowing) {
            exitPopupKeyReleased = true;
        } else if (channelPanelOpen) {
            hideChannelList();
        } else if (
                !startupAdFinished
                        || adShowing
                        || exitingApp
        ) {
            return;
        } else {
            showExitConfirmation();
        }
    }

    @Override
    public void onWindowFocusChanged(
        boolean hasFocus
    ) {
        super.onWindowFocusChanged(
            hasFocus
        );

        // The system bars can reappear while focus is away; hiding them again keeps the video full
        // screen.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    /**
     * Builds the popup overlay and focuses No by default. The flags are reset so the key that
     * opened the popup must be released before anything acts.
     */
    private void showExitConfirmation() {
        if (
                destroyed
                        || exitingApp
                        || exitDialogShowing
                        || rootLayout == null
        ) {
            return;
        }

        exitDialogShowing = true;
        exitPopupOpenedAt = SystemClock.uptimeMillis();
        exitPopupKeyReleased = false;
        exitYesExplicitlySelected = false;
        exitYesSelectionReleased = false;

        FrameLayout overlay =
                new FrameLayout(
                        this
                );

        exitPopup = overlay;
        overlay.setBackgroundColor(
                0xDD050E22
        );

        overlay.setClickable(
                true
        );

        overlay.setFocusable(
                true
        );

        LinearLayout panel =
                new LinearLayout(
                        this
                );

        panel.setOrientation(
                LinearLayout.VERTICAL
        );

        panel.setGravity(
                Gravity.CENTER
        );

        panel.setPadding(
                dp(36),
                dp(26),
                dp(36),
                dp(26)
        );

        panel.setBackground(
                rounded(
                        0xFF152842,
                        18
                )
        );

        TextView title =
                makeText(
                        "EXIT STREAMBOX?",
                        26,
                        0xFFFFD230
                );

        title.setTypeface(
                null,
                Typeface.BOLD
        );

        title.setGravity(
                Gravity.CENTER
        );

        panel.addView(
                title
        );

        TextView message =
                makeText(
                        "Do you want to close STREAMBOX?",
                        18,
                        Color.WHITE
                );

        message.setGravity(
                Gravity.CENTER
        );

        LinearLayout.LayoutParams messageLp =
                new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                );

        messageLp.topMargin =
                dp(12);

        messageLp.bottomMargin =
                dp(24);

        panel.addView(
                message,
                messageLp
        );

        LinearLayout buttons =
                new LinearLayout(
                        this
                );

        buttons.setOrientation(
                LinearLayout.HORIZONTAL
        );

        buttons.setGravity(
                Gravity.CENTER
        );

        exitNoButton =
                new Button(
                        this
                );

        exitNoButton.setText(
                "NO - STAY"
        );

        exitNoButton.setAllCaps(
                false
        );

        exitYesButton =
                new Button(
                        this
                );

        exitYesButton.setText(
                "YES - EXIT"
        );

        exitYesButton.setAllCaps(
                false
        );

        for (
                Button b :
                new Button[]{
                        exitNoButton,
                        exitYesButton
                }
        ) {
            b.setTextSize(
                    17
            );

            b.setTypeface(
                    null,
                    Typeface.BOLD
            );

            b.setTextColor(
                    Color.WHITE
            );

            b.setFocusable(
                    true
            );

            b.setOnFocusChangeListener(
                    (
                            view,
                            focus
                    ) -> {
                        b.setBackground(
                                rounded(
                                        focus
                                                ? 0xFF346BAC
                                                : 0xFF253A55,
                                        10
                                )
                        );

                        b.setTextColor(
                                focus
                                        ? 0xFFFFD230
                                        : Color.WHITE
                        );
                    }
            );

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            dp(160),
                            dp(58)
                    );

            lp.setMargins(
                    dp(8),
                    0,
                    dp(8),
                    0
            );

            buttons.addView(
                    b,
                    lp
            );
        }

        // Touch bypasses the key-release rules: No dismisses, and Yes goes straight to the goodbye
        // screen.
        exitNoButton.setOnClickListener(
                view -> dismissExitConfirmation()
        );

        exitYesButton.setOnClickListener(
                view -> {
                    if (
                            !exitDialogShowing
                                    || exitingApp
                                    || destroyed
                    ) {
                        return;
                    }

                    dismissExitConfirmation();
                    showGoodbyeAndExit();
                }
        );

        panel.addView(
                buttons
        );

        FrameLayout.LayoutParams panelLp =
                new FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                        Gravity.CENTER
                );

        overlay.addView(
                panel,
                panelLp
        );

        rootLayout.addView(
                overlay,
                new FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        MATCH_PARENT
                )
        );

        overlay.bringToFront();

        exitNoButton.requestFocus();
    }

    /**
     * Clears the popup flags, removes the overlay and drops the button references, which
     * dispatchKeyEvent null-checks. It then gives focus back to the root layout so D-pad handling
     * resumes there.
     */
    private void dismissExitConfirmation() {
        exitDialogShowing =
                false;

        exitYesExplicitlySelected =
                false;

        exitYesSelectionReleased =
                false;

        exitPopupKeyReleased =
                false;

        if (
                exitPopup != null
                        && rootLayout != null
        ) {
            rootLayout.removeView(
                    exitPopup
            );
        }

        exitPopup =
                null;

        exitYesButton =
                null;

        exitNoButton =
                null;

        if (
                !destroyed
                        && !exitingApp
        ) {
            rootLayout.setFocusableInTouchMode(
                    true
            );

            rootLayout.requestFocus();

            hideSystemBars();
        }
    }

    /**
     * Rechecks all four popup conditions, so exit only follows a released opening key and a
     * released RIGHT onto Yes.
     */
    private void confirmExitFromPopup() {
        if (
                !exitDialogShowing
                        || !exitYesExplicitlySelected
                        || !exitYesSelectionReleased
                        || !exitPopupKeyReleased
        ) {
            return;
        }

        dismissExitConfirmation();

        showGoodbyeAndExit();
    }
    /**
     * Marks the app as exiting, drops pending playback, retries and banners, stops the player and
     * plays a short goodbye. The overlay fades in over 280 ms while the text grows from 75 % over
     * 650 ms; after 1.45 s it fades out over 350 ms and finishAndRemoveTask runs, about 1.8 s in
     * all.
     */
    private void showGoodbyeAndExit() {
        if (
                destroyed
                        || exitingApp
                        || rootLayout == null
        ) {
            return;
        }

        exitingApp = true;

        cancelReconnectTimers();
        // Bumping requestVersion makes a stream reply still in flight do nothing.
        requestVersion++;

        stopBannerRotation();

        // Clears every pending callback on handler, including hideInfo, selectDigits and ad
        // timeouts. The goodbye step is posted afterwards, so it is not removed.
        handler.removeCallbacksAndMessages(
                null
        );

        FrameLayout byeOverlay =
                new FrameLayout(
                        this
                );

        byeOverlay.setBackgroundColor(
                Color.rgb(
                        5,
                        14,
                        34
                )
        );

        byeOverlay.setClickable(
                true
        );

        byeOverlay.setFocusable(
                true
        );

        byeOverlay.setAlpha(
                0f
        );

        LinearLayout byeBox =
                new LinearLayout(
                        this
                );

        byeBox.setOrientation(
                LinearLayout.VERTICAL
        );

        byeBox.setGravity(
                Gravity.CENTER
        );

        TextView byeText =
                new TextView(
                        this
                );

        byeText.setText(
                "BYE BYE"
        );

        byeText.setTextColor(
                Color.WHITE
        );

        byeText.setTextSize(
                52
        );

        byeText.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        byeText.setGravity(
                Gravity.CENTER
        );

        byeText.setLetterSpacing(
                0.12f
        );

        byeBox.addView(
                byeText
        );

        TextView brandText =
                new TextView(
                        this
                );

        brandText.setText(
                "STREAMBOX"
        );

        brandText.setTextColor(
                Color.rgb(
                        255,
                        210,
                        48
                )
        );

        brandText.setTextSize(
                22
        );

        brandText.setGravity(
                Gravity.CENTER
        );

        LinearLayout.LayoutParams brandLp =
                new LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                );

        brandLp.topMargin =
                dp(14);

        byeBox.addView(
                brandText,
                brandLp
        );

        FrameLayout.LayoutParams boxLp =
                new FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                        Gravity.CENTER
                );

        byeOverlay.addView(
                byeBox,
                boxLp
        );

        rootLayout.addView(
                byeOverlay,
                new FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        MATCH_PARENT
                )
        );

        byeOverlay.bringToFront();
        byeOverlay.requestFocus();

        byeBox.setScaleX(
                0.75f
        );

        byeBox.setScaleY(
                0.75f
        );

        byeBox.setAlpha(
                0f
        );

        byeOverlay.animate()
                .alpha(
                        1f
                )
                .setDuration(
                        280
                )
                .start();

        byeBox.animate()
                .alpha(
                        1f
                )
                .scaleX(
                        1f
                )
                .scaleY(
                        1f
                )
                .setDuration(
                        650
                )
                .start();

        if (player != null) {
            player.pause();
            player.stop();
        }

        handler.postDelayed(
                () -> {
                    if (
                            destroyed ||
                                    isFinishing()
                    ) {
                        return;
                    }

                    byeOverlay.animate()
                            .alpha(
                                    0f
                            )
                            .setDuration(
                                    350
                            )
                            .withEndAction(
                                    () -> {
                                        if (
                                                destroyed ||
                                                        isFinishing()
                                        ) {
                                            return;
                                        }

                                        finishAndRemoveTask();
                                    }
                            )
                            .start();
                },
                1450
        );
    }

    /**
     * Immersive sticky mode hides status and navigation bars; a swipe shows them briefly and they
     * hide again on their own.
     */
    private void hideSystemBars() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
    }

    /**
     * Pauses the channel, ad and banner players, whichever exist, when the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (player != null) {
            player.pause();
        }
        if (adPlayer != null) {
            adPlayer.pause();
        }
        if (bannerPlayer != null) {
            bannerPlayer.pause();
        }
    }

    /**
     * The channel resumes only once one is chosen, startup is done and the app is not exiting. The
     * ad player resumes only while its ad shows, and the banner player only while the panel is
     * open.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (
                player != null
                        && !exitingApp
                        && currentId >= 0
                        && startupAdFinished
        ) {
            player.play();
        }
        if (adPlayer != null && adShowing) adPlayer.play();
        if (bannerPlayer != null && channelPanelOpen) bannerPlayer.play();

        hideSystemBars();
    }

    @Override
    protected void onDestroy() {
        // The back callback is unregistered before teardown, so no back event reaches a destroyed
        // activity.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        tvBackCallback != null
        ) {
            getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback(
                            tvBackCallback
                    );

            tvBackCallback = null;
        }
        // Set before the rest of teardown, so callbacks still posted from workers return without
        // touching released players or views.
        destroyed = true;

        cancelReconnectTimers();
        requestVersion++;
        handler.removeCallbacksAndMessages(
                null
        );

        if (player != null) {
            player.release();
        }
        if (adPlayer != null) {
            adPlayer.release();
        }
        stopBannerRotation();

        // shutdownNow stops queued tasks and interrupts running ones; any result they still post
        // checks destroyed first.
        worker.shutdownNow();

        super.onDestroy();
    }
}
