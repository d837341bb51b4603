/*
 * Shared setup for activity tests. Each test gets a fresh FakeServer, and system properties point
 * the backend, the Migu service, the Tianjin service and the Tianjin media host at it. Paths under
 * /hls/ and the nmtv resolve path are held open, so player requests are recorded but never
 * answered. A subclass calls signedIn before launch or launchPlaying, then drives the main looper
 * with idle, idleUntil or nextRequest. After each test the activity is torn down before the server
 * closes.
 */
package xyz.vellatia.tveasy;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity against a FakeServer that stands for the backend and the services. */
abstract class AppTestBase {
    static final String CATALOG = "[{\"id\":1,\"name\":\"央视\",\"channels\":["
            + "{\"id\":11,\"number\":1,\"name\":\"CCTV-1\",\"type\":\"hls\",\"sources\":["
            + "{\"id\":111,\"url\":\"{s}/hls/11a.m3u8?t=1\",\"height\":1080},"
            + "{\"id\":112,\"url\":\"{s}/hls/11b.m3u8\",\"height\":720},{\"id\":113,\"url\":\"{s}/api/tv/resolve/nmtv/11c\"}]},"
            + "{\"id\":12,\"number\":2,\"name\":\"CCTV-2\",\"sources\":[{\"id\":121,\"url\":\"{s}/hls/12a.m3u8\"}]}]},"
            + "{\"id\":2,\"name\":\"地方\",\"channels\":["
            + "{\"id\":21,\"name\":\"天津卫视\",\"type\":\"hls\",\"sources\":[{\"id\":211,\"url\":\"tianjin://tjws\"}]},"
            + "{\"id\":22,\"number\":9,\"name\":\"咪咕体育\",\"type\":\"hls\",\"sources\":[{\"id\":221,\"url\":\"migu://555\"}]}]}]";

    FakeServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startServer() throws Exception {
        server = new FakeServer();
        // Held requests let a test see that the player asked for a stream without the stream ever
        // loading.
        server.on("/hls/", FakeServer::hold);
        server.on("/api/tv/resolve/nmtv/", FakeServer::hold);
        System.setProperty("tveasy.api.url", server.url());
        System.setProperty("tveasy.migu.url", server.url() + "/migu");
        System.setProperty("tveasy.tianjin.url", server.url() + "/tianjin");
        // Makes isOfficialMediaUrl accept localhost and its subdomains.
        System.setProperty("tveasy.tianjin.media.host", "localhost");
    }

    @After public void stopServer() {
        // The controller is null when a test never launched the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tveasy", 0);
    }

    /** A stored token the backend accepts, with the onboarding guides already seen. */
    void signedIn(String extraAnswer) {
        signedIn(CATALOG, extraAnswer);
    }

    /** "{s}" in the groups stands for the server's address. */
    void signedIn(String groups, String extraAnswer) {
        // commit writes before returning, so the token and the onboarding flags are in place
        // before the activity is built.
        prefs().edit().putString("session_token", "token-1").putBoolean("onboarding_phone_v1", true)
                .putBoolean("onboarding_tv_v1", true).commit();
        // extraAnswer follows the groups directly, so it must begin with a comma, for example
        // ",\"update\":{...}", or be "".
        server.on("/api/tv/start", 200, "{\"access\":{\"authenticated\":true,\"account\":\"13800138000\"},"
                + "\"groups\":" + groups.replace("{s}", server.url()) + extraAnswer + "}");
    }

    MainActivity launch() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the first stream address is asked for. */
    MainActivity launchPlaying() {
        launch();
        // The first request under /hls/ marks the point at which playback of the first source
        // began.
        idleUntil(() -> !server.requests("/hls/").isEmpty());
        return activity;
    }

    int requestCount(String pathPrefix) {
        return server.requests(pathPrefix).size();
    }

    /** Waits for one more request under that path and gives its path and query. */
    String nextRequest(String pathPrefix, int before) {
        // before is the count the caller saw earlier, so index before is the first new request:
        // with before 2 it is the third.
        idleUntil(() -> requestCount(pathPrefix) > before);
        FakeServer.Request request = server.requests(pathPrefix).get(before);
        // A request without a query gives just its path.
        return request.path + (request.query == null ? "" : "?" + request.query);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Player player() {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    static void idle() {
        // Runs the tasks that are due now without moving the clock; idleUntil also advances it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, moving the clock 100 ms a step, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // The deadline is 10 s of real time. Each step moves the Android clock 100 ms and sleeps 5
        // ms, so the server threads can answer between steps.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }
}
