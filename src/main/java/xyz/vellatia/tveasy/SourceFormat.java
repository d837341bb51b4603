package xyz.vellatia.tveasy;

import java.util.Locale;

/**
 * Picks the player format of a source: "hls", "flv", or "" when the player should decide.
 */
final class SourceFormat {
    private SourceFormat() {
    }

    /**
     * The ending of the address path decides first, then the channel type. Example:
     * "http://a/live.flv?t=1" is "flv" whatever the type, and "http://a/live" with type "hls" is
     * "hls".
     */
    static String resolve(String url, String channelType) {
        String path = url == null ? "" : url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "hls";
        if (path.endsWith(".flv")) return "flv";
        String type = channelType == null ? "" : channelType.trim().toLowerCase(Locale.ROOT);
        if (type.equals("hls") || type.equals("m3u8")) return "hls";
        if (type.equals("flv")) return "flv";
        return "";
    }
}
