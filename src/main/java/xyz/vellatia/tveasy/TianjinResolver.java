package xyz.vellatia.tveasy;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Tianjin source is written "tianjin://&lt;channelKey&gt;" in the catalog and is asked of
 * Tianjin's live service just before playing. Its media host expects its own user agent.
 */
final class TianjinResolver {
    private static final String SERVICE_URL = "https://tianjin.example";
    private static final String MEDIA_HOST = "media.tianjin.example";
    private static final String MEDIA_USER_AGENT = "TianjinLive-Android/1.0";
    private static final Pattern SOURCE = Pattern.compile("^tianjin://([A-Za-z0-9_-]+)/?$");

    private TianjinResolver() {
    }

    /**
     * "" when the address is not a Tianjin source.
     */
    static String channelKey(String url) {
        Matcher matcher = SOURCE.matcher(url == null ? "" : url.trim());
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * Blocks. GET /live?key=... answers {"url": "..."}.
     */
    static String resolve(String channelKey) throws IOException {
        String service = System.getProperty("tveasy.tianjin.url", SERVICE_URL);
        return MiguResolver.fetchStreamUrl(
                service + "/live?key=" + URLEncoder.encode(channelKey, "UTF-8"), "天津");
    }

    /**
     * True for the media host itself or any subdomain of it.
     */
    static boolean isOfficialMediaUrl(String url) {
        if (url == null) return false;
        String host;
        try {
            host = new URI(url.trim()).getHost();
        } catch (Exception error) {
            return false;
        }
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        String mediaHost = System.getProperty("tveasy.tianjin.media.host", MEDIA_HOST);
        return host.equals(mediaHost) || host.endsWith("." + mediaHost);
    }

    static String mediaUserAgent() {
        return MEDIA_USER_AGENT;
    }
}
