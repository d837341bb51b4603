/*
 * Drives the playback screen under Robolectric against the fake server: channel and group panels,
 * D-pad and swipe channel or source switching, resolver-backed sources, retry and fallback on
 * failures, status reports and player rebuilds. Each test signs in through the base class, often
 * stores a last channel or source in preferences, launches, and then checks which playlist or API
 * paths the app requested and which toasts it showed. The helpers below send key and touch events
 * and read RecyclerView rows, and each one idles the looper afterwards so that the UI has reacted
 * before the next assertion. The tests marked with the television qualifier run with a TV
 * configuration.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {
    /**
     * Sends only ACTION_DOWN, which is the event the activity is expected to act on.
     */
    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /**
     * Sends a zero-duration touch from (400,400) to (400+dx, 400+dy) on the centre zone. A
     * negative dx is a leftward swipe and a negative dy is an upward one.
     */
    private void swipe(float dx, float dy) {
        View zone = activity.findViewById(R.id.center_touch_zone);
        long now = SystemClock.uptimeMillis();
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 400, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
        idle();
    }

    /**
     * The row must already be laid out: findViewHolderForAdapterPosition returns null for a row
     * that is not, and the cast would then fail.
     */
    private String rowText(int listId, int position, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId))
                .getText().toString();
    }

    private void clickRow(int listId, int position) {
        ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView
                .performClick();
        idle();
    }

    /**
     * Registers the Migu and Tianjin resolver routes, each answering with a playlist on this same
     * server. The Tianjin address uses the host name localhost instead of 127.0.0.1.
     */
    private void resolveMiguAndTianjin() {
        server.on("/migu/play", 200, "{\"url\":\"" + server.url() + "/hls/m555.m3u8\"}");
        server.on("/tianjin/live", 200, "{\"url\":\"" + server.url().replace("127.0.0.1", "localhost")
                + "/hls/tj.m3u8\"}");
    }

    /**
     * With last channel 22 stored, the panel is expected to open on that channel's group, whose
     * first row is numbered 1 and the next 9. Switching to group 0 shows CCTV-1 with its source
     * summary, and picking row 1 closes the panel and requests 12a.
     */
    @Test public void channelPanelOpensOnThePlayingGroupAndPlaysThePick() {
        signedIn("");
        resolveMiguAndTianjin();
        prefs().edit().putLong("last_channel_id", 22).commit();
        launchPlaying();
        click(R.id.left_touch_zone);
        assertTrue(shown(R.id.channel_panel));
        assertEquals("1", rowText(R.id.channel_list, 0, R.id.channel_number));
        assertEquals("天津卫视", rowText(R.id.channel_list, 0, R.id.channel_title));
        assertEquals("9", rowText(R.id.channel_list, 1, R.id.channel_number));
        clickRow(R.id.group_list, 0);
        assertEquals("CCTV-1", rowText(R.id.channel_list, 0, R.id.channel_title));
        assertEquals("央视 · 源3-1 · 1080P", rowText(R.id.channel_list, 0, R.id.channel_source_count));
        assertEquals("2", rowText(R.id.group_list, 0, R.id.group_count));
        clickRow(R.id.channel_list, 1);
        assertFalse(shown(R.id.channel_panel));
        assertEquals("/hls/12a.m3u8", nextRequest("/hls/", 1));
    }

    @Config(qualifiers = "television")
    @Test public void upDownKeysWrapAcrossGroupsAndCanBeReversed() {
        signedIn("");
        resolveMiguAndTianjin();
        launchPlaying();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("/hls/m555.m3u8", nextRequest("/hls/", 1));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("/hls/11a.m3u8?t=1", nextRequest("/hls/", 2));
        click(R.id.reverse_channel_keys_setting);
        assertEquals("反转上下键：开", text(R.id.reverse_channel_keys_setting));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("/hls/12a.m3u8", nextRequest("/hls/", 3));
    }

    @Config(qualifiers = "television")
    @Test public void menuBackAndOpenPanelsComeBeforeChannelKeys() {
        signedIn("");
        launchPlaying();
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.settings_panel));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.settings_panel));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.channel_panel));
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.channel_panel));
        assertTrue(shown(R.id.settings_panel));
        assertEquals(0, requestCount("/hls/12"));
        assertFalse(activity.isFinishing());
    }

    /**
     * A left swipe moves to source 2 (11b). Two right swipes are expected to wrap to source 3,
     * whose address goes through the nmtv resolve endpoint, so the test waits for that request.
     * The saved key must then survive a relaunch, and an upward swipe afterwards changes the
     * channel to 12a.
     */
    @Test public void swipesSwitchSourcesWrappingAndTheChoiceIsRemembered() {
        signedIn("");
        launchPlaying();
        swipe(-300, 0);
        assertTrue(ShadowToast.showedToast("正在切换到线路 2"));
        assertEquals("/hls/11b.m3u8", nextRequest("/hls/", 1));
        swipe(300, 0);
        swipe(300, 0);
        nextRequest("/api/tv/resolve/nmtv/", 0);
        assertEquals(server.url() + "/api/tv/resolve/nmtv/11c", prefs().getString("last_source_key_11", ""));
        controller.pause().stop().destroy();
        launch();
        nextRequest("/api/tv/resolve/nmtv/", 1);
        assertEquals(3, requestCount("/hls/"));
        swipe(0, -300);
        assertEquals("/hls/12a.m3u8", nextRequest("/hls/", 3));
    }

    /**
     * The remembered source 3 is tried first, and its resolve request must carry the app
     * User-Agent and the nmtv Referer. While it resolves, the loading backdrop names the channel
     * and source. The 404 from the resolver then drops to 11a, whose request carries no Referer.
     */
    @Test public void rememberedHlsSourceGoesFirstWithAgentRefererAndCover() {
        signedIn("");
        prefs().edit().putString("last_source_key_11", server.url() + "/api/tv/resolve/nmtv/11c").commit();
        server.on("/api/tv/resolve/nmtv/", 404, "");
        launch();
        idleUntil(() -> requestCount("/api/tv/resolve/nmtv/") > 0);
        FakeServer.Request nmtv = server.requests("/api/tv/resolve/nmtv/").get(0);
        assertEquals("TVeasy-Android/0.5.2", nmtv.header("User-Agent"));
        assertEquals("https://www.nmtv.cn/", nmtv.header("Referer"));
        assertTrue(shown(R.id.playback_loading_backdrop));
        assertEquals("CCTV-1\n线路 3", text(R.id.playback_loading_text));
        assertEquals("/hls/11a.m3u8?t=1", nextRequest("/hls/", 0));
        assertEquals("", server.requests("/hls/").get(0).header("Referer"));
    }

    /**
     * Channel 21 resolves via the Tianjin route with key=tjws, and the returned playlist is
     * fetched with a Tianjin-specific User-Agent.
     */
    @Test public void tianjinKeyIsResolvedAndPlayedWithItsAgent() {
        signedIn("");
        resolveMiguAndTianjin();
        prefs().edit().putLong("last_channel_id", 21).commit();
        launchPlaying();
        assertEquals("key=tjws", server.requests("/tianjin/live").get(0).query);
        assertEquals("/hls/tj.m3u8", nextRequest("/hls/", 0));
        assertEquals("TianjinLive-Android/1.0", server.requests("/hls/").get(0).header("User-Agent"));
    }

    /**
     * No Migu resolve may happen before the first frame, so the test fires the first-frame
     * callback on the analytics collector by hand. The 300 ms real sleep gives the prefetch reply
     * time to arrive before the swipe. The first switch must use the prefetched address without a
     * second resolve, and switching away and back must resolve again because the prefetched
     * address is only used once.
     */
    @Test public void miguAddressIsPrefetchedAfterTheFirstFrameAndUsedOnce() throws Exception {
        signedIn("");
        resolveMiguAndTianjin();
        prefs().edit().putLong("last_channel_id", 21).commit();
        launchPlaying();
        assertEquals(0, requestCount("/migu/play"));
        ((ExoPlayer) player()).getAnalyticsCollector().onRenderedFirstFrame(new Object(), 0L);
        idleUntil(() -> requestCount("/migu/play") == 1);
        assertEquals("programId=555", server.requests("/migu/play").get(0).query);
        Thread.sleep(300);
        idle();
        swipe(0, -300);
        assertEquals("/hls/m555.m3u8", nextRequest("/hls/", 1));
        assertEquals(1, requestCount("/migu/play"));
        swipe(0, 300);
        swipe(0, -300);
        idleUntil(() -> requestCount("/migu/play") == 2);
    }

    /**
     * Channel A has a source at port 1, away from the fake server, and a source that answers 404.
     * Source 1 is expected to get one retry and then hand over to source 2. Source 2 is not
     * retried, and playback moves on to channel B.
     */
    @Test public void failingSourceIsRetriedOnceThenTheNextSourceThenTheNextChannel() {
        signedIn("[{\"id\":1,\"name\":\"G\",\"channels\":[{\"id\":1,\"name\":\"A\",\"sources\":["
                + "{\"id\":1,\"url\":\"http://127.0.0.1:1/a.m3u8\"},{\"id\":2,\"url\":\"{s}/hls/gone.m3u8\"}]},"
                + "{\"id\":2,\"name\":\"B\",\"sources\":[{\"id\":3,\"url\":\"{s}/hls/b.m3u8\"}]}]}]", "");
        server.on("/hls/gone", 404, "");
        launch();
        idleUntil(() -> requestCount("/hls/b.m3u8") > 0);
        assertTrue(ShadowToast.showedToast("线路 1 播放异常，正在重试"));
        assertTrue(ShadowToast.showedToast("线路 1 播放失败，自动切换到线路 2"));
        assertFalse(ShadowToast.showedToast("线路 2 播放异常，正在重试"));
        assertTrue(ShadowToast.showedToast("播放失败，已上报，自动切换到B"));
    }

    /**
     * Channel A's only source fails, which schedules a switch to B. The activity is destroyed once
     * that toast shows, and 2 seconds of clock time later no playlist may have been requested, so
     * the pending switch must have been cancelled.
     */
    @Test public void aPendingChannelSwitchIsDroppedWhenTheAppIsLeft() {
        signedIn("[{\"id\":1,\"name\":\"G\",\"channels\":[{\"id\":1,\"name\":\"A\",\"sources\":["
                + "{\"id\":1,\"url\":\"http://127.0.0.1:1/a.m3u8\"}]},"
                + "{\"id\":2,\"name\":\"B\",\"sources\":[{\"id\":3,\"url\":\"{s}/hls/b.m3u8\"}]}]}]", "");
        launch();
        idleUntil(() -> ShadowToast.showedToast("播放失败，已上报，自动切换到B"));
        controller.pause().stop().destroy();
        controller = null;
        long end = SystemClock.elapsedRealtime() + 2_000;
        idleUntil(() -> SystemClock.elapsedRealtime() > end);
        assertEquals(0, requestCount("/hls/"));
    }

    /**
     * Source 50 never gets past buffering, and the app reports starting, stalled and failed once
     * each. The failure carries the bearer token, channel and source ids, buffer_timeout, at least
     * 15 s of buffering and -1 for the first frame, then playback falls back to the second source.
     * A further 20 s must add no report and no second request for b.
     */
    @Test public void reportsEachStatusChangeOnceAndStopsWhenAllFailed() throws Exception {
        signedIn("[{\"id\":1,\"name\":\"G\",\"channels\":[{\"id\":5,\"name\":\"A\",\"sources\":["
                + "{\"id\":50,\"url\":\"{s}/hls/a.m3u8\"},{\"id\":0,\"url\":\"{s}/hls/b.m3u8\"}]}]}]", "");
        server.on("/api/tv/playback-report", 200, "{}");
        launchPlaying();
        nextRequest("/hls/b.m3u8", 0);
        idleUntil(() -> requestCount("/api/tv/playback-report") == 3);
        List<String> statuses = new ArrayList<>();
        for (FakeServer.Request report : server.requests("/api/tv/playback-report")) {
            statuses.add(new JSONObject(report.body).getString("status"));
        }
        assertEquals(List.of("starting", "stalled", "failed"), statuses);
        FakeServer.Request failed = server.requests("/api/tv/playback-report").get(2);
        JSONObject body = new JSONObject(failed.body);
        assertEquals("Bearer token-1", failed.header("Authorization"));
        assertEquals(5, body.getLong("channelId"));
        assertEquals(50, body.getLong("sourceId"));
        assertEquals("buffer_timeout", body.getString("errorCode"));
        assertTrue(body.getLong("bufferingMs") >= 15_000);
        assertEquals(-1, body.getLong("firstFrameMs"));
        assertEquals("phone", body.getString("deviceType"));
        long end = SystemClock.elapsedRealtime() + 20_000;
        idleUntil(() -> SystemClock.elapsedRealtime() > end);
        assertEquals(3, requestCount("/api/tv/playback-report"));
        assertEquals(1, requestCount("/hls/b.m3u8"));
    }

    /**
     * All three sources point at port 1. After the failures the player is rebuilt, so the player
     * instance changes, and playback goes on to retry source 3. The 20 s wait that follows must
     * keep the same instance, because no second rebuild may happen within the cooldown.
     */
    @Test public void playerIsRebuiltAfterThreeWideFailuresButNotAgainWithinTheCooldown() {
        signedIn("[{\"id\":1,\"name\":\"G\",\"channels\":[{\"id\":1,\"name\":\"A\",\"sources\":["
                + "{\"id\":1,\"url\":\"http://127.0.0.1:1/1.m3u8\"},{\"id\":2,\"url\":\"http://127.0.0.1:1/2.m3u8\"},"
                + "{\"id\":3,\"url\":\"http://127.0.0.1:1/3.m3u8\"}]}]}]", "");
        launch();
        Player first = player();
        idleUntil(() -> ShadowToast.showedToast("播放器状态异常，正在自动恢复"));
        Player second = player();
        assertNotSame(first, second);
        idleUntil(() -> ShadowToast.showedToast("线路 3 播放异常，正在重试"));
        long end = SystemClock.elapsedRealtime() + 20_000;
        idleUntil(() -> SystemClock.elapsedRealtime() > end);
        assertSame(second, player());
    }
}
