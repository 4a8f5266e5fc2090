/*
 * Server stand-in for the app's outside services (README "Server stand-in"): an HttpServer on
 * 127.0.0.1:80 and an HttpsServer on 127.0.0.1:443 whose self-signed certificate names every host
 * of stubs/host/hosts (made once with the JDK's keytool in target/stub-tls/). The test JVM reaches
 * it by -Djdk.net.hosts.file=stubs/host/hosts; start() makes the JVM trust the certificate.
 * A request goes by its Host header and path to a computed answer of ROUTES (host + path prefix),
 * else to the file stubs/data/<host>/<path> (GET, HEAD, Range -> 206, a directory -> its
 * index.html, missing -> 404). A test may lay other files over stubs/data (overlay).
 */
package de.calvania.specialpro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class StubServer {

    public static final File DATA = new File("stubs/data");
    private static final File HOSTS = new File("stubs/host/hosts");
    private static final File TLS = new File("target/stub-tls");
    private static final char[] PASSWORD = "stubserver".toCharArray();
    /** The running servers are kept JVM-wide: each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = StubServer.class.getName();
    private static final String OVERLAY = RUNNING + ".overlay";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Computed answers by host + path prefix (the longest prefix wins); add a service here. */
    private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("licensing.example/api/v1/", new LicenseStub());
        ROUTES.put("api-server.example/api/v1/user-products/", StubServer::products);
        ROUTES.put("www.gpsies.com/download.do", new GpsiesStub());
        ROUTES.put("vessel-data.example/getAisApp", new AisStub());
        ROUTES.put("ais-nautic.de/getAisApp", new AisStub());
        ROUTES.put("ais-nautic.de/getVessel", new AisStub());
    }

    private StubServer() {
    }

    /** Starts both servers once per JVM and makes the JVM trust the certificate. */
    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) != null) return;
        try {
            File keys = keyStore();
            File trust = new File(TLS, "trust.p12");
            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, PASSWORD);
            // Robolectric puts Conscrypt first: the JDK's own TLS engine fails in that JVM (its EC
            // groups ask Conscrypt for curves it lacks), so the server takes Conscrypt's engine too.
            Provider conscrypt = Security.getProvider("Conscrypt");
            SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            // Clients of the JVM trust it too: HttpURLConnection's default (set once per JVM).
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext client = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", StubServer::dispatch);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    // not the app's handler (ExceptionLogger ends the process)
                    t.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
                    return t;
                }));
                server.start();
            }
            System.getProperties().put(RUNNING, new HttpServer[] {http, https});
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
    }

    /** Stops both servers: every host then gives no answer (connection refused). */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running == null) return;
        for (HttpServer server : (HttpServer[]) running) {
            server.stop(0);
        }
    }

    /** Until overlay(null), a file dir/<host>/<path> answers before stubs/data (a test's variant). */
    public static void overlay(File dir) {
        if (dir == null) System.clearProperty(OVERLAY);
        else System.setProperty(OVERLAY, dir.getAbsolutePath());
    }

    /** The data file of host and path: the overlay's, else stubs/data's. */
    static File file(String host, String path) {
        String overlay = System.getProperty(OVERLAY);
        File over = overlay == null ? null : new File(new File(overlay, host), path);
        return over != null && over.exists() ? over : new File(new File(DATA, host), path);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // A request without a Host header is served as localhost here, whereas an HTTP/1.1
            // server must answer such a request with 400.
            host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            String best = null;
            for (String route : ROUTES.keySet()) {
                if ((host + path).startsWith(route) && (best == null || route.length() > best.length())) best = route;
            }
            if (best != null) ROUTES.get(best).handle(exchange);
            else serveFile(exchange, host, path);
        } catch (Exception | Error e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** stubs/data/<host>/<path>; a directory gives its index.html. */
    private static void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        File file = file(host, path);
        if (file.isDirectory()) file = new File(file, "index.html");
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (!head && !exchange.getRequestMethod().equals("GET")) {
            // This 405 carries no Allow header, which HTTP requires on every 405 answer.
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            boolean valid = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (valid && m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else if (valid) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            // A Range this pattern does not match, such as several ranges or another unit, gets
            // 416 here, whereas HTTP lets a server ignore such a header and send the whole file
            // with 200.
            if (!valid || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    /** api-server.example user-products check/register: no purchase is ever on record (unpaid). */
    private static void products(HttpExchange exchange) throws IOException {
        form(exchange);
        send(exchange, 200, "application/json",
                "{\"is_active\":false,\"duration\":0,\"valid_from\":null,\"valid_until\":null}".getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The url-encoded form of a POST body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' is dropped here, whereas the standard form-urlencoded parser
            // keeps it as a name with an empty value.
            if (eq < 0) continue;
            // For a repeated name only its last value stays in the map, whereas the standard
            // parser keeps every pair in order.
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "png": return "image/png";
            case "html": return "text/html; charset=utf-8";
            case "kml": return "application/vnd.google-earth.kml+xml";
            case "gpx": return "application/gpx+xml";
            default: return "application/octet-stream";
        }
    }

    /**
     * target/stub-tls/stub.p12 (key and certificate for every host of the hosts file) and
     * trust.p12 (the JDK's cacerts plus that certificate); made again when the hosts change.
     */
    private static File keyStore() throws Exception {
        Set<String> hosts = new TreeSet<>();
        for (String line : Files.readAllLines(HOSTS.toPath())) {
            String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) hosts.add(parts[i]);
        }
        String san = "SAN=dns:" + String.join(",dns:", hosts);
        File keys = new File(TLS, "stub.p12");
        File made = new File(TLS, "san.txt");
        if (keys.isFile() && made.isFile() && new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8).equals(san)) {
            return keys;
        }
        TLS.mkdirs();
        keys.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=server stand-in", "-ext", san, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        Certificate cert = ks.getCertificate("stub");
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            trust.load(in, "changeit".toCharArray());
        }
        KeyStore trustOut = KeyStore.getInstance("PKCS12");
        trustOut.load(null, null);
        for (String alias : java.util.Collections.list(trust.aliases())) {
            if (trust.isCertificateEntry(alias)) trustOut.setCertificateEntry(alias, trust.getCertificate(alias));
        }
        trustOut.setCertificateEntry("stub-server", cert);
        try (OutputStream out2 = new FileOutputStream(new File(TLS, "trust.p12"))) {
            trustOut.store(out2, PASSWORD);
        }
        Files.write(made.toPath(), san.getBytes(StandardCharsets.UTF_8));
        return keys;
    }
}
