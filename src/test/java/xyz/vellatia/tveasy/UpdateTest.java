/*
 * Robolectric tests of the in-app update flow. Each test signs in with a start reply that offers
 * an update, launches the activity, waits for the update dialog and clicks its positive button to
 * download from apkHost. They check the detour to the unknown-sources settings screen, the
 * installer intent that points at the cached file through the FileProvider, that a required update
 * holds back startup and keys, and the refusals of a plain http address, a checksum mismatch and
 * an oversized package. apkHost is a second FakeServer, made before and closed after each test.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {
    /**
     * Download body: 16 ASCII characters repeated 5000 times, so 80,000 bytes.
     */
    private static final String APK = "placeholder apk\n".repeat(5000);
    private FakeServer apkHost;

    @Before public void startApkHost() throws Exception {
        // FileProvider keeps the roots of the first test's cache folder in a static map.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        apkHost = new FakeServer(true);
        apkHost.on("/a.apk", 200, APK);
    }

    @After public void stopApkHost() {
        apkHost.close();
    }

    /**
     * Gives the lowercase hex digest, 64 characters long. The & 0xff turns a negative byte such as
     * -1 into "ff" rather than "ffffffff".
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /** Starts the app with that update on offer and gives its dialog. */
    private AlertDialog offer(boolean required, String apkUrl, String sha256) {
        // The fragment starts with a comma, so it is spliced in after the other top-level fields
        // of the start reply.
        signedIn(",\"update\":{\"available\":true,\"required\":" + required + ",\"latestVersionCode\":26,"
                + "\"latestVersionName\":\"0.5.3\",\"releaseNotes\":\"修复卡顿\",\"apkUrl\":\"" + apkUrl
                + "\",\"sha256\":\"" + sha256 + "\"}");
        launch();
        // The dialog shows up after the start request completes, so the test waits for it rather
        // than reading it at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String download(AlertDialog dialog, String until) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns as soon as the dialog shows the expected text or the app has started another
        // activity, such as settings or the installer.
        idleUntil(() -> StartupTest.message(dialog).equals(until) || shadowOf(activity).peekNextStartedActivity() != null);
        return StartupTest.message(dialog);
    }

    @Test public void optionalUpdateAsksForInstallPermissionUntilGrantedThenHandsTheVerifiedFileOn() throws Exception {
        AlertDialog dialog = offer(false, apkHost.url() + "/a.apk", sha256(APK));
        // The message is the version name, a blank line, then the release notes.
        assertEquals("最新版本：0.5.3\n\n修复卡顿", StartupTest.message(dialog));
        download(dialog, "");
        // Install permission is not granted yet, so the click opens the unknown-sources settings
        // screen instead of downloading to the installer.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Pause and resume imitate coming back from settings; the permission is still missing, so
        // the dialog shows the error.
        controller.pause().resume();
        assertEquals("未获得安装权限，请允许安装未知应用后重试", StartupTest.message(dialog));
        download(dialog, "");
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, resuming alone starts the installer, with no second
        // click.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("xyz.vellatia.tveasy.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The FileProvider URI's last segment names the file in cache/updates; a byte-for-byte
        // match shows that the checked download is what gets installed.
        File apk = new File(activity.getCacheDir(), "updates/" + install.getData().getLastPathSegment());
        assertArrayEquals(APK.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
    }

    @Test public void requiredUpdateStopsStartupTakesKeysAndReturnsAfterTheInstaller() throws Exception {
        // Granted up front, so the click goes straight through to the installer.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(true);
        AlertDialog dialog = offer(true, apkHost.url() + "/a.apk", sha256(APK));
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shown(R.id.loading_panel));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(shown(R.id.settings_panel));
        // No stream requests means startup stopped at the update dialog.
        assertEquals(0, requestCount("/hls/"));
        download(dialog, "");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        // On the return from the installer a new dialog replaces the dismissed one, because the
        // required update still blocks the app.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test public void plainHttpAddressIsRefusedBeforeAnyDownload() throws Exception {
        // server is the base FakeServer, whose address is plain http; it would serve the file, so
        // zero requests proves the refusal comes first.
        server.on("/a.apk", 200, APK);
        AlertDialog dialog = offer(false, server.url() + "/a.apk", sha256(APK));
        assertEquals("更新配置不完整，请稍后重试", download(dialog, "更新配置不完整，请稍后重试"));
        assertEquals(0, requestCount("/a.apk"));
        // After the error, the positive button offers a retry.
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void checksumMismatchDeletesTheFileAndShowsTheError() throws Exception {
        AlertDialog dialog = offer(false, apkHost.url() + "/a.apk", sha256("other"));
        assertEquals("安装包校验失败，请联系管理员", download(dialog, "安装包校验失败，请联系管理员"));
        File updates = new File(activity.getCacheDir(), "updates");
        // "[]" means the folder exists but is empty, so the failed file was removed; a missing
        // folder would print "null".
        assertEquals("[]", Arrays.toString(updates.list()));
    }

    @Test public void packageOverOneHundredMebibytesIsRefused() throws Exception {
        // The reply declares 104,857,601 bytes (100 × 1024 × 1024 + 1) while its body is only "x",
        // so the refusal rests on the declared size.
        apkHost.on("/a.apk", request -> new FakeServer.Reply(200, "x", 100L * 1024 * 1024 + 1));
        AlertDialog dialog = offer(false, apkHost.url() + "/a.apk", sha256(APK));
        assertEquals("安装包超过 100MB", download(dialog, "安装包超过 100MB"));
    }
}
