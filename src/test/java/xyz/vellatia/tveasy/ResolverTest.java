/*
 * Tests the Migu and Tianjin resolvers as plain JUnit against a fresh FakeServer for each test.
 * The @Before method points both resolver base URLs at the server through system properties and
 * clears the Tianjin media-host override, so the default host applies. The tests cover address
 * recognition, successful resolves with their query strings, and the exact IOException messages
 * for bad replies.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResolverTest {
    private FakeServer server;

    @Before public void start() throws Exception {
        server = new FakeServer();
        System.setProperty("tveasy.migu.url", server.url() + "/migu");
        System.setProperty("tveasy.tianjin.url", server.url() + "/tianjin");
        System.clearProperty("tveasy.tianjin.media.host");
    }

    @After public void stop() {
        server.close();
    }

    /**
     * Only an address that starts with the resolver's own scheme yields an id; null or another
     * scheme gives "". With the media-host property cleared, a URL counts as official only for
     * media.tianjin.example or a subdomain of it, so evilmedia, which merely ends with the same
     * text, is rejected.
     */
    @Test public void recognisesOnlyTheirOwnAddresses() {
        assertEquals("608807420", MiguResolver.programId("migu://608807420"));
        assertEquals("", MiguResolver.programId("http://a/migu://1"));
        assertEquals("", MiguResolver.programId(null));
        assertEquals("tjws", TianjinResolver.channelKey("tianjin://tjws"));
        assertEquals("", TianjinResolver.channelKey("migu://tjws"));
        assertTrue(TianjinResolver.isOfficialMediaUrl("https://media.tianjin.example/a.m3u8"));
        assertTrue(TianjinResolver.isOfficialMediaUrl("https://cdn.media.tianjin.example/a.m3u8"));
        assertFalse(TianjinResolver.isOfficialMediaUrl("https://evilmedia.tianjin.example/a.m3u8"));
        assertFalse(TianjinResolver.isOfficialMediaUrl("::not a url::"));
        assertFalse(TianjinResolver.isOfficialMediaUrl(null));
    }

    @Test public void resolvesTheAddressItIsGiven() throws Exception {
        server.on("/migu/play", 200, "{\"url\":\"http://s/migu.m3u8\"}");
        server.on("/tianjin/live", 200, "{\"url\":\"https://s/tj.m3u8\"}");
        assertEquals("http://s/migu.m3u8", MiguResolver.resolve("608807420"));
        assertEquals("https://s/tj.m3u8", TianjinResolver.resolve("tjws"));
        assertEquals("programId=608807420", server.requests("/migu/play").get(0).query);
        assertEquals("key=tjws", server.requests("/tianjin/live").get(0).query);
    }

    /**
     * Routes are replaced between calls to cover, in turn, an error status, a reply with no url, a
     * non-http scheme and a body that is not JSON.
     */
    @Test public void failsOnErrorStatusMissingOrNonHttpAddress() {
        server.on("/migu/play", 404, "{\"error\":\"none\"}");
        assertFails(() -> MiguResolver.resolve("1"), "咪咕服务返回 404");
        server.on("/migu/play", 200, "{}");
        assertFails(() -> MiguResolver.resolve("1"), "咪咕服务未返回播放地址");
        server.on("/tianjin/live", 200, "{\"url\":\"rtmp://s/tj\"}");
        assertFails(() -> TianjinResolver.resolve("tjws"), "天津播放地址不是 http(s) 地址");
        server.on("/tianjin/live", 200, "not json");
        assertFails(() -> TianjinResolver.resolve("tjws"), "天津服务响应异常");
    }

    private interface Call {
        String run() throws IOException;
    }

    /**
     * fail() throws AssertionError, which is not an IOException, so a call that succeeds escapes
     * the catch and fails the test. Other exception types also propagate.
     */
    private static void assertFails(Call call, String message) {
        try {
            call.run();
            fail("expected " + message);
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
    }
}
