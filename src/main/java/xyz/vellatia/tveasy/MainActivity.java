/*
 * Runs a full-screen live TV player. At start it asks ApiClient for access, update and
 * channel-group data, then plays one channel at a time through a single ExoPlayer, trying the
 * channel's sources with the remembered source first. Each source attempt bumps
 * playbackGeneration, and every delayed callback, background resolve and analytics event compares
 * against it, so results from an abandoned attempt are dropped. A 3-second watchdog and the frame
 * callbacks detect long buffering, frozen playback, missing video, stutter and low frame rate,
 * report status to the server, then retry the source, move to the next source or channel, or
 * rebuild the player. Panels, onboarding, the sign-in dialog, aspect modes and remote keys all run
 * on the main thread, while network work runs on single-thread executors and posts back through
 * runOnUiThread.
 */
package xyz.vellatia.tveasy;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Name of the SharedPreferences file that holds the session token, the device fallback id, the
     * last channel, the per-channel source memory, the onboarding flags and the display settings.
     */
    private static final String PREFS = "tveasy";
    private static final String PREF_TOKEN = "session_token";
    private static final String PREF_FALLBACK_DEVICE = "fallback_device_id";
    private static final String PREF_LAST_CHANNEL_ID = "last_channel_id";
    /**
     * Per-channel prefixes: the channel id is appended. The KEY form stores a SourceIdentity
     * string and the ID form stores a server source id (long). rememberedSourceIndex prefers the
     * KEY form and moves a matched ID-form entry over to it.
     */
    private static final String PREF_LAST_SOURCE_KEY_PREFIX = "last_source_key_";
    private static final String PREF_LAST_SOURCE_PREFIX = "last_source_id_";
    private static final String PREF_REVERSE_TV_CHANNEL_KEYS = "reverse_tv_channel_keys";
    private static final String PREF_ASPECT_MODE = "aspect_mode";
    /**
     * The watchdog checks these limits only once every 3 s. A 9 000 ms limit therefore trips on
     * the first tick at or after 9 s, which can be up to 3 s later than that.
     */
    private static final long PLAYBACK_FROZEN_TIMEOUT_MS = 9_000L;
    private static final long VIDEO_FROZEN_TIMEOUT_MS = 8_000L;
    private static final long NO_VIDEO_TIMEOUT_MS = 10_000L;
    /**
     * Average-rate check: once 10 s have passed since the first frame, a mean below 12 fps fails
     * the source. For example, 100 frames in 10 s is 10 fps, which fails.
     */
    private static final long LOW_FPS_GRACE_MS = 10_000L;
    private static final double LOW_FPS_MIN_FPS = 12.0d;
    /**
     * The loading cover is lifted once at least 3 frames have been counted, the first frame is at
     * least 600 ms old and the newest frame is at most 500 ms old. The check repeats every 200 ms
     * and the fade lasts 200 ms.
     */
    private static final long PLAYBACK_REVEAL_CHECK_MS = 200L;
    private static final long PLAYBACK_REVEAL_FADE_MS = 200L;
    private static final long PLAYBACK_REVEAL_MIN_AGE_MS = 600L;
    private static final long PLAYBACK_REVEAL_MAX_FRAME_AGE_MS = 500L;
    private static final int PLAYBACK_REVEAL_MIN_FRAMES = 3;
    /**
     * Systemic failures: 3 of them within 90 s of the first one rebuild the player, but a rebuild
     * happens at most once every 60 s.
     */
    private static final long PLAYER_RECOVERY_FAILURE_WINDOW_MS = 90_000L;
    private static final long PLAYER_RECOVERY_COOLDOWN_MS = 60_000L;
    /**
     * A prefetched resolved address is kept for at most 120 s. After that, beginCurrentSource
     * resolves again instead of taking it from the cache.
     */
    private static final long MIGU_PREFETCH_MAX_AGE_MS = 120_000L;
    private static final int PLAYER_RECOVERY_FAILURE_THRESHOLD = 3;
    /**
     * Stutter is judged against an assumed 25 fps. For example, 20 s after the first frame 500
     * frames are expected: 300 dropped is 60% and switches source, while 175 dropped is 35% and is
     * only reported, once.
     */
    private static final int STUTTER_SWITCH_PERCENT = 60;
    private static final int STUTTER_REPORT_PERCENT = 35;
    private static final long STUTTER_WINDOW_MS = 15_000L;
    private static final int STUTTER_ASSUMED_FPS = 25;
    /**
     * How long a source must stay READY and playing with a rendered frame before it is reported
     * "normal", remembered as the channel's source and clears the systemic-failure count.
     */
    private static final long NORMAL_CONFIRMATION_MS = 30_000L;
    private static final long SOURCE_RETRY_DELAY_MS = 900L;
    /**
     * Timeouts for the HTTP data source built for HLS over http(s) in startResolvedSource; other
     * sources use the player's default data source.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MS = 6_000;
    private static final int HTTP_READ_TIMEOUT_MS = 12_000;
    /**
     * Passed to DefaultLoadControl: keep 15–45 s buffered, start playback with 1.5 s in the buffer
     * and resume after a rebuffer with 3 s.
     */
    private static final int BUFFER_MIN_MS = 15_000;
    private static final int BUFFER_MAX_MS = 45_000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 1_500;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3_000;
    /**
     * Aspect-mode values stored in preferences. The value 3 is not a mode, so isKnownAspectMode
     * rejects it and onCreate falls back to the device default.
     */
    private static final int ASPECT_AUTO = 0;
    private static final int ASPECT_UNIFY_16_9 = 1;
    private static final int ASPECT_FILL = 2;
    private static final int ASPECT_FORCE_4_3 = 4;

    private final ApiClient api = new ApiClient();
    /**
     * One thread runs startup, update checks, sign-in calls, source resolves and playback reports
     * in submission order. A slow resolve therefore holds back reports queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Speculative next-channel resolves run on their own thread so they don't queue ahead of the
     * resolve for the source being started.
     */
    private final ExecutorService miguPrefetchExecutor = Executors.newSingleThreadExecutor();
    private final MiguPrefetchCache miguPrefetchCache = new MiguPrefetchCache(
            MIGU_PREFETCH_MAX_AGE_MS);
    /**
     * Incremented on each prefetch decision and on destroy. A finished prefetch is stored only if
     * this still holds the id captured when it was scheduled, so only the newest request can fill
     * the cache.
     */
    private volatile long miguPrefetchRequestId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * groups is the server's channel tree. allChannels flattens it in group order and is what
     * up/down switching, prefetch and failure skipping walk through.
     */
    private final List<Models.Group> groups = new ArrayList<>();
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * Ids of channels that failed during the current automatic hopping. Cleared by a manual
     * channel choice, by switchChannel and by any transition to READY, so a later failure can hop
     * to them again.
     */
    private final Set<Long> failedChannels = new HashSet<>();
    /**
     * Indices into currentChannel.sources in the order they will be tried. currentSourceAttempt is
     * the position in this list and currentSourceIndex is the source index taken from it.
     */
    private final List<Integer> sourceAttemptOrder = new ArrayList<>();

    private SharedPreferences preferences;
    private ExoPlayer player;
    private PlayerView playerView;
    private AspectRatioFrameLayout contentFrame;
    /**
     * Depth-first search, the view itself included, for the first AspectRatioFrameLayout under the
     * player view. That frame receives the forced ratios, and when null is returned
     * setContentAspectRatio does nothing.
     */
    private static AspectRatioFrameLayout findAspectRatioFrame(View v) {
        if (v instanceof AspectRatioFrameLayout) return (AspectRatioFrameLayout) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AspectRatioFrameLayout f = findAspectRatioFrame(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
    private View panelScrim;
    private View channelPanel;
    private View settingsPanel;
    private View loadingPanel;
    private View playbackLoadingBackdrop;
    private View playbackLoadingSpinner;
    private View onboardingOverlay;
    private View onboardingCard;
    private RecyclerView groupList;
    private RecyclerView channelList;
    private TextView emptyText;
    private TextView accountStatus;
    private TextView channelCount;
    private TextView resizeModeSetting;
    private TextView reverseChannelKeysSetting;
    private TextView updateSetting;
    private TextView onboardingDevice;
    private TextView onboardingTitle;
    private TextView onboardingBody;
    private TextView onboardingHint;
    private TextView onboardingConfirm;
    private TextView onboardingClose;
    private TextView loadingText;
    private TextView playbackLoadingText;
    private TextView debugBadge;
    private Dialog authDialog;
    private AppUpdateManager updateManager;
    private ChannelAdapter channelAdapter;
    private GroupAdapter groupAdapter;

    private Models.Channel currentChannel;
    private Models.Group activeGroup;
    private int currentSourceIndex;
    private int currentSourceAttempt;
    /**
     * Count and start time of systemic failures inside the current 90 s window, plus the time of
     * the last player rebuild for the 60 s cooldown. All are elapsedRealtime values, with 0
     * meaning none.
     */
    private int consecutiveSystemicFailures;
    private long firstSystemicFailureAt;
    private long lastPlayerRecoveryAt;
    /**
     * 0 while not buffering. Otherwise it holds the start of the current buffering episode, which
     * currentBufferingDuration measures from.
     */
    private long bufferingStartedAt;
    private long sourceStartedAt;
    private long lastPlaybackProgressAt;
    private long firstFrameRenderedAt;
    /**
     * Written from the frame-metadata callback, which the player calls off the main thread, and
     * read by the watchdog on the main thread, hence volatile.
     */
    private volatile long lastVideoFrameAt;
    private long totalBufferingMs;
    private int currentBufferEvents;
    private int currentFailureEvents;
    private int droppedFramesSinceFirstFrame;
    private volatile int currentVideoWidth;
    private volatile int currentVideoHeight;
    private volatile boolean videoFrameTicksSeen;
    /**
     * renderedVideoFrames only grows on the main thread while the loading cover is shown and
     * drives the reveal. totalVideoFrames grows on every frame callback and drives the frame-rate
     * check.
     */
    private int renderedVideoFrames;
    private volatile long totalVideoFrames;
    /**
     * True from showPlaybackLoading until revealPlaybackLoading or hidePlaybackLoading. Frame
     * callbacks post reveal work only while it is set.
     */
    private volatile boolean playbackTransitionCovered;
    /**
     * Generation that already has a reveal check pending, so many frame events schedule a single
     * 200 ms check instead of one each.
     */
    private long playbackRevealScheduledGeneration = -1L;
    private VideoFrameMetadataListener videoFrameMetadataListener;
    private boolean stutterReported;
    private boolean currentSourceReady;
    private boolean currentSourceRetried;
    private int lastPlayedSourceIndex = -1;
    /**
     * Generation whose failure was already handled. tryNextSource compares against it so a
     * watchdog failure and a player error for the same attempt act only once.
     */
    private long failureHandledGeneration = -1L;
    private long lastObservedPlaybackPosition = -1L;
    /**
     * Incremented for every source attempt, player rebuild and destroy. Anything captured with an
     * older value is stale and returns without acting.
     */
    private volatile long playbackGeneration;
    /**
     * The session id groups every report for one source attempt. lastReportedStatus suppresses an
     * immediate repeat of the same status.
     */
    private String playbackSessionId = "";
    private String lastReportedStatus = "";
    private boolean reverseTvChannelKeys;
    private boolean updateCheckInProgress;
    private boolean updateBlocking;
    /**
     * Optional update held back while onboarding is shown, then displayed by dismissOnboarding.
     */
    private Models.AppUpdate pendingOptionalUpdate;
    private int aspectMode = ASPECT_AUTO;
    private boolean television;
    private float gestureStartX;
    private float gestureStartY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for unattended viewing. The system bars are hidden here and again on
        // every resume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        hideSystemUi();

        // A TV-type UI mode switches on remote-key navigation, the reverse-keys setting, the TV
        // onboarding text and automatic aspect by default. Phones get swipe gestures instead.
        television = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // While the update manager blocks, playback is paused and dispatchKeyEvent passes keys
        // straight through, and onResume does not restart playback.
        updateManager = new AppUpdateManager(this, blocking -> {
            updateBlocking = blocking;
            if (blocking && player != null) player.pause();
        });
        playerView = findViewById(R.id.player_view);
        debugBadge = findViewById(R.id.debug_badge);
        contentFrame = findAspectRatioFrame(playerView);
        channelList = findViewById(R.id.channel_list);
        groupList = findViewById(R.id.group_list);
        emptyText = findViewById(R.id.empty_text);
        accountStatus = findViewById(R.id.account_status);
        channelCount = findViewById(R.id.channel_count);
        resizeModeSetting = findViewById(R.id.resize_mode_setting);
        reverseChannelKeysSetting = findViewById(R.id.reverse_channel_keys_setting);
        updateSetting = findViewById(R.id.update_setting);
        onboardingOverlay = findViewById(R.id.onboarding_overlay);
        onboardingCard = findViewById(R.id.onboarding_card);
        onboardingDevice = findViewById(R.id.onboarding_device);
        onboardingTitle = findViewById(R.id.onboarding_title);
        onboardingBody = findViewById(R.id.onboarding_body);
        onboardingHint = findViewById(R.id.onboarding_hint);
        onboardingClose = findViewById(R.id.onboarding_close);
        onboardingConfirm = findViewById(R.id.onboarding_confirm);
        channelPanel = findViewById(R.id.channel_panel);
        settingsPanel = findViewById(R.id.settings_panel);
        panelScrim = findViewById(R.id.panel_scrim);
        loadingPanel = findViewById(R.id.loading_panel);
        playbackLoadingBackdrop = findViewById(R.id.playback_loading_backdrop);
        playbackLoadingSpinner = findViewById(R.id.playback_loading_spinner);
        loadingText = findViewById(R.id.loading_text);
        playbackLoadingText = findViewById(R.id.playback_loading_text);
        TextView versionText = findViewById(R.id.version_text);
        versionText.setText("TVeasy " + BuildConfig.VERSION_NAME);

        // A tap on a channel forgets earlier failed channels before playing it, so automatic
        // hopping starts fresh from the chosen channel.
        channelAdapter = new ChannelAdapter(channel -> {
            failedChannels.clear();
            playChannel(channel);
            hidePanels();
        }, this::displayedSourceNumber);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelList.setAdapter(channelAdapter);

        groupAdapter = new GroupAdapter(this::selectGroup);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.setAdapter(groupAdapter);

        panelScrim.setOnClickListener(v -> hidePanels());
        findViewById(R.id.left_touch_zone).setOnClickListener(v -> showChannelPanel());
        findViewById(R.id.right_touch_zone).setOnClickListener(v -> showSettingsPanel());
        findViewById(R.id.center_touch_zone).setOnTouchListener(this::handleCenterGesture);
        accountStatus.setOnClickListener(v -> showAuthDialog(false));
        // Phones default to a uniform 16:9 frame and TVs to the video's own ratio. A stored value
        // that isn't a known mode falls back to that default.
        int defaultAspect = television ? ASPECT_AUTO : ASPECT_UNIFY_16_9;
        aspectMode = preferences.getInt(PREF_ASPECT_MODE, defaultAspect);
        if (!isKnownAspectMode(aspectMode)) aspectMode = defaultAspect;
        resizeModeSetting.setOnClickListener(v -> cycleAspectMode());
        applyAspectMode();
        reverseTvChannelKeys = preferences.getBoolean(PREF_REVERSE_TV_CHANNEL_KEYS, false);
        // The reverse-keys toggle only makes sense for D-pad up/down, so the row is hidden on
        // phones.
        if (television) {
            updateReverseChannelKeysLabel();
            reverseChannelKeysSetting.setOnClickListener(v -> toggleReverseChannelKeys());
        } else {
            reverseChannelKeysSetting.setVisibility(View.GONE);
        }
        configureOnboardingLayout();
        onboardingOverlay.setOnClickListener(v -> dismissOnboarding());
        onboardingCard.setOnClickListener(v -> {
            // Keep interactions inside the card from reaching the dismissing backdrop.
        });
        onboardingClose.setOnClickListener(v -> dismissOnboarding());
        onboardingConfirm.setOnClickListener(v -> dismissOnboarding());
        findViewById(R.id.reload_setting).setOnClickListener(v -> {
            hidePanels();
            startApp();
        });
        updateSetting.setOnClickListener(v -> checkForUpdates());

        // The player must exist before startApp, because renderChannels can call playChannel as
        // soon as the start response arrives.
        initializePlayer();
        startApp();
    }

    /**
     * Builds a new player and attaches both listeners. It runs once from onCreate and again from
     * recreatePlayer, so every field the listeners touch must already be reset by the caller.
     */
    private void initializePlayer() {
        // Extension decoders are preferred when present, and a failing decoder may fall back to
        // another one instead of erroring at once.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        BUFFER_MIN_MS,
                        BUFFER_MAX_MS,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        // The last picture stays on screen across stop and reset, and the loading cover sits over
        // it while the next source starts.
        playerView.setKeepContentOnPlayerReset(true);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output,
                    long renderTimeMs) {
                // Events from a media item of an earlier attempt carry a different mediaId and are
                // ignored.
                if (!isCurrentPlaybackEvent(eventTime)) return;
                // Only the first rendered frame of an attempt sets the baselines and starts
                // resolving the next channel's address ahead of time.
                if (firstFrameRenderedAt == 0L) {
                    long now = SystemClock.elapsedRealtime();
                    firstFrameRenderedAt = now;
                    lastVideoFrameAt = now;
                    renderedVideoFrames = 1;
                    prefetchNextChannelMigu(playbackGeneration);
                }
                // Each first-frame event may start the reveal check. schedulePlaybackReveal itself
                // keeps one check pending per generation.
                schedulePlaybackReveal(playbackGeneration);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames,
                    long elapsedMs) {
                // Only drops after the first rendered frame are counted.
                if (firstFrameRenderedAt != 0L) {
                    droppedFramesSinceFirstFrame += droppedFrames;
                }
            }

            @Override
            public void onVideoFrameProcessingOffset(EventTime eventTime,
                    long totalProcessingOffsetUs, int frameCount) {
                // Frame-processing offsets serve as a second frame heartbeat for the video_frozen
                // check, alongside the metadata listener.
                if (!isCurrentPlaybackEvent(eventTime)) return;
                videoFrameTicksSeen = true;
                lastVideoFrameAt = SystemClock.elapsedRealtime();
                if (playbackTransitionCovered) {
                    schedulePlaybackReveal(playbackGeneration);
                }
            }

            @Override
            public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                if (!isCurrentPlaybackEvent(eventTime)) return;
                // Clamped so the reported size is never negative.
                currentVideoWidth = Math.max(0, videoSize.width);
                currentVideoHeight = Math.max(0, videoSize.height);
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    handleBufferingStarted();
                } else if (playbackState == Player.STATE_READY) {
                    // Any source reaching READY clears the failed-channel set, so later failures
                    // may hop back to channels that failed earlier.
                    failedChannels.clear();
                    handlePlaybackReady();
                } else if (playbackState == Player.STATE_ENDED) {
                    // A live stream that ends is treated as a failed source. "ended" is not
                    // retryable, so the next source is tried right away.
                    reportCurrentSource("failed", currentBufferingDuration(),
                            "ended");
                    tryNextSource("ended");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The error code name, such as ERROR_CODE_IO_BAD_HTTP_STATUS, becomes the failure
                // reason. isRetryableFailure and isSystemicPlayerFailure classify it by substring.
                reportCurrentSource("failed", currentBufferingDuration(),
                        error.getErrorCodeName());
                tryNextSource(error.getErrorCodeName());
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // The size change is followed by re-applying the chosen mode, so forced ratios
                // replace whatever the player view set for the new size.
                mainHandler.post(MainActivity.this::applyAspectMode);
            }
        });
    }

    /**
     * Phone-only swipe handling in the centre zone. ACTION_DOWN must return true so the matching
     * ACTION_UP arrives. A vertical swipe wins when it is at least 55 dp and longer than the
     * horizontal part. For example, dy = −80 dp and dx = 20 dp gives switchChannel(1), the next
     * channel. Otherwise a horizontal swipe of at least 55 dp changes source, and a leftward one
     * goes to the next source.
     */
    private boolean handleCenterGesture(View view, MotionEvent event) {
        if (television) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestureStartX = event.getX();
                gestureStartY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - gestureStartX;
                float dy = event.getY() - gestureStartY;
                if (Math.abs(dy) >= dp(55) && Math.abs(dy) > Math.abs(dx)) {
                    switchChannel(dy < 0 ? 1 : -1);
                } else if (Math.abs(dx) >= dp(55)) {
                    switchSource(dx < 0 ? 1 : -1);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Start-up and reload both run here. A failure produces a retry dialog instead of an empty
     * player. A sign-in that completes after the activity is gone starts nothing.
     */
    private void startApp() {
        if (isDestroyed()) return;
        hidePanels();
        loadingPanel.setVisibility(View.VISIBLE);
        loadingText.setText("正在获取频道");
        // An empty token means no session. The server's access block then decides whether sign-in
        // is needed.
        String token = preferences.getString(PREF_TOKEN, "");
        executor.execute(() -> {
            try {
                // The network call runs on the executor. Both success and failure are handed back
                // to the main thread, where the isDestroyed checks drop late results.
                ApiClient.ApiResponse response = api.start(deviceId(), token);
                runOnUiThread(() -> handleStartResponse(response));
            } catch (Exception error) {
                runOnUiThread(() -> showStartupError(error.getMessage()));
            }
        });
    }

    /**
     * Reuses the start call only for its update block. The in-progress flag and the disabled
     * button stop a second check until finishUpdateCheck runs on either path.
     */
    private void checkForUpdates() {
        if (updateCheckInProgress) return;
        updateCheckInProgress = true;
        updateSetting.setEnabled(false);
        updateSetting.setText("正在检查更新…");
        String token = preferences.getString(PREF_TOKEN, "");
        executor.execute(() -> {
            try {
                ApiClient.ApiResponse response = api.start(deviceId(), token);
                Models.AppUpdate update =
                        Models.parseUpdate(response.body.optJSONObject("update"));
                runOnUiThread(() -> {
                    finishUpdateCheck();
                    if (update != null && update.available) {
                        hidePanels();
                        updateManager.show(update);
                    } else {
                        Toast.makeText(this, "当前已是最新版本 " + BuildConfig.VERSION_NAME,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    finishUpdateCheck();
                    Toast.makeText(this, "检查更新失败，请稍后重试",
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void finishUpdateCheck() {
        updateCheckInProgress = false;
        updateSetting.setEnabled(true);
        updateSetting.setText("检查更新");
    }

    private void handleStartResponse(ApiClient.ApiResponse response) {
        // A response that arrives after the activity is gone is dropped.
        if (isDestroyed()) return;
        Models.AppUpdate update = Models.parseUpdate(response.body.optJSONObject("update"));
        // A required update stops start-up here: no channels are loaded and any deferred optional
        // update is dropped.
        if (update != null && update.available && update.required) {
            loadingPanel.setVisibility(View.GONE);
            pendingOptionalUpdate = null;
            updateManager.show(update);
            return;
        }
        JSONObject access = response.body.optJSONObject("access");
        // A response without an access block is shown as a start-up error with a retry button.
        if (access == null) {
            showStartupError(response.errorMessage());
            return;
        }
        if (access.optBoolean("authenticated")) {
            // The label falls back from account to username to a fixed default.
            accountStatus.setText(access.optString("account", access.optString("username", "已登录")));
            groups.clear();
            groups.addAll(Models.parseGroups(response.body.optJSONArray("groups")));
            loadingPanel.setVisibility(View.GONE);
            renderChannels();
            showOnboardingIfNeeded();
            if (update != null && update.available) {
                // An optional update is not shown over the onboarding overlay. It waits in
                // pendingOptionalUpdate until the overlay is dismissed.
                if (onboardingVisible()) {
                    pendingOptionalUpdate = update;
                } else {
                    updateManager.show(update);
                }
            }
            JSONObject notice = response.body.optJSONObject("notice");
            if (notice != null && !notice.optString("message").isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(notice.optString("title", "通知"))
                        .setMessage(notice.optString("message"))
                        .setPositiveButton("知道了", null)
                        .show();
            }
        } else {
            // The server did not accept the session, so the stored token is removed and a sign-in
            // dialog that cannot be cancelled is shown.
            preferences.edit().remove(PREF_TOKEN).apply();
            loadingPanel.setVisibility(View.GONE);
            showAuthDialog(true);
        }
    }

    /**
     * Rebuilds the flat channel list, keeps the selected group if its id still exists and starts
     * playback only when nothing valid is playing. A reload that still contains the current
     * channel therefore does not restart it. Otherwise the saved last channel plays; for example,
     * a saved id 42 that is no longer listed gives index −1, so allChannels[0] plays.
     */
    private void renderChannels() {
        allChannels.clear();
        for (Models.Group group : groups) allChannels.addAll(group.channels);
        channelCount.setText("共 " + allChannels.size() + " 个");
        if (activeGroup == null || indexOfGroup(activeGroup.id) < 0) {
            activeGroup = groups.isEmpty() ? null : groups.get(0);
        }
        groupAdapter.submit(groups, activeGroup == null ? -1 : activeGroup.id);
        submitActiveGroupChannels();
        if (allChannels.isEmpty()) {
            channelList.setVisibility(View.GONE);
            groupList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        channelList.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if (currentChannel == null || indexOfChannel(currentChannel.id) < 0) {
            long lastId = preferences.getLong(PREF_LAST_CHANNEL_ID, -1L);
            int index = lastId >= 0 ? indexOfChannel(lastId) : -1;
            playChannel(allChannels.get(index >= 0 ? index : 0));
        }
    }

    private void showOnboardingIfNeeded() {
        // The key differs for TV and phone, so each device type sees its own onboarding once until
        // it is dismissed.
        String key = onboardingPreferenceKey();
        if (preferences.getBoolean(key, false)) return;
        if (television) {
            onboardingClose.setVisibility(View.GONE);
            onboardingConfirm.setText("开始观看");
            onboardingDevice.setText("电视端操作");
            onboardingTitle.setText("用遥控器轻松换台");
            onboardingBody.setText(
                    "OK 键      打开频道列表\n"
                            + "菜单键      打开右侧设置\n"
                            + "上 / 下键   循环切换频道\n"
                            + "左 / 右键   切换当前频道线路\n"
                            + "返回键      关闭频道或设置面板");
            onboardingHint.setText("线路播放失败时，TVeasy 会自动尝试备用线路。");
        } else {
            onboardingClose.setVisibility(View.VISIBLE);
            onboardingConfirm.setText("我知道了");
            onboardingDevice.setText("手机端操作");
            onboardingTitle.setText("通过点击和滑动控制");
            onboardingBody.setText(
                    "点击左侧      打开频道列表\n"
                            + "点击右侧      打开设置\n"
                            + "中间上下滑动  循环切换频道\n"
                            + "中间左右滑动  切换当前频道线路\n"
                            + "点击空白处    关闭频道或设置面板");
            onboardingHint.setText("这些操作都在播放画面上完成，点击“我知道了”即可开始观看。");
        }
        onboardingOverlay.setVisibility(View.VISIBLE);
        onboardingConfirm.requestFocus();
    }

    /**
     * TVs keep the layout's sizes. Phones get tighter padding, a full-width card, smaller text and
     * a smaller button.
     */
    private void configureOnboardingLayout() {
        if (television) return;
        onboardingOverlay.setPadding(dp(16), dp(12), dp(16), dp(12));
        ViewGroup.LayoutParams cardParams = onboardingCard.getLayoutParams();
        cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        onboardingCard.setLayoutParams(cardParams);
        onboardingCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        onboardingTitle.setTextSize(20f);
        onboardingBody.setTextSize(13f);
        onboardingBody.setLineSpacing(dp(3), 1f);
        onboardingHint.setTextSize(11f);
        setTopMargin(onboardingTitle, 8);
        setTopMargin(onboardingBody, 10);
        setTopMargin(onboardingHint, 10);
        setTopMargin(onboardingConfirm, 12);
        ViewGroup.LayoutParams confirmParams = onboardingConfirm.getLayoutParams();
        confirmParams.width = dp(132);
        confirmParams.height = dp(40);
        onboardingConfirm.setLayoutParams(confirmParams);
    }

    /**
     * Views whose layout params carry no margins are left unchanged.
     */
    private void setTopMargin(View view, int dp) {
        ViewGroup.LayoutParams base = view.getLayoutParams();
        if (!(base instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) base;
        params.topMargin = dp(dp);
        view.setLayoutParams(params);
    }

    private void dismissOnboarding() {
        // The seen flag is saved before anything else, so any dismissal path (backdrop, close,
        // confirm or key) counts.
        preferences.edit().putBoolean(onboardingPreferenceKey(), true).apply();
        onboardingOverlay.setVisibility(View.GONE);
        if (pendingOptionalUpdate != null) {
            Models.AppUpdate update = pendingOptionalUpdate;
            pendingOptionalUpdate = null;
            updateManager.show(update);
        }
    }

    private String onboardingPreferenceKey() {
        return television ? "onboarding_tv_v1" : "onboarding_phone_v1";
    }

    private boolean onboardingVisible() {
        return onboardingOverlay != null
                && onboardingOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the channel list on the group that holds the current channel, else the active group,
     * else the first group. Focus goes to the current channel's row when it is in that group,
     * otherwise to the group row.
     */
    private void showChannelPanel() {
        settingsPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.VISIBLE);
        channelPanel.setVisibility(View.VISIBLE);
        Models.Group target = currentChannel == null ? null : groupOfChannel(currentChannel.id);
        if (target == null) target = activeGroup;
        if (target == null && !groups.isEmpty()) target = groups.get(0);
        if (target != null) selectGroup(target);
        int current = currentChannel == null ? -1 : indexInActiveGroup(currentChannel.id);
        if (current < 0) focusActiveGroupItem();
        else focusRecyclerItem(channelList, current);
    }

    private void focusActiveGroupItem() {
        int index = activeGroup == null ? 0 : indexOfGroup(activeGroup.id);
        focusRecyclerItem(groupList, Math.max(0, index));
    }

    private void focusActiveChannelItem() {
        int index = currentChannel == null ? -1 : indexInActiveGroup(currentChannel.id);
        focusRecyclerItem(channelList, Math.max(0, index));
    }

    /**
     * Clamps the position to the last item, then focuses after the scroll has been applied. The
     * row's holder may not exist until the next layout pass, so the list itself takes focus when
     * it is still missing.
     */
    private void focusRecyclerItem(RecyclerView list, int position) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int target = Math.min(position, adapter.getItemCount() - 1);
        list.scrollToPosition(target);
        list.post(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(target);
            if (holder != null) holder.itemView.requestFocus();
            else list.requestFocus();
        });
    }

    /**
     * Changing groups only changes what the channel list shows. Playback is untouched.
     */
    private void selectGroup(Models.Group group) {
        if (group == null) return;
        activeGroup = group;
        groupAdapter.setSelected(group.id);
        submitActiveGroupChannels();
    }

    private void submitActiveGroupChannels() {
        List<Models.Channel> channels = activeGroup == null
                ? Collections.emptyList() : activeGroup.channels;
        channelAdapter.submit(channels, currentChannel == null ? -1 : currentChannel.id);
    }

    private int indexOfGroup(long id) {
        for (int i = 0; i < groups.size(); i++) if (groups.get(i).id == id) return i;
        return -1;
    }

    private Models.Group groupOfChannel(long channelId) {
        for (Models.Group group : groups) {
            for (Models.Channel channel : group.channels) {
                if (channel.id == channelId) return group;
            }
        }
        return null;
    }

    private int indexInActiveGroup(long channelId) {
        if (activeGroup == null) return -1;
        for (int i = 0; i < activeGroup.channels.size(); i++) {
            if (activeGroup.channels.get(i).id == channelId) return i;
        }
        return -1;
    }

    private void showSettingsPanel() {
        channelPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.VISIBLE);
        settingsPanel.setVisibility(View.VISIBLE);
        accountStatus.requestFocus();
    }

    private void hidePanels() {
        channelPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.GONE);
    }

    private boolean panelVisible() {
        return channelPanel.getVisibility() == View.VISIBLE
                || settingsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Steps through allChannels with wrap-around. For example, with 10 channels, index 0 and delta
     * −1 gives (0 − 1 + 10) % 10 = 9. With no known current channel it starts at the first
     * channel.
     */
    private void switchChannel(int delta) {
        if (allChannels.isEmpty()) return;
        failedChannels.clear();
        int index = currentChannel == null ? -1 : indexOfChannel(currentChannel.id);
        if (index < 0) {
            index = 0;
        } else {
            index = (index + delta + allChannels.size()) % allChannels.size();
        }
        playChannel(allChannels.get(index));
    }

    private int indexOfChannel(long id) {
        for (int i = 0; i < allChannels.size(); i++) {
            if (allChannels.get(i).id == id) return i;
        }
        return -1;
    }

    private void playChannel(Models.Channel channel) {
        // The old session is closed before currentChannel changes, so the "switched" report still
        // carries the old channel and source ids.
        finishCurrentSession("switched", "channel_switch");
        currentChannel = channel;
        preferences.edit().putLong(PREF_LAST_CHANNEL_ID, channel.id).apply();
        // Building the attempt order sets currentSourceIndex before the list row is highlighted,
        // so the row shows the number of the source about to be tried.
        prepareSourceOrder(channel);
        channelAdapter.setSelected(channel.id);
        // A channel with no sources goes straight to channel failure after 500 ms, unless another
        // channel was chosen meanwhile.
        if (channel.sources.isEmpty()) {
            player.stop();
            long emptyId = channel.id;
            mainHandler.postDelayed(() -> {
                if (currentChannel != null && currentChannel.id == emptyId) handleChannelFailure();
            }, 500L);
        } else {
            playCurrentSource();
        }
    }

    /**
     * Stops the player and clears its items before a new attempt, so nothing from the previous
     * media item keeps loading or rendering.
     */
    private void playCurrentSource() {
        if (currentChannel == null || sourceAttemptOrder.isEmpty()
                || currentSourceAttempt >= sourceAttemptOrder.size()) return;
        clearVideoFrameMetadataListener();
        player.stop();
        player.clearMediaItems();
        beginCurrentSource();
    }

    private void beginCurrentSource() {
        if (currentChannel == null || sourceAttemptOrder.isEmpty()
                || currentSourceAttempt >= sourceAttemptOrder.size()) return;
        int sourceIndex = sourceAttemptOrder.get(currentSourceAttempt);
        // The retry flag resets only when the source index changes. A retry of the same source
        // keeps it set, so each source gets at most one retry.
        if (sourceIndex != lastPlayedSourceIndex) {
            lastPlayedSourceIndex = sourceIndex;
            currentSourceRetried = false;
        }
        currentSourceIndex = sourceIndex;
        channelAdapter.refreshSource(currentChannel.id);
        String selectedUrl = currentChannel.sources.get(currentSourceIndex);
        // The cover goes up and resetPlaybackObservation bumps the generation before the
        // "starting" report, so that report carries the new session id.
        showPlaybackLoading();
        resetPlaybackObservation();
        reportCurrentSource("starting", 0L, "");
        // Captured after the bump. Every async result of this attempt is checked against it before
        // it touches the player.
        long expectedGeneration = playbackGeneration;
        String miguProgramId = MiguResolver.programId(selectedUrl);
        if (!miguProgramId.isEmpty()) {
            // A fresh prefetched address is removed from the cache and used at once. Otherwise the
            // program is resolved on the executor, and a failed resolve counts as a non-retryable
            // source failure only if this attempt is still current.
            String prefetchedUrl = miguPrefetchCache.take(
                    miguProgramId, SystemClock.elapsedRealtime());
            if (!prefetchedUrl.isEmpty()) {
                startResolvedSource(prefetchedUrl, expectedGeneration);
                return;
            }
            executor.execute(() -> {
                try {
                    String resolved = MiguResolver.resolve(miguProgramId);
                    runOnUiThread(() -> startResolvedSource(resolved,
                            expectedGeneration));
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (expectedGeneration != playbackGeneration) return;
                        reportCurrentSource("failed", currentBufferingDuration(),
                                "migu_resolve_failed");
                        tryNextSource("migu_resolve_failed");
                    });
                }
            });
            return;
        }
        // A source recognised by TianjinResolver is also resolved on the executor. Any other URL
        // is played as given.
        String tianjinChannelKey = TianjinResolver.channelKey(selectedUrl);
        if (!tianjinChannelKey.isEmpty()) {
            executor.execute(() -> {
                try {
                    String resolved = TianjinResolver.resolve(tianjinChannelKey);
                    runOnUiThread(() -> startResolvedSource(resolved,
                            expectedGeneration));
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (expectedGeneration != playbackGeneration) return;
                        reportCurrentSource("failed", currentBufferingDuration(),
                                "tianjin_resolve_failed");
                        tryNextSource("tianjin_resolve_failed");
                    });
                }
            });
        } else {
            startResolvedSource(selectedUrl, expectedGeneration);
        }
    }

    /**
     * Called at the first frame of an attempt. It resolves ahead of time the address the next
     * channel in allChannels (wrapping) would start with. Each call takes a new request id, so any
     * earlier pending prefetch is discarded. If the next channel's first source is not a
     * MiguResolver program, the cache is cleared. The result is stored only if nothing has changed
     * since scheduling: same request, same generation and same channel.
     */
    private void prefetchNextChannelMigu(long generation) {
        if (generation != playbackGeneration || currentChannel == null
                || allChannels.size() < 2) return;
        int current = indexOfChannel(currentChannel.id);
        if (current < 0) return;
        Models.Channel nextChannel =
                allChannels.get((current + 1) % allChannels.size());
        String programId = nextChannelPrefetchProgramId(nextChannel);
        long requestId = ++miguPrefetchRequestId;
        if (programId.isEmpty()) {
            miguPrefetchCache.clear();
            return;
        }
        if (miguPrefetchCache.isFreshFor(programId, SystemClock.elapsedRealtime())) {
            // A still-fresh resolved address is already cached.
            return;
        }
        long scheduledChannelId = currentChannel.id;
        miguPrefetchExecutor.execute(() -> {
            try {
                String resolved = MiguResolver.resolve(programId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || requestId != miguPrefetchRequestId
                            || generation != playbackGeneration
                            || currentChannel == null
                            || currentChannel.id != scheduledChannelId) return;
                    miguPrefetchCache.put(programId, resolved,
                            SystemClock.elapsedRealtime());
                });
            } catch (Exception ignored) {
                // A failed speculative prefetch must never affect current playback.
            }
        });
    }

    /**
     * Uses the source the channel would try first: the remembered one, else index 0. The
     * rememberedSourceIndex lookup may clear or migrate that channel's stored entries.
     */
    private String nextChannelPrefetchProgramId(Models.Channel channel) {
        if (channel == null || channel.sources.isEmpty()) return "";
        int remembered = rememberedSourceIndex(channel);
        int candidate = remembered >= 0 ? remembered : 0;
        return MiguResolver.programId(channel.sources.get(candidate));
    }

    private void startResolvedSource(String playbackUrl, long expectedGeneration) {
        // Stale resolves land here too, and the generation check drops them before they replace
        // the current media.
        if (expectedGeneration != playbackGeneration || currentChannel == null) return;
        // The frame listener is bound to this generation before prepare, so the first frames are
        // counted.
        installVideoFrameMetadataListener(expectedGeneration);
        String sourceFormat = SourceFormat.resolve(playbackUrl, currentChannel.type);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(playbackUrl)
                .setMediaId("playback-" + expectedGeneration);
        if ("hls".equals(sourceFormat)) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if ("flv".equals(sourceFormat)) {
            mediaItemBuilder.setMimeType("video/x-flv");
        }
        MediaItem mediaItem = mediaItemBuilder.build();
        Uri playbackUri = Uri.parse(playbackUrl);
        String playbackScheme = playbackUri.getScheme();
        boolean networkPlayback = playbackScheme != null
                && (playbackScheme.equalsIgnoreCase("http")
                || playbackScheme.equalsIgnoreCase("https"));
        // Only HLS fetched over http or https gets a custom data source with its own user agent,
        // timeouts, cross-protocol redirects and per-source headers. Everything else uses the
        // player's default handling of the item.
        if ("hls".equals(sourceFormat) && networkPlayback) {
            String userAgent = TianjinResolver.isOfficialMediaUrl(playbackUrl)
                    ? TianjinResolver.mediaUserAgent()
                    : "TVeasy-Android/" + BuildConfig.VERSION_NAME;
            DefaultHttpDataSource.Factory httpDataSourceFactory =
                    new DefaultHttpDataSource.Factory()
                            .setUserAgent(userAgent)
                            .setConnectTimeoutMs(HTTP_CONNECT_TIMEOUT_MS)
                            .setReadTimeoutMs(HTTP_READ_TIMEOUT_MS)
                            .setAllowCrossProtocolRedirects(true);
            Map<String, String> requestHeaders = requestHeadersForSource(playbackUrl);
            if (!requestHeaders.isEmpty()) {
                httpDataSourceFactory.setDefaultRequestProperties(requestHeaders);
            }
            player.setMediaSource(new HlsMediaSource.Factory(
                    httpDataSourceFactory).createMediaSource(mediaItem));
        } else {
            player.setMediaItem(mediaItem);
        }
        player.prepare();
        player.play();
        applyAspectMode();
        // Each successfully started attempt begins its own watchdog chain, which stops once the
        // generation changes.
        schedulePlaybackWatchdog(expectedGeneration);
    }

    /**
     * Adds a Referer header for addresses whose path starts with a specific resolve prefix, or
     * whose host is one of two specific hosts or a subdomain of one. Anything else, including a
     * URL without a host, gets no extra headers.
     */
    private Map<String, String> requestHeadersForSource(String playbackUrl) {
        Uri uri = Uri.parse(playbackUrl);
        String host = uri.getHost();
        String path = uri.getPath();
        if (path != null && path.startsWith("/api/tv/resolve/nmtv/")) {
            return Collections.singletonMap("Referer", "https://www.nmtv.cn/");
        }
        if (host == null) return Collections.emptyMap();
        if (host.equals("livestream-bt.nmtv.cn")
                || host.endsWith(".livestream-bt.nmtv.cn")) {
            return Collections.singletonMap("Referer", "https://www.nmtv.cn/");
        }
        if (host.equals("media.hndyjyfw.gov.cn")
                || host.endsWith(".media.hndyjyfw.gov.cn")) {
            return Collections.singletonMap(
                    "Referer", "https://www.hndyjyfw.gov.cn/livePlay.html?u=1");
        }
        return Collections.emptyMap();
    }

    private void tryNextSource(String reason) {
        // Only the first failure of an attempt is acted on. Later watchdog or player errors for
        // the same generation return here.
        if (failureHandledGeneration == playbackGeneration) return;
        failureHandledGeneration = playbackGeneration;
        int attemptedNumber = currentSourceIndex + 1;
        // The systemic count runs first and may rebuild the player, which bumps the generation.
        // The generation captured afterwards still matches, so the retry or next source starts on
        // the new player.
        recordSystemicFailure(reason);
        // A retryable failure replays the same source once after 900 ms, provided no newer attempt
        // has started meanwhile. Numbers in the toasts are 1-based.
        if (!currentSourceRetried && isRetryableFailure(reason)) {
            currentSourceRetried = true;
            Toast.makeText(this, "线路 " + attemptedNumber + " 播放异常，正在重试",
                    Toast.LENGTH_SHORT).show();
            long generation = playbackGeneration;
            playerView.postDelayed(() -> {
                if (generation == playbackGeneration && currentChannel != null) {
                    playCurrentSource();
                }
            }, SOURCE_RETRY_DELAY_MS);
            return;
        }
        // Moves to the next position in the attempt order. When none is left, the whole channel is
        // treated as failed.
        currentSourceAttempt += 1;
        if (currentChannel != null && currentSourceAttempt < sourceAttemptOrder.size()) {
            Toast.makeText(this, "线路 " + attemptedNumber + " 播放失败，自动切换到线路 "
                    + (sourceAttemptOrder.get(currentSourceAttempt) + 1), Toast.LENGTH_SHORT)
                    .show();
            playCurrentSource();
        } else {
            handleChannelFailure();
        }
    }

    /**
     * Counts failures that point at the player rather than the source. For example, failures at 0
     * s, 40 s and 80 s reach 3 inside the 90 s window and trigger a rebuild, unless the previous
     * rebuild was less than 60 s ago. A failure 100 s after the first one restarts the count at 1.
     * When the cooldown blocks a rebuild the count is kept, so the next failure in the window can
     * trigger it.
     */
    private void recordSystemicFailure(String reason) {
        if (!isSystemicPlayerFailure(reason)) return;
        long now = SystemClock.elapsedRealtime();
        if (consecutiveSystemicFailures == 0
                || now - firstSystemicFailureAt > PLAYER_RECOVERY_FAILURE_WINDOW_MS) {
            consecutiveSystemicFailures = 1;
            firstSystemicFailureAt = now;
        } else {
            consecutiveSystemicFailures += 1;
        }
        if (consecutiveSystemicFailures < PLAYER_RECOVERY_FAILURE_THRESHOLD
                || (lastPlayerRecoveryAt != 0L
                && now - lastPlayerRecoveryAt < PLAYER_RECOVERY_COOLDOWN_MS)) return;
        consecutiveSystemicFailures = 0;
        firstSystemicFailureAt = 0L;
        lastPlayerRecoveryAt = now;
        Toast.makeText(this, "播放器状态异常，正在自动恢复", Toast.LENGTH_SHORT).show();
        recreatePlayer();
    }

    /**
     * Matched by substring, so player error names such as ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
     * or ERROR_CODE_DECODING_FAILED count alongside the watchdog's own reasons.
     */
    private boolean isSystemicPlayerFailure(String reason) {
        if (reason == null) return false;
        return reason.contains("buffer_timeout")
                || reason.contains("playback_frozen")
                || reason.contains("video_frozen")
                || reason.contains("no_video")
                || reason.contains("NETWORK_CONNECTION_FAILED")
                || reason.contains("DECODING");
    }

    private void recreatePlayer() {
        // The generation is bumped before release, so callbacks and posted work from the old
        // player are ignored.
        playbackGeneration += 1L;
        clearVideoFrameMetadataListener();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        initializePlayer();
        applyAspectMode();
    }

    private void markPlaybackHealthy() {
        consecutiveSystemicFailures = 0;
        firstSystemicFailureAt = 0L;
    }

    /**
     * Empty or null reasons are retryable, and so are reasons such as playback_frozen, low_fps,
     * video_stutter or network errors. The listed tokens mark failures where replaying the same
     * source is skipped and the next source is tried at once.
     */
    private boolean isRetryableFailure(String reason) {
        return reason == null
                || reason.isEmpty()
                || (!reason.contains("BAD_HTTP_STATUS")
                    && !reason.contains("FILE_NOT_FOUND")
                    && !reason.contains("no_video")
                    && !reason.contains("PARSING")
                    && !reason.contains("DECODING")
                    && !reason.contains("UNSUPPORTED")
                    && !reason.contains("buffer_timeout")
                    && !reason.contains("video_frozen")
                    && !reason.contains("ended"));
    }

    /**
     * The remembered source comes first, then all others in ascending order. For example, 4
     * sources with index 2 remembered give [2, 0, 1, 3]. A channel without sources gets an empty
     * order, and currentSourceIndex becomes 0.
     */
    private void prepareSourceOrder(Models.Channel channel) {
        sourceAttemptOrder.clear();
        currentSourceAttempt = 0;
        lastPlayedSourceIndex = -1;
        currentSourceRetried = false;
        int rememberedIndex = rememberedSourceIndex(channel);
        if (rememberedIndex >= 0) sourceAttemptOrder.add(rememberedIndex);
        for (int index = 0; index < channel.sources.size(); index++) {
            if (index != rememberedIndex) sourceAttemptOrder.add(index);
        }
        currentSourceIndex = sourceAttemptOrder.isEmpty() ? 0 : sourceAttemptOrder.get(0);
    }

    /**
     * Looks up the stored SourceIdentity key first. A key that no longer matches any source clears
     * both stored forms and returns −1. Without a key it falls back to the stored source id. A
     * match is rewritten in key form through rememberSource, a miss is deleted, and ids of 0 or
     * less mean nothing is stored. The lookup therefore writes preferences even when only called
     * to label a row.
     */
    private int rememberedSourceIndex(Models.Channel channel) {
        String rememberedKey =
                preferences.getString(PREF_LAST_SOURCE_KEY_PREFIX + channel.id, "");
        if (rememberedKey != null && !rememberedKey.isEmpty()) {
            int index = SourceIdentity.indexOf(channel.sources, rememberedKey);
            if (index >= 0) return index;
            preferences.edit()
                    .remove(PREF_LAST_SOURCE_KEY_PREFIX + channel.id)
                    .remove(PREF_LAST_SOURCE_PREFIX + channel.id)
                    .apply();
            return -1;
        }
        long rememberedId = preferences.getLong(PREF_LAST_SOURCE_PREFIX + channel.id, -1L);
        if (rememberedId <= 0) return -1;
        for (int index = 0; index < channel.sourceIds.size(); index++) {
            if (channel.sourceIds.get(index) == rememberedId) {
                rememberSource(channel, index);
                return index;
            }
        }
        preferences.edit().remove(PREF_LAST_SOURCE_PREFIX + channel.id).apply();
        return -1;
    }

    /**
     * 1-based number shown in the channel list: 0 for a channel without sources, the live index
     * for the channel now playing and the remembered source (or 1) for all others.
     */
    private int displayedSourceNumber(Models.Channel channel) {
        if (channel.sources.isEmpty()) return 0;
        if (currentChannel != null && currentChannel.id == channel.id) {
            return currentSourceIndex + 1;
        }
        int rememberedIndex = rememberedSourceIndex(channel);
        return rememberedIndex >= 0 ? rememberedIndex + 1 : 1;
    }

    /**
     * Out-of-range indices and sources without an identity key are not stored. The numeric id is
     * saved only when it is positive and otherwise removed, so no stale id survives.
     */
    private void rememberSource(Models.Channel channel, int sourceIndex) {
        if (sourceIndex < 0 || sourceIndex >= channel.sources.size()) return;
        String sourceKey = SourceIdentity.key(channel.sources.get(sourceIndex));
        if (sourceKey.isEmpty()) return;
        SharedPreferences.Editor editor = preferences.edit()
                .putString(PREF_LAST_SOURCE_KEY_PREFIX + channel.id, sourceKey);
        if (sourceIndex < channel.sourceIds.size() && channel.sourceIds.get(sourceIndex) > 0) {
            editor.putLong(PREF_LAST_SOURCE_PREFIX + channel.id, channel.sourceIds.get(sourceIndex));
        } else {
            editor.remove(PREF_LAST_SOURCE_PREFIX + channel.id);
        }
        editor.apply();
    }

    /**
     * Steps through sources with wrap-around, needing at least 2. For example, 3 sources at index
     * 0 with delta −1 gives index 2.
     */
    private void switchSource(int delta) {
        if (currentChannel == null || currentChannel.sources.size() < 2) return;
        int next = (currentSourceIndex + delta + currentChannel.sources.size())
                % currentChannel.sources.size();
        Toast.makeText(this, "正在切换到线路 " + (next + 1), Toast.LENGTH_SHORT).show();
        selectSource(next);
    }

    /**
     * A manual choice closes the current session, tries the chosen source first and then the
     * others in ascending order, and stores it as remembered at once. Automatic playback stores a
     * source only after 30 s of normal play.
     */
    private void selectSource(int sourceIndex) {
        if (currentChannel == null || sourceIndex < 0
                || sourceIndex >= currentChannel.sources.size()) return;
        finishCurrentSession("switched", "manual_source_switch");
        sourceAttemptOrder.clear();
        sourceAttemptOrder.add(sourceIndex);
        for (int index = 0; index < currentChannel.sources.size(); index++) {
            if (index != sourceIndex) sourceAttemptOrder.add(index);
        }
        currentSourceAttempt = 0;
        rememberSource(currentChannel, sourceIndex);
        failedChannels.remove(currentChannel.id);
        playCurrentSource();
    }

    /**
     * The cover comes down and the channel joins the failed set. Once every channel has failed,
     * nothing more is tried. Otherwise the search runs forward with wrap-around. For example, with
     * 5 channels, current index 3 and failed {3, 4}, offset 1 hits index 4 (failed) and offset 2
     * picks index 0. The switch is delayed 600 ms and dropped if the user has already moved to
     * another channel.
     */
    private void handleChannelFailure() {
        if (currentChannel == null || allChannels.isEmpty()) return;
        hidePlaybackLoading();
        long failedId = currentChannel.id;
        failedChannels.add(failedId);
        if (failedChannels.size() >= allChannels.size()) return;

        int startIndex = Math.max(0, indexOfChannel(failedId));
        Models.Channel next = null;
        for (int offset = 1; offset <= allChannels.size(); offset++) {
            Models.Channel candidate =
                    allChannels.get((startIndex + offset) % allChannels.size());
            if (!failedChannels.contains(candidate.id)) {
                next = candidate;
                break;
            }
        }
        if (next == null) return;
        Toast.makeText(this, "播放失败，已上报，自动切换到" + next.name, Toast.LENGTH_LONG).show();
        Models.Channel nextChannel = next;
        mainHandler.postDelayed(() -> {
            if (currentChannel != null && currentChannel.id == failedId) {
                playChannel(nextChannel);
            }
        }, 600L);
    }

    /**
     * Starts a new generation and session and zeroes every per-attempt measure. Frame and progress
     * baselines start at the attempt's start time, so the frozen checks measure from there until
     * real frames arrive.
     */
    private void resetPlaybackObservation() {
        playbackGeneration += 1L;
        bufferingStartedAt = 0L;
        currentSourceReady = false;
        lastReportedStatus = "";
        lastObservedPlaybackPosition = -1L;
        sourceStartedAt = SystemClock.elapsedRealtime();
        lastPlaybackProgressAt = sourceStartedAt;
        playbackSessionId = UUID.randomUUID().toString();
        currentBufferEvents = 0;
        currentFailureEvents = 0;
        totalBufferingMs = 0L;
        firstFrameRenderedAt = 0L;
        lastVideoFrameAt = sourceStartedAt;
        videoFrameTicksSeen = false;
        currentVideoWidth = 0;
        currentVideoHeight = 0;
        renderedVideoFrames = 0;
        totalVideoFrames = 0L;
        playbackRevealScheduledGeneration = -1L;
        droppedFramesSinceFirstFrame = 0;
        stutterReported = false;
        failureHandledGeneration = -1L;
    }

    /**
     * Runs every 3 s for one generation and reschedules itself only while no check has failed. A
     * failure returns without rescheduling, and the next attempt starts its own chain. While
     * buffering, a "stalled" report goes out after 3 s and the source fails at 15 s before the
     * first READY or at 10 s after it. For example, buffering seen first at tick t fails on the
     * tick where now − t ≥ 15 000.
     */
    private void schedulePlaybackWatchdog(long generation) {
        mainHandler.postDelayed(() -> {
            if (generation != playbackGeneration || currentChannel == null) return;
            long now = SystemClock.elapsedRealtime();
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                if (bufferingStartedAt == 0L) bufferingStartedAt = now;
                long elapsed = now - bufferingStartedAt;
                if (elapsed >= 3_000L) {
                    reportCurrentSource("stalled", elapsed, "");
                }
                long timeout = currentSourceReady ? 10_000L : 15_000L;
                if (elapsed >= timeout) {
                    reportCurrentSource("failed", elapsed, "buffer_timeout");
                    tryNextSource("buffer_timeout");
                    return;
                }
            }
            long position = player.getCurrentPosition();
            // A position change of at least 500 ms counts as progress. A playing player that moved
            // less than that over 3 s falls into the frozen check below.
            if (player.isPlaying() && (lastObservedPlaybackPosition < 0
                    || Math.abs(position - lastObservedPlaybackPosition) >= 500L)) {
                lastObservedPlaybackPosition = position;
                lastPlaybackProgressAt = now;
            } else if (isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() == Player.STATE_READY) {
                long stalledExo = now - lastPlaybackProgressAt;
                if (stalledExo >= PLAYBACK_FROZEN_TIMEOUT_MS) {
                    reportCurrentSource("failed", stalledExo, "playback_frozen");
                    tryNextSource("playback_frozen");
                    return;
                }
            }
            // Frame callbacks have stopped while playback is still expected to run.
            if (videoFrameTicksSeen
                    && isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() != Player.STATE_BUFFERING
                    && now - lastVideoFrameAt >= VIDEO_FROZEN_TIMEOUT_MS) {
                reportCurrentSource("failed", now - lastVideoFrameAt, "video_frozen");
                tryNextSource("video_frozen");
                return;
            }
            // The first frame arrived, but fewer than 3 frames were counted during the following 8
            // s while READY. This is treated as a frozen picture.
            if (firstFrameRenderedAt != 0L
                    && renderedVideoFrames < PLAYBACK_REVEAL_MIN_FRAMES
                    && isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() == Player.STATE_READY
                    && now - firstFrameRenderedAt >= VIDEO_FROZEN_TIMEOUT_MS) {
                reportCurrentSource("failed", now - firstFrameRenderedAt,
                        "video_frozen");
                tryNextSource("video_frozen");
                return;
            }
            // The three evaluators run in order, and each returns false after it has already
            // failed the source.
            if (!evaluateMissingVideo(now)) return;
            if (!evaluateVideoStutter(now)) return;
            if (!evaluateLowFrameRate(now)) return;
            schedulePlaybackWatchdog(generation);
        }, 3_000L);
    }

    /**
     * True when the player is meant to play and nothing suppresses it, whether or not it is ready
     * yet.
     */
    private boolean isActivelyPlaying() {
        return player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason()
                        == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    /**
     * Applies only before the first frame, while the player reports playing and 10 s after the
     * attempt started. It fails either when tracks are known but none of them is selected video,
     * or when video is selected yet still nothing has rendered. With no tracks known at all it
     * keeps waiting.
     */
    private boolean evaluateMissingVideo(long now) {
        if (firstFrameRenderedAt != 0L) return true;
        if (!player.isPlaying()) return true;
        if (now - sourceStartedAt < NO_VIDEO_TIMEOUT_MS) return true;
        if (!hasSelectedVideoTrack() && !player.getCurrentTracks().getGroups().isEmpty()) {
            reportCurrentSource("failed", now - sourceStartedAt, "no_video");
            tryNextSource("no_video");
            return false;
        }
        if (hasSelectedVideoTrack()) {
            // Video is selected but no frame has rendered after the startup grace period.
            reportCurrentSource("failed", now - sourceStartedAt, "no_video");
            tryNextSource("no_video");
            return false;
        }
        return true;
    }

    /**
     * Mean frame rate from the first frame. For example, 100 callback frames over 12 000 ms gives
     * 100 × 1000 / 12000 ≈ 8.3 fps, which is below 12 and fails with low_fps. It is checked only
     * while READY, playing and actively wanted.
     */
    private boolean evaluateLowFrameRate(long now) {
        if (firstFrameRenderedAt == 0L) return true;
        long elapsed = now - firstFrameRenderedAt;
        if (elapsed < LOW_FPS_GRACE_MS) return true;
        if (!isActivelyPlaying()
                || player.getPlaybackState() != Player.STATE_READY
                || !player.isPlaying()) return true;
        double fps = totalVideoFrames * 1_000d / elapsed;
        if (fps < LOW_FPS_MIN_FPS) {
            reportCurrentSource("failed", elapsed, "low_fps");
            tryNextSource("low_fps");
            return false;
        }
        return true;
    }

    private boolean hasSelectedVideoTrack() {
        return hasSelectedTrack(C.TRACK_TYPE_VIDEO);
    }

    /**
     * True if any track group of the given type is currently selected. The playback report uses it
     * for both video and audio.
     */
    private boolean hasSelectedTrack(@C.TrackType int trackType) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == trackType && group.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the media item at the event's window and compares its mediaId with the current
     * generation's. Events with an empty timeline or an out-of-range window are never treated as
     * current.
     */
    private boolean isCurrentPlaybackEvent(AnalyticsListener.EventTime eventTime) {
        if (eventTime.timeline.isEmpty() || eventTime.windowIndex < 0
                || eventTime.windowIndex >= eventTime.timeline.getWindowCount()) return false;
        Timeline.Window window = new Timeline.Window();
        eventTime.timeline.getWindow(eventTime.windowIndex, window);
        return ("playback-" + playbackGeneration).equals(window.mediaItem.mediaId);
    }

    /**
     * Keeps at most one pending check per generation. The posted check clears that marker first,
     * so a failed check can reschedule itself every 200 ms until the picture is stable and fresh.
     * For example, with a first frame at t and 3 counted frames, the cover lifts at the first
     * check after t + 600 ms whose newest frame is at most 500 ms old.
     */
    private void schedulePlaybackReveal(long generation) {
        if (!playbackTransitionCovered || generation != playbackGeneration
                || playbackRevealScheduledGeneration == generation) return;
        playbackRevealScheduledGeneration = generation;
        mainHandler.postDelayed(() -> {
            if (generation != playbackGeneration) return;
            playbackRevealScheduledGeneration = -1L;
            if (!playbackTransitionCovered || firstFrameRenderedAt == 0L
                    || player.getPlaybackState() != Player.STATE_READY
                    || !player.isPlaying()) return;
            long now = SystemClock.elapsedRealtime();
            boolean stableAge = renderedVideoFrames >= PLAYBACK_REVEAL_MIN_FRAMES
                    && now - firstFrameRenderedAt >= PLAYBACK_REVEAL_MIN_AGE_MS;
            boolean freshFrame = now - lastVideoFrameAt
                    <= PLAYBACK_REVEAL_MAX_FRAME_AGE_MS;
            if (!stableAge || !freshFrame) {
                schedulePlaybackReveal(generation);
                return;
            }
            revealPlaybackLoading(generation);
        }, PLAYBACK_REVEAL_CHECK_MS);
    }

    /**
     * Frame callbacks update the volatile heartbeat and the total on the player's callback thread.
     * Only while the cover is shown do they post to the main thread to count rendered frames and
     * schedule the reveal, so renderedVideoFrames stops growing once the cover is gone.
     */
    private void installVideoFrameMetadataListener(long generation) {
        clearVideoFrameMetadataListener();
        videoFrameMetadataListener = (presentationTimeUs, releaseTimeNs, format,
                mediaFormat) -> {
            if (generation != playbackGeneration) return;
            videoFrameTicksSeen = true;
            lastVideoFrameAt = SystemClock.elapsedRealtime();
            totalVideoFrames += 1L;
            if (!playbackTransitionCovered) return;
            mainHandler.post(() -> {
                if (!playbackTransitionCovered || generation != playbackGeneration
                        || firstFrameRenderedAt == 0L) return;
                renderedVideoFrames += 1;
                videoFrameTicksSeen = true;
                lastVideoFrameAt = SystemClock.elapsedRealtime();
                schedulePlaybackReveal(generation);
            });
        };
        player.setVideoFrameMetadataListener(videoFrameMetadataListener);
    }

    /**
     * The listener is kept until removal succeeds. Without a player it is left as is.
     */
    private void clearVideoFrameMetadataListener() {
        if (videoFrameMetadataListener != null && player != null) {
            player.clearVideoFrameMetadataListener(videoFrameMetadataListener);
            videoFrameMetadataListener = null;
        }
    }

    /**
     * Compares frames dropped since the first frame with the count expected at the assumed 25 fps.
     * The check starts 15 s after the first frame, and a "stalled" report at 35% or more is sent
     * only once per attempt.
     */
    private boolean evaluateVideoStutter(long now) {
        if (firstFrameRenderedAt == 0L || !player.isPlaying()) return true;
        long elapsed = now - firstFrameRenderedAt;
        if (elapsed < STUTTER_WINDOW_MS) return true;
        long expectedFrames = elapsed * STUTTER_ASSUMED_FPS / 1_000L;
        if (expectedFrames <= 0) return true;
        int droppedPercent = (int) (droppedFramesSinceFirstFrame * 100L / expectedFrames);
        if (droppedPercent >= STUTTER_SWITCH_PERCENT) {
            reportCurrentSource("failed", elapsed, "video_stutter");
            tryNextSource("video_stutter");
            return false;
        }
        if (droppedPercent >= STUTTER_REPORT_PERCENT && !stutterReported) {
            stutterReported = true;
            reportCurrentSource("stalled", elapsed, "video_stutter");
        }
        return true;
    }

    /**
     * Every buffering transition shows the cover again, but an episode that is already running
     * keeps its start time and is counted only once.
     */
    private void handleBufferingStarted() {
        showPlaybackLoading();
        if (bufferingStartedAt != 0L) return;
        bufferingStartedAt = SystemClock.elapsedRealtime();
        currentBufferEvents += 1;
    }

    /**
     * Buffering of 3 s or more is reported only as a rebuffer after a first READY. Each READY adds
     * the finished episode to the running total and schedules a 30 s confirmation. If the
     * confirmation finds the same generation still playing with a rendered frame, the source is
     * remembered, the systemic count is cleared and "normal" is reported. Repeat confirmations are
     * filtered by reportCurrentSource's duplicate-status check.
     */
    private void handlePlaybackReady() {
        long duration = currentBufferingDuration();
        if (currentSourceReady && duration >= 3_000L) {
            reportCurrentSource("stalled", duration, "");
        }
        totalBufferingMs += duration;
        bufferingStartedAt = 0L;
        currentSourceReady = true;
        long generation = playbackGeneration;
        schedulePlaybackReveal(generation);
        mainHandler.postDelayed(() -> {
            if (generation == playbackGeneration && player.getPlaybackState()
                    == Player.STATE_READY && player.isPlaying()
                    && firstFrameRenderedAt != 0L) {
                markPlaybackHealthy();
                if (currentChannel != null) {
                    rememberSource(currentChannel, currentSourceIndex);
                }
                reportCurrentSource("normal", 0L, "");
            }
        }, NORMAL_CONFIRMATION_MS);
    }

    /**
     * 0 when not buffering. Otherwise the time elapsed since the current episode began.
     */
    private long currentBufferingDuration() {
        return bufferingStartedAt == 0L ? 0L
                : SystemClock.elapsedRealtime() - bufferingStartedAt;
    }

    /**
     * Cancels any running fade and puts the cover back at full opacity, with the channel name and
     * the 1-based source number. Without a current channel nothing is shown.
     */
    private void showPlaybackLoading() {
        if (currentChannel == null || playbackLoadingText == null) return;
        playbackTransitionCovered = true;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.setAlpha(1f);
            playbackLoadingBackdrop.setBackgroundColor(Color.parseColor("#CC000000"));
            playbackLoadingBackdrop.setVisibility(View.VISIBLE);
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.setAlpha(1f);
            playbackLoadingSpinner.setVisibility(View.VISIBLE);
        }
        playbackLoadingText.animate().cancel();
        playbackLoadingText.setAlpha(1f);
        playbackLoadingText.setText(currentChannel.name + "\n线路 " + (currentSourceIndex + 1));
        playbackLoadingText.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the cover out over 200 ms. Each end action hides its view only if no newer attempt has
     * covered the screen meanwhile, so a fade that ends late cannot hide a fresh cover.
     */
    private void revealPlaybackLoading(long generation) {
        if (generation != playbackGeneration || !playbackTransitionCovered) return;
        playbackTransitionCovered = false;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.animate()
                    .alpha(0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingBackdrop.setVisibility(View.GONE);
                            playbackLoadingBackdrop.setAlpha(1f);
                        }
                    })
                    .start();
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.animate()
                    .alpha(0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingSpinner.setVisibility(View.GONE);
                            playbackLoadingSpinner.setAlpha(1f);
                        }
                    })
                    .start();
        }
        if (playbackLoadingText != null) {
            playbackLoadingText.animate().cancel();
            playbackLoadingText.animate()
                    .alpha(0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingText.setVisibility(View.GONE);
                            playbackLoadingText.setAlpha(1f);
                        }
                    })
                    .start();
        }
    }

    /**
     * Drops the cover at once without fading. Used when a whole channel has failed.
     */
    private void hidePlaybackLoading() {
        playbackTransitionCovered = false;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.setVisibility(View.GONE);
            playbackLoadingBackdrop.setAlpha(1f);
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.setVisibility(View.GONE);
            playbackLoadingSpinner.setAlpha(1f);
        }
        if (playbackLoadingText != null) {
            playbackLoadingText.animate().cancel();
            playbackLoadingText.setVisibility(View.GONE);
            playbackLoadingText.setAlpha(1f);
        }
    }

    /**
     * Sends nothing for a source index outside sourceIds, for a missing session, for a repeat of
     * the last status or for a source id of 0 or less. The values are gathered on the main thread
     * and only the upload runs on the executor, where its errors are ignored.
     */
    private void reportCurrentSource(String status, long bufferedMs, String errorCode) {
        if (currentChannel == null || currentSourceIndex < 0
                || currentSourceIndex >= currentChannel.sourceIds.size()
                || playbackSessionId.isEmpty()
                || status.equals(lastReportedStatus)) return;
        long sourceId = currentChannel.sourceIds.get(currentSourceIndex);
        if (sourceId <= 0) return;
        lastReportedStatus = status;
        if ("failed".equals(status)) currentFailureEvents += 1;

        long channelId = currentChannel.id;
        String authToken = preferences.getString(PREF_TOKEN, "");
        String requestDeviceId = deviceId();
        long nowMs = SystemClock.elapsedRealtime();
        long activeBufferingMs = currentBufferingDuration();
        // Adds the buffering still in progress and never reports less than the caller's figure,
        // because the watchdog passes its own buffering time.
        long reportedBufferingMs = Math.max(totalBufferingMs + activeBufferingMs, bufferedMs);
        long elapsedMs = Math.max(0L, nowMs - sourceStartedAt);
        long playedMs = Math.max(0L, elapsedMs - reportedBufferingMs);
        long firstFrameMs = firstFrameRenderedAt == 0L
                ? -1L : Math.max(0L, firstFrameRenderedAt - sourceStartedAt);
        JSONObject body = new JSONObject();
        try {
            body.put("eventId", UUID.randomUUID().toString());
            body.put("sessionId", playbackSessionId);
            body.put("deviceId", requestDeviceId);
            body.put("channelId", channelId);
            body.put("sourceId", sourceId);
            body.put("status", status);
            body.put("playedMs", playedMs);
            body.put("bufferingMs", reportedBufferingMs);
            body.put("bufferEvents", currentBufferEvents);
            body.put("failureEvents", currentFailureEvents);
            body.put("firstFrameMs", firstFrameMs);
            body.put("errorCode", errorCode == null ? "" : errorCode);
            body.put("hasVideo", hasSelectedTrack(C.TRACK_TYPE_VIDEO));
            body.put("hasAudio", hasSelectedTrack(C.TRACK_TYPE_AUDIO));
            body.put("videoWidth", currentVideoWidth);
            body.put("videoHeight", currentVideoHeight);
            body.put("deviceType", television ? "tv" : "phone");
            body.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            body.put("model", Build.MODEL == null ? "" : Build.MODEL);
            body.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            body.put("sdkInt", Build.VERSION.SDK_INT);
            body.put("networkType", currentNetworkType());
        } catch (JSONException ignored) {
            return;
        }
        executor.execute(() -> {
            try {
                api.reportPlayback(body, authToken);
            } catch (Exception ignored) {
                // Playback reporting must never affect the user interface.
            }
        });
    }

    /**
     * Closes a session only if it hasn't already ended as failed, switched or stopped. A source
     * that already failed is therefore not reported again when the user leaves it.
     */
    private void finishCurrentSession(String finalStatus, String errorCode) {
        if (!playbackSessionId.isEmpty()
                && !"failed".equals(lastReportedStatus)
                && !"switched".equals(lastReportedStatus)
                && !"stopped".equals(lastReportedStatus)) {
            reportCurrentSource(finalStatus, currentBufferingDuration(), errorCode);
        }
    }

    /**
     * VPN is checked first, so a VPN running over Wi-Fi reports "vpn". Having no active network
     * reports "offline".
     */
    private String currentNetworkType() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return "other";
        Network network = manager.getActiveNetwork();
        if (network == null) return "offline";
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) return "other";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        return "other";
    }

    /**
     * Cycles auto → 16:9 → fill → 4:3 → auto. The new mode is saved before it is applied.
     */
    private void cycleAspectMode() {
        switch (aspectMode) {
            case ASPECT_AUTO:
                aspectMode = ASPECT_UNIFY_16_9;
                break;
            case ASPECT_UNIFY_16_9:
                aspectMode = ASPECT_FILL;
                break;
            case ASPECT_FILL:
                aspectMode = ASPECT_FORCE_4_3;
                break;
            case ASPECT_FORCE_4_3:
            default:
                aspectMode = ASPECT_AUTO;
                break;
        }
        preferences.edit().putInt(PREF_ASPECT_MODE, aspectMode).apply();
        applyAspectMode();
        Toast.makeText(this, "画面比例：" + aspectLabel(), Toast.LENGTH_SHORT).show();
    }

    private String aspectLabel() {
        switch (aspectMode) {
            case ASPECT_UNIFY_16_9:
                return "统一 16:9";
            case ASPECT_FILL:
                return "铺满屏幕";
            case ASPECT_FORCE_4_3:
                return "强制 4:3";
            case ASPECT_AUTO:
            default:
                return "自适应";
        }
    }

    /**
     * Fixed modes force a frame ratio with FIT, and fill clears the ratio and stretches. Auto
     * computes width × pixel ratio / height. For example, 1440×1080 with a pixel ratio of 4/3
     * gives 1920 / 1080 ≈ 1.78. An unknown height gives 0. It runs again after every video size
     * change.
     */
    private void applyAspectMode() {
        switch (aspectMode) {
            case ASPECT_UNIFY_16_9:
                setContentAspectRatio(16f / 9f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            case ASPECT_FILL:
                setContentAspectRatio(0f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case ASPECT_FORCE_4_3:
                setContentAspectRatio(4f / 3f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            case ASPECT_AUTO:
            default:
                // The video's own ratio, as the player view sets it, so the picture stays fitted.
                VideoSize size = player == null ? VideoSize.UNKNOWN : player.getVideoSize();
                setContentAspectRatio(size.height == 0 ? 0f
                        : size.width * size.pixelWidthHeightRatio / size.height);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
        }
        resizeModeSetting.setText("画面比例：" + aspectLabel());
    }

    private void setContentAspectRatio(float ratio) {
        if (contentFrame != null) contentFrame.setAspectRatio(ratio);
    }

    /**
     * Guards against stored values that match no mode.
     */
    private static boolean isKnownAspectMode(int value) {
        return value == ASPECT_AUTO || value == ASPECT_UNIFY_16_9
                || value == ASPECT_FILL || value == ASPECT_FORCE_4_3;
    }

    /**
     * The flag flips the sign that dispatchKeyEvent uses for D-pad up and down, and it is saved at
     * once.
     */
    private void toggleReverseChannelKeys() {
        reverseTvChannelKeys = !reverseTvChannelKeys;
        preferences.edit()
                .putBoolean(PREF_REVERSE_TV_CHANNEL_KEYS, reverseTvChannelKeys)
                .apply();
        updateReverseChannelKeysLabel();
        Toast.makeText(this,
                reverseTvChannelKeys ? "已反转上下键：按上切换到下一个频道" : "已恢复默认上下键方向",
                Toast.LENGTH_SHORT).show();
    }

    private void updateReverseChannelKeysLabel() {
        reverseChannelKeysSetting.setText("反转上下键：" + (reverseTvChannelKeys ? "开" : "关"));
    }

    /**
     * The dialog cannot be dismissed without a choice: one button closes the activity, the other
     * reruns the whole startApp.
     */
    private void showStartupError(String message) {
        if (isDestroyed()) return;
        loadingText.setText("网络连接失败");
        new AlertDialog.Builder(this)
                .setTitle("暂时无法连接服务")
                .setMessage(safeNetworkMessage(message))
                .setCancelable(false)
                .setNegativeButton("退出", (dialog, which) -> finish())
                .setPositiveButton("重试", (dialog, which) -> startApp())
                .show();
    }

    /**
     * Only the listed known messages are shown as they are. Any other text, including raw
     * exception messages, is replaced by the generic network message.
     */
    private String safeNetworkMessage(String message) {
        if ("网络连接异常，请检查网络后重试".equals(message)
                || "网络连接超时，请检查网络后重试".equals(message)
                || "服务响应超时，请稍后重试".equals(message)
                || "服务响应异常，请稍后重试".equals(message)
                || "服务暂时不可用，请稍后重试".equals(message)
                || "请求已取消，请重试".equals(message)) {
            return message;
        }
        return "网络连接异常，请检查网络后重试";
    }

    private void showAuthDialog(boolean forced) {
        // Only one sign-in dialog exists at a time. The dismiss listener and a successful sign-in
        // both clear the reference.
        if (authDialog != null && authDialog.isShowing()) return;
        View authView = LayoutInflater.from(this).inflate(R.layout.dialog_auth, null);
        EditText accountInput = authView.findViewById(R.id.auth_account);
        EditText codeInput = authView.findViewById(R.id.verification_code);
        TextView title = authView.findViewById(R.id.auth_title);
        TextView hint = authView.findViewById(R.id.auth_hint);
        TextView error = authView.findViewById(R.id.auth_error);
        Button phoneTab = authView.findViewById(R.id.phone_login_tab);
        Button emailTab = authView.findViewById(R.id.email_login_tab);
        Button sendButton = authView.findViewById(R.id.send_code_button);
        Button submitButton = authView.findViewById(R.id.auth_submit_button);

        // Single-element arrays carry mutable per-dialog state into the lambdas: the mode, the
        // account typed in each mode, and a counter that cancels running countdowns.
        final boolean[] emailMode = {false};
        final String[] phoneInput = {""};
        final String[] emailInput = {""};
        final int[] verificationGeneration = {0};

        title.setText(forced ? "登录 TVeasy" : "切换登录账号");
        hint.setText(forced
                ? "验证码验证后自动注册或登录" : "选择手机或邮箱验证码登录");

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(authView);
        // A forced sign-in cannot be cancelled. Switching accounts from settings can.
        dialog.setCancelable(!forced);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.min(dp(448),
                    getResources().getDisplayMetrics().widthPixels - dp(24)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Switching tabs saves what was typed in the old mode and restores it for the new one,
        // stops any countdown by bumping the counter, re-enables sending and clears the code
        // field.
        View.OnClickListener tabListener = view -> {
            boolean nextEmail = view.getId() == R.id.email_login_tab;
            if (nextEmail == emailMode[0]) return;
            if (emailMode[0]) emailInput[0] = accountInput.getText().toString();
            else phoneInput[0] = accountInput.getText().toString();
            emailMode[0] = nextEmail;
            verificationGeneration[0] += 1;
            sendButton.setText("获取验证码");
            sendButton.setEnabled(true);
            codeInput.setText("");
            error.setVisibility(View.GONE);
            updateAuthMode(emailMode[0], accountInput, phoneTab, emailTab, hint,
                    emailMode[0] ? emailInput[0] : phoneInput[0]);
        };
        phoneTab.setOnClickListener(tabListener);
        emailTab.setOnClickListener(tabListener);

        // TV remote navigation: left and right switch to the phone and email tabs, while up and
        // down move through a fixed order of account, send, code and submit, clamped at both ends.
        // From outside that order, focus goes to the account field.
        if (television) {
            View[] orderedFocus =
                    new View[] { accountInput, sendButton, codeInput, submitButton };
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    phoneTab.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    emailTab.performClick();
                    return true;
                }
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                        && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                int focusedIndex = -1;
                for (int index = 0; index < orderedFocus.length; index++) {
                    if (orderedFocus[index].hasFocus()) {
                        focusedIndex = index;
                        break;
                    }
                }
                int direction = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                int targetIndex = focusedIndex < 0 ? 0
                        : Math.max(0, Math.min(orderedFocus.length - 1,
                                focusedIndex + direction));
                orderedFocus[targetIndex].requestFocus();
                return true;
            });
        }

        // The account is normalised and validated before sending. The button stays disabled until
        // the countdown ends or the request fails, and results are dropped once the dialog is
        // gone.
        sendButton.setOnClickListener(view -> {
            boolean sendToEmail = emailMode[0];
            String account = normalizedLoginAccount(accountInput, sendToEmail);
            if (!validLoginAccount(account, sendToEmail)) {
                showAuthError(error, sendToEmail ? "请输入有效的邮箱地址" : "请输入有效的中国大陆手机号");
                return;
            }
            sendButton.setEnabled(false);
            showAuthMessage(error, "正在发送验证码…", false);
            executor.execute(() -> {
                try {
                    ApiClient.ApiResponse response = sendToEmail
                            ? api.sendEmailCode(account, deviceId())
                            : api.sendSmsCode(account, deviceId());
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        if (response.isSuccessful()) {
                            showAuthMessage(error,
                                    sendToEmail ? "验证码已发送，请检查邮箱和垃圾邮件" : "验证码已发送，请检查手机短信",
                                    true);
                            startVerificationCountdown(sendButton, dialog, verificationGeneration);
                            codeInput.requestFocus();
                        } else {
                            showAuthError(error, response.errorMessage());
                            sendButton.setEnabled(true);
                        }
                    });
                } catch (Exception sendError) {
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        showAuthError(error, safeOperationError(sendError.getMessage()));
                        sendButton.setEnabled(true);
                    });
                }
            });
        });

        // Requires a valid account and exactly 6 digits. On success the returned token is stored,
        // the dialog closes and startApp loads channels with the new session.
        submitButton.setOnClickListener(view -> {
            boolean submitToEmail = emailMode[0];
            String account = normalizedLoginAccount(accountInput, submitToEmail);
            String code = codeInput.getText().toString().trim();
            if (!validLoginAccount(account, submitToEmail)) {
                showAuthError(error, submitToEmail ? "请输入有效的邮箱地址" : "请输入有效的中国大陆手机号");
                return;
            }
            if (!code.matches("\\d{6}")) {
                showAuthError(error, "请输入 6 位验证码");
                return;
            }
            sendButton.setEnabled(false);
            submitButton.setEnabled(false);
            showAuthMessage(error, "正在验证并登录…", false);
            executor.execute(() -> {
                try {
                    ApiClient.ApiResponse response = submitToEmail
                            ? api.emailAuth(account, code, deviceId())
                            : api.smsAuth(account, code, deviceId());
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        if (response.isSuccessful()) {
                            preferences.edit()
                                    .putString(PREF_TOKEN, response.body.optString("token"))
                                    .apply();
                            dialog.dismiss();
                            authDialog = null;
                            startApp();
                        } else {
                            showAuthError(error, response.errorMessage());
                            sendButton.setEnabled(true);
                            submitButton.setEnabled(true);
                        }
                    });
                } catch (Exception loginError) {
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        showAuthError(error, safeOperationError(loginError.getMessage()));
                        sendButton.setEnabled(true);
                        submitButton.setEnabled(true);
                    });
                }
            });
        });

        dialog.setOnDismissListener(ignored -> authDialog = null);
        authDialog = dialog;
        dialog.show();
        // The window size is applied again once the dialog is shown: 448 dp, capped at the screen
        // width minus 24 dp. For example, a 360 dp-wide screen gets 336 dp.
        if (window != null) {
            window.setLayout(Math.min(dp(448),
                    getResources().getDisplayMetrics().widthPixels - dp(24)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        accountInput.requestFocus();
    }

    /**
     * Restyles the tabs for the selected mode and resets the account field. The length limit is
     * 254 characters for email and 11 digits for phone, and the field keeps the text saved for
     * that mode with the cursor at the end.
     */
    private void updateAuthMode(boolean emailMode, EditText accountInput, Button phoneTab,
            Button emailTab, TextView hint, String preservedInput) {
        phoneTab.setBackgroundResource(emailMode
                ? R.drawable.group_normal : R.drawable.group_selected);
        emailTab.setBackgroundResource(emailMode
                ? R.drawable.group_selected : R.drawable.group_normal);
        phoneTab.setTextColor(getColor(emailMode
                ? R.color.text_secondary : R.color.text_primary));
        emailTab.setTextColor(getColor(emailMode
                ? R.color.text_primary : R.color.text_secondary));
        accountInput.setInputType(emailMode
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                : InputType.TYPE_CLASS_PHONE);
        accountInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(emailMode ? 254 : 11)
        });
        accountInput.setHint(emailMode ? "邮箱地址" : "手机号");
        accountInput.setText(preservedInput);
        accountInput.setSelection(accountInput.length());
        hint.setText(emailMode
                ? "邮箱验证码验证后自动注册或登录"
                : "短信验证码验证后自动注册或登录");
        accountInput.requestFocus();
    }

    /**
     * Email is trimmed and lower-cased. Phone keeps digits only, so "139-1234-5678" becomes
     * "13912345678".
     */
    private String normalizedLoginAccount(EditText accountInput, boolean emailMode) {
        String value = accountInput.getText().toString().trim();
        return emailMode ? value.toLowerCase() : value.replaceAll("\\D", "");
    }

    /**
     * Phone numbers must have 11 digits, starting with 1 followed by a digit from 3 to 9.
     */
    private boolean validLoginAccount(String account, boolean emailMode) {
        return emailMode
                ? Patterns.EMAIL_ADDRESS.matcher(account).matches()
                : account.matches("1[3-9]\\d{9}");
    }

    /**
     * An empty or missing server message is replaced by a generic failure text.
     */
    private void showAuthError(TextView errorView, String message) {
        showAuthMessage(errorView,
                message == null || message.isEmpty() ? "操作失败，请重试" : message, false);
    }

    /**
     * Same whitelist as safeNetworkMessage, with a different generic fallback for sign-in actions.
     */
    private String safeOperationError(String message) {
        if ("网络连接异常，请检查网络后重试".equals(message)
                || "网络连接超时，请检查网络后重试".equals(message)
                || "服务响应超时，请稍后重试".equals(message)
                || "服务响应异常，请稍后重试".equals(message)
                || "服务暂时不可用，请稍后重试".equals(message)
                || "请求已取消，请重试".equals(message)) {
            return message;
        }
        return "操作失败，请稍后重试";
    }

    private void showAuthMessage(TextView textView, String message, boolean success) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        textView.setTextColor(Color.parseColor(success ? "#FF70EDBD" : "#FFFF8888"));
    }

    /**
     * Each countdown takes a new counter value. A tab switch or a later send increments the
     * counter, which ends older countdowns at their next tick, and a closed dialog ends them too.
     * The button shows 60, then 59 down to 1 once per second, and is then re-enabled for another
     * send.
     */
    private void startVerificationCountdown(
            Button button, Dialog dialog, int[] verificationGeneration) {
        final int generation = ++verificationGeneration[0];
        final int[] remaining = {60};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing() || generation != verificationGeneration[0]) return;
                remaining[0] -= 1;
                if (remaining[0] <= 0) {
                    button.setText("重新获取");
                    button.setEnabled(true);
                    return;
                }
                button.setText(remaining[0] + " 秒");
                mainHandler.postDelayed(this, 1_000L);
            }
        };
        button.setText("60 秒");
        mainHandler.postDelayed(tick, 1_000L);
    }

    /**
     * Uses the platform's per-device id when available. Otherwise a random UUID is created once
     * and kept in preferences, so the id stays stable across launches. The prefixes tell the two
     * kinds apart.
     */
    private String deviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) return "android-" + androidId;
        String fallback = preferences.getString(PREF_FALLBACK_DEVICE, "");
        if (fallback.isEmpty()) {
            fallback = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_FALLBACK_DEVICE, fallback).apply();
        }
        return "install-" + fallback;
    }

    /**
     * Rounds to whole pixels. For example, a density of 2.75 turns 55 dp into 151 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Android 11 and newer use the insets controller, where the bars reappear briefly on a swipe.
     * Older versions use the sticky immersive flags.
     */
    private void hideSystemUi() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Only key-down events are handled here. While an update blocks, every key takes the default
     * path. While onboarding is shown, all keys are consumed and only confirm or back dismiss it.
     * Back closes an open panel, Menu toggles settings, and inside the channel panel left and
     * right jump between the group and channel columns. The playback shortcuts apply on TV with no
     * panel open.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        if (updateBlocking) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        if (onboardingVisible()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                dismissOnboarding();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && panelVisible()) {
            hidePanels();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settingsPanel.getVisibility() == View.VISIBLE) hidePanels();
            else showSettingsPanel();
            return true;
        }
        if (channelPanel.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelList.hasFocus()) {
                focusActiveGroupItem();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && groupList.hasFocus()) {
                focusActiveChannelItem();
                return true;
            }
        }
        if (!television || panelVisible()) return super.dispatchKeyEvent(event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                showChannelPanel();
                return true;
            // By default up goes to the previous channel and down to the next. The reverse setting
            // swaps the two.
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(reverseTvChannelKeys ? 1 : -1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(reverseTvChannelKeys ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchSource(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchSource(1);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (updateManager != null) updateManager.onResume();
        // Resumes only when a channel exists and no required update is blocking. onPause always
        // pauses, so playback never runs in the background.
        if (!updateBlocking && player != null && currentChannel != null) player.play();
    }

    @Override
    protected void onPause() {
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending watchdogs, reveals, countdowns and channel switches. The generation and
        // request id bumps make running resolves, retries and prefetches discard their results.
        mainHandler.removeCallbacksAndMessages(null);
        playbackGeneration += 1L;
        if (player != null) {
            clearVideoFrameMetadataListener();
            player.release();
        }
        // Shutting down the executors interrupts their running tasks and stops any queued work
        // from starting.
        if (updateManager != null) updateManager.shutdown();
        miguPrefetchRequestId += 1L;
        miguPrefetchCache.clear();
        miguPrefetchExecutor.shutdownNow();
        executor.shutdownNow();
        super.onDestroy();
    }
}
