/*
 * Stand-in for everything TVeasy talks to over the network, which can't be had here: its backend
 * (start, SMS and email sign-in, playback reports), Migu's play service, Tianjin's live service,
 * the stream hosts and the HTTPS host of update APKs. The SMS and mail gateways are this console:
 * each code is printed. Listens on 127.0.0.1 only. Run by stubs/start; by hand:
 *   java -Dstub.keystore=stubs/run/stub.p12 stubs/StubServer.java [httpPort] [httpsPort]
 * Settings (system properties): stub.updateVersion (version code on offer, default 26),
 * stub.minVersion (below it the update is required, default 0), stub.notice (notice text).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final long COUNTDOWN_MS = 60_000L;
    private static final int SEGMENT_SECONDS = 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String stream;
    private final String apkUrl;
    private final String catalogTemplate;
    private final Set<String> miguPrograms = new HashSet<>();
    private final Set<String> tianjinKeys = new HashSet<>();
    private final byte[] apk;
    private final String apkSha256;
    private final int updateVersion = Integer.getInteger("stub.updateVersion", 26);
    private final int minVersion = Integer.getInteger("stub.minVersion", 0);
    private final String notice = System.getProperty("stub.notice", "");
    /** Account to its code and the time the code was sent. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> sentAt = new ConcurrentHashMap<>();
    /** Token to account. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> reports = new ArrayList<>();

    StubServer(int httpPort, int httpsPort) throws Exception {
        stream = "http://127.0.0.1:" + httpPort;
        apkUrl = "https://localhost:" + httpsPort + "/apk/TVeasy-" + updateVersion + ".apk";
        catalogTemplate = Files.readString(Path.of("stubs", "catalog.json"));
        collect(Pattern.compile("migu://([A-Za-z0-9_-]+)"), miguPrograms);
        collect(Pattern.compile("tianjin://([A-Za-z0-9_-]+)"), tianjinKeys);
        // The update package is repeated text rather than a real Android package, so it supports
        // download and checksum tests, but Android's package installer would reject it.
        apk = ("TVeasy " + updateVersion + " placeholder package\n").repeat(4096)
                .getBytes(StandardCharsets.UTF_8);
        apkSha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        StubServer stub = new StubServer(httpPort, httpsPort);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", stub::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/apk/", stub::handle);
        https.start();
        System.out.println("stub server: http://127.0.0.1:" + httpPort + " and " + stub.apkUrl
                + " (sha256 " + stub.apkSha256 + ")");
    }

    private void collect(Pattern pattern, Set<String> into) {
        Matcher matcher = pattern.matcher(catalogTemplate);
        while (matcher.find()) into.add(matcher.group(1));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/api/tv/resolve/nmtv/") || path.startsWith("/live/")
                    || path.startsWith("/broken/")) {
                serveStream(exchange, path);
            } else if (path.equals("/api/tv/start")) {
                start(exchange, body);
            } else if (path.equals("/api/tv/sms/send-code") || path.equals("/api/tv/email/send-code")) {
                sendCode(exchange, path.contains("/email/"), body);
            } else if (path.equals("/api/tv/sms/auth") || path.equals("/api/tv/email/auth")) {
                auth(exchange, path.contains("/email/"), body);
            } else if (path.equals("/api/tv/playback-report")) {
                report(exchange, body);
            } else if (path.equals("/migu/play")) {
                resolve(exchange, miguPrograms, query(exchange, "programId"), stream, "migu-");
            } else if (path.equals("/tianjin/live")) {
                // Tianjin's media host is "localhost" here (tveasy.tianjin.media.host).
                resolve(exchange, tianjinKeys, query(exchange, "key"),
                        stream.replace("127.0.0.1", "localhost"), "tj-");
            } else if (path.startsWith("/apk/") && path.equals(java.net.URI.create(apkUrl).getPath())) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else {
                json(exchange, 404, "{\"error\":\"没有这个地址\"}");
            }
        } catch (RuntimeException error) {
            error.printStackTrace();
            json(exchange, 500, "{\"error\":\"服务暂时不可用\"}");
        }
    }

    private void start(HttpExchange exchange, String body) throws IOException {
        String account = tokens.get(bearer(exchange));
        if (account == null) {
            json(exchange, 200, "{\"access\":{\"authenticated\":false}}");
            return;
        }
        String appVersion = field(body, "appVersionCode");
        int version = appVersion.matches("\\d+") ? Integer.parseInt(appVersion) : 0;
        StringBuilder answer = new StringBuilder("{\"access\":{\"authenticated\":true,\"account\":")
                .append(quote(account)).append("},\"groups\":").append(catalog());
        if (updateVersion > version) {
            answer.append(",\"update\":{\"available\":true,\"required\":").append(version < minVersion)
                    .append(",\"latestVersionCode\":").append(updateVersion)
                    .append(",\"latestVersionName\":\"0.5.").append(updateVersion - 23)
                    .append("\",\"releaseNotes\":\"线路切换更稳定\",\"apkUrl\":").append(quote(apkUrl))
                    .append(",\"sha256\":\"").append(apkSha256).append("\"}");
        }
        if (!notice.isEmpty()) {
            answer.append(",\"notice\":{\"title\":\"通知\",\"message\":").append(quote(notice)).append('}');
        }
        System.out.println("[start] " + field(body, "deviceId") + " as " + account + ", app " + version);
        json(exchange, 200, answer.append('}').toString());
    }

    /** Every issue of the catalog carries fresh tokens in its stream addresses. */
    private String catalog() {
        return catalogTemplate.replace("{stream}", stream)
                .replace("{token}", Long.toHexString(RANDOM.nextLong()));
    }

    private void sendCode(HttpExchange exchange, boolean email, String body) throws IOException {
        String account = account(email, body);
        if (account.isEmpty()) {
            json(exchange, 400, email ? "{\"error\":\"邮箱地址无效\"}" : "{\"error\":\"手机号无效\"}");
            return;
        }
        Long last = sentAt.get(account);
        long now = System.currentTimeMillis();
        if (last != null && now - last < COUNTDOWN_MS) {
            json(exchange, 429, "{\"error\":\"验证码发送过于频繁，请 " + ((COUNTDOWN_MS - now + last) / 1000 + 1)
                    + " 秒后再试\"}");
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(account, code);
        sentAt.put(account, now);
        System.out.println((email ? "[mail] " : "[sms] ") + "code for " + account + ": " + code);
        json(exchange, 200, "{\"sent\":true}");
    }

    private void auth(HttpExchange exchange, boolean email, String body) throws IOException {
        String account = account(email, body);
        String code = codes.get(account);
        if (account.isEmpty() || code == null || !code.equals(field(body, "code"))) {
            json(exchange, 400, "{\"error\":\"验证码错误或已过期\"}");
            return;
        }
        codes.remove(account);
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(token, account);
        System.out.println("[auth] " + account + " signed in");
        json(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private String account(boolean email, String body) {
        String value = field(body, email ? "email" : "phone").trim();
        boolean valid = email ? value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : value.matches("1[3-9]\\d{9}");
        return valid ? value : "";
    }

    private void report(HttpExchange exchange, String body) throws IOException {
        if (!tokens.containsKey(bearer(exchange))) {
            json(exchange, 401, "{\"error\":\"未登录\"}");
            return;
        }
        String line = "[report] channel " + field(body, "channelId") + " source " + field(body, "sourceId")
                + " " + field(body, "status") + " " + field(body, "errorCode") + " played "
                + field(body, "playedMs") + " ms, buffering " + field(body, "bufferingMs") + " ms";
        synchronized (reports) {
            reports.add(body);
        }
        System.out.println(line);
        json(exchange, 200, "{\"ok\":true}");
    }

    private void resolve(HttpExchange exchange, Set<String> known, String id, String host, String prefix)
            throws IOException {
        if (!known.contains(id)) {
            json(exchange, 404, "{\"error\":\"没有这个节目\"}");
            return;
        }
        json(exchange, 200, "{\"url\":\"" + host + "/live/" + prefix + id + "/index.m3u8\"}");
    }

    /** A live playlist that moves on every segment, its segments, FLV and the nmtv path. */
    private void serveStream(HttpExchange exchange, String path) throws IOException {
        System.out.println("[stream] " + path + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent")
                + " Referer=" + exchange.getRequestHeaders().getFirst("Referer"));
        if (path.startsWith("/broken/")) {
            send(exchange, 503, "text/plain", "stream down".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".m3u8")) {
            long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
            for (long segment = sequence; segment < sequence + 3; segment++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(segment).append(".ts\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // Segment and FLV replies are 12,032 zero bytes with no real media in them, unlike a
            // real stream host, so a player receives data it cannot decode into a picture.
            send(exchange, 200, path.endsWith(".flv") ? "video/x-flv" : "video/mp2t", new byte[188 * 64]);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    /** A top-level string or number of a flat JSON request body, "" when absent. */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)")
                .matcher(body);
        if (!matcher.find()) return "";
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }
}
