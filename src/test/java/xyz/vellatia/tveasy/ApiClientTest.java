/*
 * Checks ApiClient's retry and error rules against a FakeServer started fresh for each test, with
 * tveasy.api.url pointed at it. The helper failure runs a call that must throw an IOException and
 * returns its message. The tests count requests per path to tell retries apart: a connection
 * closed without an answer is retried for start and playback-report but not for sign-in calls, a
 * refused connection is retried even for sign-in, an error status comes back once as a response,
 * and a read timeout after sending is not retried for sign-in.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {
    private final ApiClient api = new ApiClient();
    private FakeServer server;

    /**
     * The api field already exists when this runs, and one test changes the property in the
     * middle, so these tests depend on ApiClient reading the address at each call.
     */
    @Before public void start() throws Exception {
        server = new FakeServer();
        System.setProperty("tveasy.api.url", server.url());
    }

    @After public void stop() {
        server.close();
    }

    private interface Call {
        void run() throws IOException;
    }

    /**
     * fail throws, so the return null after it is never reached; Java still requires it.
     */
    private static String failure(Call call) {
        try {
            call.run();
        } catch (IOException error) {
            return error.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test public void startAndReportRetryAfterAnswerlessCloseButSignInDoesNot() throws Exception {
        // The prefix covers every endpoint. The throwing handler produces a connection closed
        // without an answer, as the test name says.
        server.on("/api/tv/", request -> {
            throw new IllegalStateException("connection dropped");
        });
        assertEquals("服务暂时不可用，请稍后重试", failure(() -> api.start("d", "t")));
        // Two requests means one attempt and one retry.
        assertEquals(2, server.requests("/api/tv/start").size());
        // Only the request count matters here, so the message is ignored.
        failure(() -> api.reportPlayback(new JSONObject(), "t"));
        assertEquals(2, server.requests("/api/tv/playback-report").size());
        assertEquals("服务暂时不可用，请稍后重试", failure(() -> api.sendSmsCode("13800138000", "d")));
        // A single request shows that the sign-in calls are not retried after an answerless close.
        assertEquals(1, server.requests("/api/tv/sms/send-code").size());
        failure(() -> api.emailAuth("a@b.cn", "123456", "d"));
        assertEquals(1, server.requests("/api/tv/email/auth").size());
    }

    @Test public void signInRetriesWhenTheServerWasNeverReached() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so
        // connecting is refused before any request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("tveasy.api.url", "http://127.0.0.1:" + closedPort);
        long started = System.nanoTime();
        assertEquals("网络连接异常，请检查网络后重试", failure(() -> api.sendSmsCode("13800138000", "d")));
        // At least 500 ms must pass, which the test takes as the pause before the retry.
        assertTrue(System.nanoTime() - started >= 500_000_000L);
    }

    @Test public void errorStatusComesBackOnceWithItsMessageOrTheDefault() throws Exception {
        server.on("/api/tv/start", 500, "{\"error\":\"维护中\"}");
        ApiClient.ApiResponse response = api.start("d", "t");
        assertEquals(500, response.code);
        assertEquals("维护中", response.errorMessage());
        // One request: an error status is returned to the caller and never retried.
        assertEquals(1, server.requests("/api/tv/start").size());
        server.on("/api/tv/sms/auth", 429, "");
        // A 429 with an empty body has no "error" field, so errorMessage falls back to its default
        // text.
        assertEquals("服务暂时不可用", api.smsAuth("13800138000", "123456", "d").errorMessage());
        JSONObject sent = new JSONObject(server.requests("/api/tv/start").get(0).body);
        assertEquals(25, sent.getInt("appVersionCode"));
        // The first start request carries the token as a Bearer header and appVersionCode in its
        // JSON body.
        assertEquals("Bearer t", server.requests("/api/tv/start").get(0).header("Authorization"));
    }

    @Test public void timeoutAfterSendingIsASlowServiceAndNotRetriedForSignIn() {
        // hold keeps the request open without answering, so the client's read times out after
        // sending.
        server.on("/api/tv/email/send-code", FakeServer::hold);
        assertEquals("服务响应超时，请稍后重试", failure(() -> api.sendEmailCode("a@b.cn", "d")));
        assertEquals(1, server.requests("/api/tv/email/send-code").size());
    }
}
