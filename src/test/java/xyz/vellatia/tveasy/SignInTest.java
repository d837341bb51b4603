/*
 * Tests the sign-in dialog under Robolectric: SMS and email code flows, input validation, error
 * display, the saved token and the start request that follows sign-in. Tests find the dialog
 * through ShadowDialog and keep it in a field. The helpers then type into it, click it or send
 * keys to it, idling the looper after each click or key so that the dialog's reaction is visible
 * before the next assertion. Server routes are swapped during a test to move from failure to
 * success.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {
    private Dialog dialog;

    private String field(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly without idling, because typing alone is not expected to trigger any
     * work.
     */
    private void type(int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private void key(int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /**
     * An expired stored token is removed once start reports the session as unauthenticated, and a
     * dialog that cannot be cancelled appears. A phone number starting with 12 is rejected, and a
     * valid one starts a 59-second countdown. A 5-digit code is refused locally, and a 6-digit one
     * shows the server's error text. After the routes switch to success, the new token is saved
     * and start runs again with it.
     */
    @Test public void smsCodeValidatesSignsInAndStartsAgain() throws Exception {
        prefs().edit().putString("session_token", "expired").commit();
        server.on("/api/tv/start", 200, "{\"access\":{\"authenticated\":false}}");
        server.on("/api/tv/sms/send-code", 200, "{}");
        server.on("/api/tv/sms/auth", 400, "{\"error\":\"验证码错误\"}");
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("登录 TVeasy", field(R.id.auth_title));
        assertFalse(prefs().contains("session_token"));

        type(R.id.auth_account, "12345678901");
        tap(R.id.send_code_button);
        assertEquals("请输入有效的中国大陆手机号", field(R.id.auth_error));
        type(R.id.auth_account, "13800138000");
        tap(R.id.send_code_button);
        idleUntil(() -> field(R.id.send_code_button).equals("59 秒"));
        assertEquals("验证码已发送，请检查手机短信", field(R.id.auth_error));
        assertEquals("13800138000", new JSONObject(server.requests("/api/tv/sms/send-code").get(0).body).get("phone"));

        type(R.id.verification_code, "12345");
        tap(R.id.auth_submit_button);
        assertEquals("请输入 6 位验证码", field(R.id.auth_error));
        type(R.id.verification_code, "123456");
        tap(R.id.auth_submit_button);
        idleUntil(() -> field(R.id.auth_error).equals("验证码错误"));

        server.on("/api/tv/sms/auth", 200, "{\"token\":\"fresh\"}");
        server.on("/api/tv/start", 200, "{\"access\":{\"authenticated\":true},\"groups\":[]}");
        tap(R.id.auth_submit_button);
        idleUntil(() -> requestCount("/api/tv/start") == 2);
        assertEquals("fresh", prefs().getString("session_token", ""));
        assertFalse(dialog.isShowing());
        assertEquals("Bearer fresh", server.requests("/api/tv/start").get(1).header("Authorization"));
    }

    @Test public void aSignInAnsweredAfterTheAppIsLeftKeepsItsTokenAndStartsNothing() throws Exception {
        server.on("/api/tv/start", 200, "{\"access\":{\"authenticated\":false}}");
        server.on("/api/tv/sms/auth", 200, "{\"token\":\"fresh\"}");
        launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
        type(R.id.auth_account, "13800138000");
        type(R.id.verification_code, "123456");
        dialog.findViewById(R.id.auth_submit_button).performClick();
        while (requestCount("/api/tv/sms/auth") == 0) Thread.sleep(10);
        Thread.sleep(300);
        controller.pause().stop().destroy();
        controller = null;
        idle();
        assertEquals("fresh", prefs().getString("session_token", ""));
        // The token from a reply that lands after the activity is gone must still be stored, but
        // start must not run a second time.
        assertEquals(1, requestCount("/api/tv/start"));
    }

    @Config(qualifiers = "television")
    @Test public void emailTabFromSettingsKeepsEachAccountAndSignsIn() throws Exception {
        signedIn("");
        server.on("/api/tv/email/send-code", 200, "{}");
        server.on("/api/tv/email/auth", 200, "{\"token\":\"mail-token\"}");
        launchPlaying();
        click(R.id.account_status);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("切换登录账号", field(R.id.auth_title));
        type(R.id.auth_account, "13800138000");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("", field(R.id.auth_account));
        type(R.id.auth_account, "bad@");
        tap(R.id.send_code_button);
        assertEquals("请输入有效的邮箱地址", field(R.id.auth_error));
        type(R.id.auth_account, " User@Example.com ");
        tap(R.id.send_code_button);
        idleUntil(() -> field(R.id.send_code_button).equals("59 秒"));
        assertEquals("user@example.com",
                new JSONObject(server.requests("/api/tv/email/send-code").get(0).body).get("email"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("13800138000", field(R.id.auth_account));
        assertEquals("获取验证码", field(R.id.send_code_button));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(" User@Example.com ", field(R.id.auth_account));
        type(R.id.verification_code, "654321");
        tap(R.id.auth_submit_button);
        idleUntil(() -> requestCount("/api/tv/start") == 2);
        JSONObject auth = new JSONObject(server.requests("/api/tv/email/auth").get(0).body);
        assertEquals("654321", auth.get("code"));
        assertEquals("mail-token", prefs().getString("session_token", ""));
        assertTrue(requestCount("/api/tv/sms/") == 0);
    }
}
