/*
 * Stand-in for the ad server (the real ad service is not rebuilt here). It listens on loopback
 * and answers the SDK's request POST /show/<appId>/?div=plainJson&no_shy=1, over HTTPS only, with
 * {"secret": <a new secret>, "banners": <the array in stubs/apps/<appId>.json>}, or 404 with a
 * plain-text error for an app id that has no file. GET /files/<name> serves stubs/files/<name>,
 * the images and videos that the banners point at, over HTTP and HTTPS. The certificate for
 * ads.example is in stubs/ads.p12 (password "stand-in"); the tests trust it as their trust store.
 * The form of the last request is kept so that a caller can see what the SDK sent.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    private final Path root;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private volatile Map<String, String> lastForm = new LinkedHashMap<>();
    private volatile int requests;

    public AdServer(Path root, int port, int securePort) throws IOException, GeneralSecurityException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::file);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("ads.p12"))) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", securePort), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/show/", this::show);
        secureServer.createContext("/files/", this::file);
    }

    /** Starts the server on ports 80 and 443 with the data beside this file (stubs/ under the project). */
    public static AdServer start() throws IOException, GeneralSecurityException {
        AdServer adServer = new AdServer(Paths.get("stubs"), 80, 443);
        adServer.server.start();
        adServer.secureServer.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    public Map<String, String> lastForm() {
        return lastForm;
    }

    public int requests() {
        return requests;
    }

    private void show(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring("/show/".length()).replace("/", "");
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        lastForm = form;
        requests++;
        Path banners = root.resolve("apps").resolve(appId + ".json").normalize();
        if (appId.isEmpty() || !banners.startsWith(root.resolve("apps")) || !Files.isRegularFile(banners)) {
            send(exchange, 404, "text/plain", ("unknown app id " + appId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer = "{\"secret\":\"" + UUID.randomUUID() + "\",\"banners\":" + Files.readString(banners) + "}";
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = root.resolve("files").resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(root.resolve("files")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
