/*
 * Stand-in: a local replacement for the publisher's servers (content API, ad configuration,
 * weather services...), for runs and tests. On 127.0.0.1 it serves /<host>/<path> (as the app
 * rewrites requests when mln.server is set) from the data folder stubs/data (system property
 * mln.stubs.data): "x.gz" without a file is x.json gzipped, "x" without a file is x.json.
 * Computed endpoints are registered by path prefix; the longest prefix wins over files.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService executor;
    private final Path data;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        data = Paths.get(System.getProperty("mln.stubs.data", "stubs/data")).toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        register(WeatherChannelHandler.PREFIX, new WeatherChannelHandler());
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves requests whose path starts with pathPrefix (e.g. "/weather.example/lookup"). */
    public void register(String pathPrefix, HttpHandler handler) {
        handlers.put(pathPrefix, handler);
    }

    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String best = null;
            for (String prefix : handlers.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best != null) {
                handlers.get(best).handle(ex);
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.contains("..") || path.contains("\\")) {
            send(ex, 400, "text/plain", "bad path".getBytes("UTF-8"));
            return;
        }
        Path file = resolve(path);
        if (file != null) {
            send(ex, 200, contentType(file.toString()), Files.readAllBytes(file));
        } else if (path.endsWith(".gz") && (file = resolve(path.substring(0, path.length() - 3) + ".json")) != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(Files.readAllBytes(file));
            }
            send(ex, 200, "application/octet-stream", bytes.toByteArray());
        } else if ((file = resolve(path + ".json")) != null) {
            send(ex, 200, "application/json", Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    /** The regular file under the data folder for a request path, or null. */
    private Path resolve(String path) {
        Path file = data.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(data) && Files.isRegularFile(file) ? file : null;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    /** Sends a whole response; computed handlers may use it too. */
    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Args: [port] (default 0 = any free port). Runs until killed. */
    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.close();
        }
    }
}
