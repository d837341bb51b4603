package xyz.vellatia.tveasy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A loopback HTTP server for tests: answers per path prefix and keeps every request. */
final class FakeServer implements AutoCloseable {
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

        String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newCachedThreadPool();

    FakeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    FakeServer on(String pathPrefix, int status, String body) {
        return on(pathPrefix, request -> new Reply(status, body));
    }

    FakeServer on(String pathPrefix, Function<Request, Reply> handler) {
        routes.put(pathPrefix, handler);
        return this;
    }

    List<Request> requests(String pathPrefix) {
        List<Request> matching = new CopyOnWriteArrayList<>();
        for (Request request : requests) if (request.path.startsWith(pathPrefix)) matching.add(request);
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            input.transferTo(body);
        }
        Request request = new Request(exchange, body.toString(StandardCharsets.UTF_8));
        requests.add(request);
        Function<Request, Reply> handler = null;
        int longest = -1;
        for (Map.Entry<String, Function<Request, Reply>> route : routes.entrySet()) {
            if (request.path.startsWith(route.getKey()) && route.getKey().length() > longest) {
                handler = route.getValue();
                longest = route.getKey().length();
            }
        }
        Reply reply = handler == null ? new Reply(404, "") : handler.apply(request);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Answers nothing until the server closes, so the player keeps buffering. */
    static Reply hold(Request request) {
        try {
            Thread.sleep(60_000);
        } catch (InterruptedException ignored) {
            // Closed.
        }
        return new Reply(503, "");
    }

    @Override public void close() {
        executor.shutdownNow();
        server.stop(0);
    }
}
