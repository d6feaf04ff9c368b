// Stand-in for the publisher's content server and the sign-in service, for local runs and tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Run from the project root: {@code java stubs/server/StubServer.java [port]} (default 8765, port 0 picks a free
 * one). Binds 127.0.0.1 only and prints "stub server listening on <port>" once it accepts requests.
 * Everything is served from the data/ folder next to this file:
 * <ul>
 * <li>GET /publications.json - the multi-publication feed (publications[] of organization, name,
 * organizationName, displayName, production).</li>
 * <li>GET /&lt;pub&gt;/config.json - a publication's config feed. With If-Modified-Since: 304 when the file is
 * not newer than that date (second precision); otherwise 200 with a Last-Modified header.</li>
 * <li>GET /&lt;pub&gt;/issues/&lt;issueId&gt;.zip - the folder data/&lt;pub&gt;/issues/&lt;issueId&gt;/ zipped on
 * the fly (entries stored uncompressed, sorted, with a fixed time, so the size is stable and equals the
 * bundleSize written in config.json; update it when the folder changes). A missing folder gives 404.</li>
 * <li>GET /login - Authorization: Basic base64(email:password) checked against accounts.properties. 200 with
 * the publications list (publications.json) or 401 with a short text.</li>
 * <li>GET any other file under data/ (covers, ...) with a Content-Type from its extension.</li>
 * </ul>
 * URLs in the data files: a config.json writes asset and bundle URLs relative to its own folder (the app joins
 * them to the config URL's base path). URLs that must be absolute are written with the placeholder ${base},
 * which is replaced by http://127.0.0.1:&lt;port&gt; in every .json file served.
 */
public class StubServer {

    private static final long ZIP_ENTRY_TIME = 1704067200000L; // 2024-01-01T00:00:00Z
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static Path sRoot;
    private static Path sData;
    private static String sBase;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path self = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        sRoot = Files.isDirectory(self) ? self : self.getParent();
        sData = sRoot.resolve("data").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "Server error: " + e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        port = server.getAddress().getPort();
        sBase = "http://127.0.0.1:" + port;
        System.out.println("stub server listening on " + port);
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Only GET is supported");
        } else if (path.equals("/login")) {
            login(exchange);
        } else if (path.matches("/[^/]+/issues/[^/]+\\.zip")) {
            bundle(exchange, path.substring(1, path.length() - ".zip".length()));
        } else {
            file(exchange, path.substring(1));
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        Properties account = new Properties();
        try (InputStream in = Files.newInputStream(sRoot.resolve("accounts.properties"))) {
            account.load(in);
        }
        String expected = account.getProperty("email") + ":" + account.getProperty("password");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean valid = false;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                valid = expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                valid = false;
            }
        }
        if (!valid) {
            // Android's HttpURLConnection needs the challenge header to report a 401 instead of throwing.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
            send(exchange, 401, "text/plain", "Invalid email or password");
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", json(sData.resolve("publications.json")));
    }

    private static void bundle(HttpExchange exchange, String relativeDir) throws IOException {
        Path dir = sData.resolve(relativeDir).normalize();
        if (!dir.startsWith(sData) || !Files.isDirectory(dir)) {
            send(exchange, 404, "text/plain", "No such issue: " + relativeDir);
            return;
        }
        List<Path> paths = new ArrayList<Path>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                paths.add(it.next());
            }
        }
        Collections.sort(paths);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                if (path.equals(dir)) {
                    continue;
                }
                boolean isDir = Files.isDirectory(path);
                byte[] content = isDir ? new byte[0] : Files.readAllBytes(path);
                ZipEntry entry = new ZipEntry(dir.relativize(path).toString().replace('\\', '/') + (isDir ? "/" : ""));
                CRC32 crc = new CRC32();
                crc.update(content);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCompressedSize(content.length);
                entry.setCrc(crc.getValue());
                entry.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void file(HttpExchange exchange, String relativePath) throws IOException {
        Path file = sData.resolve(relativePath).normalize();
        if (!file.startsWith(sData) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found: /" + relativePath);
            return;
        }
        long modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modified <= ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
                    System.out.println("GET " + exchange.getRequestURI() + " -> 304");
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("Ignoring unparsable If-Modified-Since: " + since);
            }
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        send(exchange, 200, contentType(name), name.endsWith(".json") ? json(file) : Files.readAllBytes(file));
    }

    private static byte[] json(Path file) throws IOException {
        return Files.readString(file).replace("${base}", sBase).getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "json": return "application/json; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xhtml": return "application/xhtml+xml; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type.startsWith("text/") ? type + "; charset=utf-8" : type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
