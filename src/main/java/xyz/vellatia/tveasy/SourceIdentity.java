package xyz.vellatia.tveasy;

import java.util.List;

/**
 * A source's key is its address without query and fragment, which hold tokens that change each
 * time the catalog is issued. Example: "http://a/live.m3u8?token=1" and
 * "http://a/live.m3u8?token=2" share the key "http://a/live.m3u8".
 */
final class SourceIdentity {
    private SourceIdentity() {
    }

    /**
     * "" for a null or blank address.
     */
    static String key(String url) {
        if (url == null) return "";
        return url.trim().split("[?#]", 2)[0];
    }

    static int indexOf(List<String> sources, String key) {
        if (key == null || key.isEmpty()) return -1;
        for (int index = 0; index < sources.size(); index++) {
            if (key.equals(key(sources.get(index)))) return index;
        }
        return -1;
    }
}
