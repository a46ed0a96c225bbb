/*
 * Stand-in for the vendor's servers (the session API at api.ixmelor.net and the metrics endpoints at
 * metrics.ixmelor.net and metrics.sdkvendor-net.example), which can't be had here: one small HTTPS
 * server on 127.0.0.1:443 of this machine. stubs/hosts, passed to the JVM as jdk.net.hosts.file,
 * points those names here; the certificate is made at start with the JDK's keytool and the JVM is
 * made to trust it. It checks the RequestSigner header, answers SDKSessionInit from the app keys it
 * is given, and keeps what each endpoint receives for a caller to read.
 */
package com.ixmelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class VendorServer {

    private static final String HOSTS = "dns:api.ixmelor.net,dns:metrics.ixmelor.net,dns:metrics.sdkvendor-net.example";
    private static final char[] STORE_PASSWORD = "stub-store".toCharArray();
    /** the key and secret pairs that RequestSigner signs with */
    private static final String SESSION_KEY = "YOUR_SESSION_API_KEY";
    private static final String SESSION_SECRET = "YOUR_SESSION_API_SECRET";
    private static final String STATS_KEY = "YOUR_STATS_API_KEY";
    private static final String STATS_SECRET = "YOUR_STATS_API_SECRET";

    private static VendorServer instance;

    /** the init settings of each app key, as InitResult reads them */
    public final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** the form of each SDKSessionInit request */
    public final List<Map<String, String>> sessionInits = new CopyOnWriteArrayList<>();
    /** each batch posted to /perf/v2/requests */
    public final List<JSONObject> requestStats = new CopyOnWriteArrayList<>();
    /** each post to /perf/v2/initialization */
    public final List<JSONObject> initStats = new CopyOnWriteArrayList<>();

    /** Starts the server on its first call; later calls return the running one. */
    public static synchronized VendorServer get() throws Exception {
        if (instance == null) {
            instance = new VendorServer();
        }
        return instance;
    }

    private VendorServer() throws Exception {
        File store = File.createTempFile("vendor-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "vendor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=api.ixmelor.net", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/sdkv0/SDKSessionInit", this::sessionInit);
        server.createContext("/perf/v2/requests", exchange -> metrics(exchange, requestStats));
        server.createContext("/perf/v2/initialization", exchange -> metrics(exchange, initStats));
        server.start();
    }

    /** Forgets the apps and what was received. */
    public void clear() {
        apps.clear();
        sessionInits.clear();
        requestStats.clear();
        initStats.clear();
    }

    private void sessionInit(HttpExchange exchange) throws IOException {
        try {
            if (!signed(exchange, SESSION_KEY, SESSION_SECRET)) {
                return;
            }
            Map<String, String> form = new ConcurrentHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            sessionInits.add(form);
            String clientKey = form.get("ClientKey");
            JSONObject settings = clientKey == null ? null : apps.get(clientKey);
            JSONObject answer;
            if (settings == null) {
                answer = new JSONObject().put("Success", false);
            } else {
                JSONObject session = new JSONObject()
                        .put("ClientKey", clientKey)
                        .put("Status", "OK")
                        .put("SessionID", UUID.randomUUID().toString())
                        .put("NProxyList", "127.0.0.1:443")
                        .put("EpochTime", System.currentTimeMillis() / 1000);
                // a request without the app's fields gets the session part alone
                answer = form.containsKey("Platform") ? new JSONObject(settings.toString()).put("SessionInit", session) : session;
            }
            respond(exchange, 200, answer.toString());
        } catch (Exception e) {
            respond(exchange, 500, e.toString());
        }
    }

    private void metrics(HttpExchange exchange, List<JSONObject> received) throws IOException {
        try {
            if (!signed(exchange, STATS_KEY, STATS_SECRET)) {
                return;
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            received.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            respond(exchange, 204, null);
        } catch (Exception e) {
            respond(exchange, 400, e.toString());
        }
    }

    /** Checks "IXMELOR key:signature:seconds"; answers 401 and returns false when it is wrong. */
    private static boolean signed(HttpExchange exchange, String key, String secret) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = auth == null || !auth.startsWith("IXMELOR ") ? new String[0] : auth.substring(8).split(":");
        if (parts.length == 3 && parts[0].equals(key)) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal((key + ":" + parts[2]).getBytes(StandardCharsets.UTF_8));
            if (Base64.getEncoder().encodeToString(expected).equals(parts[1])) {
                return true;
            }
        }
        respond(exchange, 401, "bad signature");
        return false;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
