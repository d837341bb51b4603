/*
 * Plain JUnit checks, with no activity involved, of the catalog and update parsing in Models, the
 * format choice in SourceFormat, source keys in SourceIdentity and the freshness and single-use
 * rules of MiguPrefetchCache. Each test feeds small literal inputs and asserts the exact defaults
 * and edge results: missing fields, a mis-typed entry, case differences, query and fragment
 * tokens, and ages on either side of the cache's limit.
 */
package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CatalogRulesTest {
    @Test public void parsesMissingAndPartialCatalogs() throws Exception {
        assertTrue(Models.parseGroups(null).isEmpty());
        // The trailing 4 is not an object and is dropped, which leaves one group. CCTV-5 has no
        // "sources" at all.
        List<Models.Group> groups = Models.parseGroups(new JSONArray("[{\"id\":3,\"name\":\"央视\",\"channels\":["
                + "{\"id\":7,\"name\":\"CCTV-1\",\"sources\":[{\"url\":\"http://a/1.m3u8\",\"height\":1080},"
                + "{\"id\":9,\"url\":\"http://a/2.flv\"}]},{\"id\":8,\"number\":5,\"name\":\"CCTV-5\"}]}, 4]"));
        assertEquals(1, groups.size());
        Models.Channel first = groups.get(0).channels.get(0);
        assertNull(first.number);
        assertEquals("央视", first.groupName);
        assertEquals("", first.type);
        assertEquals(Arrays.asList("http://a/1.m3u8", "http://a/2.flv"), first.sources);
        // The first source has no "id", so it reads as 0L.
        assertEquals(Arrays.asList(0L, 9L), first.sourceIds);
        assertEquals("1080P", first.sourceResolutionLabel(0));
        // The second source has no "height", so its label is "".
        assertEquals("", first.sourceResolutionLabel(1));
        assertEquals(Integer.valueOf(5), groups.get(0).channels.get(1).number);
        assertTrue(groups.get(0).channels.get(1).sources.isEmpty());
    }

    @Test public void parsesUpdateWithEmptyStrings() throws Exception {
        assertNull(Models.parseUpdate(null));
        Models.AppUpdate update = Models.parseUpdate(new JSONObject("{\"available\":true,\"latestVersionCode\":26}"));
        assertTrue(update.available);
        assertFalse(update.required);
        assertEquals(26, update.latestVersionCode);
        assertEquals("", update.apkUrl);
        assertEquals("", update.sha256);
    }

    @Test public void formatByPathEndingThenChannelType() {
        // Cutting at "?" leaves a path ending in ".M3U8", which becomes "hls" once lowercased. The
        // ".flv" in the query and the type "flv" are both ignored.
        assertEquals("hls", SourceFormat.resolve("http://a/live.M3U8?t=1.flv", "flv"));
        assertEquals("flv", SourceFormat.resolve("http://a/live.flv#x", "hls"));
        // With no known ending, the type decides, compared without regard to case.
        assertEquals("hls", SourceFormat.resolve("http://a/live", "HLS"));
        assertEquals("flv", SourceFormat.resolve("http://a/live", "flv"));
        // ".mp4" is not a known ending and the type is empty, so the player decides.
        assertEquals("", SourceFormat.resolve("http://a/live.mp4", ""));
    }

    @Test public void sourceKeySurvivesTokenChange() {
        String key = SourceIdentity.key("http://a/live.m3u8?token=1");
        // The fragment is cut off as well as the query.
        assertEquals(key, SourceIdentity.key("http://a/live.m3u8?token=2#t"));
        assertEquals("", SourceIdentity.key(null));
        // Index 1 matches even though its token is 3.
        assertEquals(1, SourceIdentity.indexOf(Arrays.asList("http://b/x.m3u8", "http://a/live.m3u8?token=3"), key));
        assertEquals(-1, SourceIdentity.indexOf(Arrays.asList("http://b/x.m3u8"), key));
    }

    @Test public void prefetchCacheGivesFreshAddressOnce() {
        MiguPrefetchCache cache = new MiguPrefetchCache(1_000L);
        cache.put("p1", "http://s/1.m3u8", 100L);
        // 1100 - 100 = 1000, equal to the limit, which still counts as fresh because the check is
        // <=.
        assertTrue(cache.isFreshFor("p1", 1_100L));
        assertFalse(cache.isFreshFor("p2", 200L));
        // take for another programme returns "" without clearing, so the next take still gets p1's
        // address.
        assertEquals("", cache.take("p2", 200L));
        assertEquals("http://s/1.m3u8", cache.take("p1", 1_100L));
        // The previous take cleared the entry, so a second one gets "".
        assertEquals("", cache.take("p1", 1_100L));
        cache.put("p1", "http://s/1.m3u8", 100L);
        // 1101 - 100 = 1001, one past the limit, so the entry is stale.
        assertFalse(cache.isFreshFor("p1", 1_101L));
        // A stale entry returns "" and is dropped as well.
        assertEquals("", cache.take("p1", 1_101L));
    }
}
