package xyz.vellatia.tveasy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A loopback HTTP server for tests: answers per path prefix and keeps every request. */
final class FakeServer implements AutoCloseable {
    /**
     * Immutable view of one received request, built after the whole body has been read as UTF-8.
     */
    static final class Request {
        final String method;
        final String path;
        final String query;
        final String body;
        final com.sun.net.httpserver.Headers headers;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * Returns the first value of the header, or "" when it is absent, so a test can compare it
         * against an expected value without a null check.
         */
        String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }
    }

    /**
     * Canned answer returned by a route handler.
     */
    static final class Reply {
        final int status;
        final String body;
        /** The Content-Length sent, -1 for the body's own. */
        final long declaredLength;

        Reply(int status, String body) {
            this(status, body, -1);
        }

        Reply(int status, String body, long declaredLength) {
            this.status = status;
            this.body = body;
            this.declaredLength = declaredLength;
        }
    }

    /**
     * Every request in arrival order, recorded before any handler runs, so a request whose handler
     * is still blocked is already listed.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Route table from path prefix to handler; putting the same prefix again replaces the old
     * handler.
     */
    private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Runs the exchanges; close() interrupts its threads to end handlers that are still sleeping.
     */
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newCachedThreadPool();

    FakeServer() throws IOException {
        this(false);
    }

    /** An HTTPS server has a self-signed certificate for 127.0.0.1 that this JVM then trusts. */
    FakeServer(boolean https) throws IOException {
        if (https) {
            // Port 0 lets the OS pick a free port, so several servers can run at the same time.
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = secure;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * TLS context shared by every HTTPS instance and built at most once per JVM.
     */
    private static SSLContext tls;

    /**
     * Generates a self-signed RSA key pair with keytool from the running JDK, whose subject and IP
     * SAN are 127.0.0.1. The same PKCS12 store then serves as both key store and trust store.
     * Synchronized so that concurrent first calls cannot generate two stores.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            Path store = Files.createTempDirectory("tls").resolve("server.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                    "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                    .inheritIO().start();
            // A non-zero keytool exit becomes an IOException; inheritIO above sends keytool's own
            // output to the test log.
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(store)) {
                keys.load(input, "secret".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "secret".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            // Sets the JVM-wide default socket factory for HttpsURLConnection, so clients that use
            // it can connect to this server's certificate without any setup of their own.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            return tls;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    /**
     * Shortcut for a fixed reply that ignores the request.
     */
    FakeServer on(String pathPrefix, int status, String body) {
        return on(pathPrefix, request -> new Reply(status, body));
    }

    FakeServer on(String pathPrefix, Function<Request, Reply> handler) {
        routes.put(pathPrefix, handler);
        return this;
    }

    /**
     * Returns a new list holding only the requests seen so far whose path starts with the prefix,
     * so later arrivals do not change a list a test already holds.
     */
    List<Request> requests(String pathPrefix) {
        List<Request> matching = new CopyOnWriteArrayList<>();
        for (Request request : requests) if (request.path.startsWith(pathPrefix)) matching.add(request);
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            // Reads the body fully before answering, so the client can finish sending before the
            // response starts.
            input.transferTo(body);
        }
        Request request = new Request(exchange, body.toString(StandardCharsets.UTF_8));
        requests.add(request);
        Function<Request, Reply> handler = null;
        int longest = -1;
        // Picks the longest registered prefix. For example, "/hls/gone.m3u8" matches both "/hls/"
        // and "/hls/gone", and the 9-character "/hls/gone" wins over the 5-character "/hls/".
        for (Map.Entry<String, Function<Request, Reply>> route : routes.entrySet()) {
            if (request.path.startsWith(route.getKey()) && route.getKey().length() > longest) {
                handler = route.getValue();
                longest = route.getKey().length();
            }
        }
        Reply reply = handler == null ? new Reply(404, "") : handler.apply(request);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status,
                reply.declaredLength >= 0 ? reply.declaredLength : bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Answers nothing until the server closes, so the player keeps buffering. */
    static Reply hold(Request request) {
        // Usable as a route handler through a method reference. The interrupt from close() ends
        // the sleep early, and the 503 is then returned.
        try {
            Thread.sleep(60_000);
        } catch (InterruptedException ignored) {
            // Closed.
        }
        return new Reply(503, "");
    }

    @Override public void close() {
        // Interrupts running handlers first, so hold returns instead of keeping a thread alive,
        // then stops the server with no delay.
        executor.shutdownNow();
        server.stop(0);
    }
}
