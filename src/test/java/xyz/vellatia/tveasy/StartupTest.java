/*
 * Tests app start-up under Robolectric: start with a saved sign-in and last channel, a failed
 * start with retry and exit, the phone and TV guides, the optional update dialog, the
 * picture-ratio cycle, reload, manual update checks and the player lifecycle. Most tests pass
 * extra start-response fields to signedIn, store preferences, launch, and then check views,
 * dialogs, toasts and the requests the fake server recorded.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestBase {
    /**
     * Extra start-response fields in the comma-led form passed to signedIn, offering version 0.5.3
     * as an update that is not forced.
     */
    static final String OPTIONAL_UPDATE = ",\"update\":{\"available\":true,\"latestVersionCode\":26,"
            + "\"latestVersionName\":\"0.5.3\",\"apkUrl\":\"https://127.0.0.1/a.apk\",\"sha256\":\"00\"}";

    /**
     * Reads the message text of a dialog, such as an AlertDialog, that uses the platform message
     * view.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The loading text shows before the first idle. Stored channel 12 is played, and start carries
     * the bearer token and a deviceId with an android- or install- prefix. The channel count, the
     * account and the server notice are shown.
     */
    @Test public void startsWithSavedSignInOnLastChannelAndShowsNotice() throws Exception {
        signedIn(",\"notice\":{\"title\":\"维护\",\"message\":\"今晚维护\"}");
        prefs().edit().putLong("last_channel_id", 12).commit();
        launch();
        assertEquals("正在获取频道", text(R.id.loading_text));
        assertEquals("/hls/12a.m3u8", nextRequest("/hls/", 0));
        FakeServer.Request start = server.requests("/api/tv/start").get(0);
        assertEquals("Bearer token-1", start.header("Authorization"));
        assertTrue(new JSONObject(start.body).getString("deviceId").matches("(android|install)-.+"));
        assertFalse(shown(R.id.loading_panel));
        assertEquals("共 4 个", text(R.id.channel_count));
        assertEquals("13800138000", text(R.id.account_status));
        assertEquals("今晚维护", message(ShadowDialog.getLatestDialog()));
    }

    /**
     * A 500 from start shows the network-error dialog and loading text. Its positive button runs
     * start again and opens a new dialog, and the negative button on that dialog finishes the
     * activity.
     */
    @Test public void startupFailureOffersRetryAndExit() {
        server.on("/api/tv/start", 500, "{\"error\":\"内部错误\"}");
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络连接异常，请检查网络后重试", message(first));
        assertEquals("网络连接失败", text(R.id.loading_text));
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(2, requestCount("/api/tv/start"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * With the phone guide flag removed, the guide is shown and no dialog may appear while it is
     * up. Confirming it saves the flag and only then opens the update dialog, which the negative
     * button closes.
     */
    @Test public void phoneGuideShowsOnceAndHoldsTheOptionalUpdate() {
        signedIn(OPTIONAL_UPDATE);
        prefs().edit().remove("onboarding_phone_v1").commit();
        launchPlaying();
        assertTrue(shown(R.id.onboarding_overlay));
        assertEquals("手机端操作", text(R.id.onboarding_device));
        assertNull(ShadowDialog.getLatestDialog());
        click(R.id.onboarding_confirm);
        assertFalse(shown(R.id.onboarding_overlay));
        assertTrue(prefs().getBoolean("onboarding_phone_v1", false));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(update).startsWith("最新版本：0.5.3"));
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(update.isShowing());
    }

    @Config(qualifiers = "television")
    @Test public void tvGuideTakesEveryKeyAndStartsOnAutoRatio() {
        signedIn("");
        prefs().edit().remove("onboarding_tv_v1").commit();
        launchPlaying();
        assertEquals("电视端操作", text(R.id.onboarding_device));
        assertEquals("画面比例：自适应", text(R.id.resize_mode_setting));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(shown(R.id.onboarding_overlay));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(shown(R.id.onboarding_overlay));
        assertFalse(shown(R.id.channel_panel));
        assertTrue(prefs().getBoolean("onboarding_tv_v1", false));
    }

    /**
     * On a phone the ratio starts at uniform 16:9 and each click moves it on: fill screen, forced
     * 4:3 (checked through its toast) and then auto. Auto is saved as 0.
     */
    @Test public void pictureRatioCyclesFromPhoneDefaultAndIsSaved() {
        signedIn("");
        launch();
        assertEquals("画面比例：统一 16:9", text(R.id.resize_mode_setting));
        click(R.id.resize_mode_setting);
        assertEquals("画面比例：铺满屏幕", text(R.id.resize_mode_setting));
        click(R.id.resize_mode_setting);
        assertEquals("画面比例：强制 4:3", ShadowToast.getTextOfLatestToast());
        click(R.id.resize_mode_setting);
        assertEquals("画面比例：自适应", text(R.id.resize_mode_setting));
        assertEquals(0, prefs().getInt("aspect_mode", -1));
    }

    /**
     * Channel 12 is stored only after playback has started. A reload that runs start again must
     * keep the current channel instead of reading that stored value, so 12 is never requested.
     */
    @Test public void reloadRunsStartAgainAndKeepsTheChannel() {
        signedIn("");
        launchPlaying();
        prefs().edit().putLong("last_channel_id", 12).commit();
        click(R.id.right_touch_zone);
        click(R.id.reload_setting);
        assertFalse(shown(R.id.settings_panel));
        idleUntil(() -> requestCount("/api/tv/start") == 2 && !shown(R.id.loading_panel));
        assertEquals(0, requestCount("/hls/12"));
    }

    /**
     * With no update on offer, a toast names the current version and the setting label returns to
     * normal. With OPTIONAL_UPDATE passed to signedIn, the update dialog opens, and a start reply
     * that is not JSON gives the failure toast.
     */
    @Test public void checkForUpdatesGivesLatestUpdateOrFailure() {
        signedIn("");
        launchPlaying();
        click(R.id.update_setting);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已是最新版本 0.5.2", ShadowToast.getTextOfLatestToast());
        assertEquals("检查更新", text(R.id.update_setting));
        signedIn(OPTIONAL_UPDATE);
        click(R.id.update_setting);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        server.on("/api/tv/start", 200, "not json");
        click(R.id.update_setting);
        idleUntil(() -> "检查更新失败，请稍后重试".contentEquals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void pausesResumesAndReleasesThePlayer() {
        signedIn("");
        launchPlaying();
        Player player = player();
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        // Destroying the activity must release the player, which leaves it in STATE_IDLE.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
