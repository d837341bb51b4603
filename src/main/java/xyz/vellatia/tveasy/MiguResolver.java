package xyz.vellatia.tveasy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A Migu source is written "migu://&lt;programId&gt;" in the catalog. Its stream address changes
 * over time, so it is asked of Migu's play service just before playing.
 */
final class MiguResolver {
    private static final String SERVICE_URL = "https://migu.example";
    private static final Pattern SOURCE = Pattern.compile("^migu://([A-Za-z0-9_-]+)/?$");
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    private MiguResolver() {
    }

    /**
     * "" when the address is not a Migu source.
     */
    static String programId(String url) {
        // A null address is matched as "" and so fails, and trimming lets surrounding spaces
        // through.
        Matcher matcher = SOURCE.matcher(url == null ? "" : url.trim());
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * Blocks. GET /play?programId=... answers {"url": "..."}.
     */
    static String resolve(String programId) throws IOException {
        // AppTestBase sets this property to point the request at its fake server.
        String service = System.getProperty("tveasy.migu.url", SERVICE_URL);
        // Encoding keeps the id inside one query parameter. The encoding name can raise
        // UnsupportedEncodingException, which is an IOException and so is covered by the throws
        // clause.
        return fetchStreamUrl(service + "/play?programId=" + URLEncoder.encode(programId, "UTF-8"),
                "咪咕");
    }

    /**
     * Shared with TianjinResolver: reads the "url" of a service's JSON answer and accepts only an
     * http(s) address.
     */
    static String fetchStreamUrl(String address, String serviceName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "TVeasy-Android/" + BuildConfig.VERSION_NAME);
            // getResponseCode sends the request, and a status outside 200..299, such as 404 or
            // 500, is rejected before any body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(serviceName + "服务返回 " + status);
            }
            String url;
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(input, StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
                // Lines are joined without their line breaks. optString gives "" when "url" is
                // absent, so a missing field ends in the empty check below.
                url = new JSONObject(text.toString()).optString("url").trim();
            } catch (org.json.JSONException error) {
                // JSONException is unchecked; wrapping it means callers only have to handle
                // IOException.
                throw new IOException(serviceName + "服务响应异常", error);
            }
            if (url.isEmpty()) throw new IOException(serviceName + "服务未返回播放地址");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw new IOException(serviceName + "播放地址不是 http(s) 地址");
            }
            return url;
        } finally {
            // Runs on success and on every thrown path alike.
            connection.disconnect();
        }
    }
}
