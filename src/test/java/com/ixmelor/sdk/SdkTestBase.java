package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the SDK as an app does, against the vendor server stand-in and a local origin, and puts
 * back what a start changes in the JVM.
 */
public abstract class SdkTestBase {

    static final String KEY = "test-client-key";

    VendorServer server;
    HttpServer origin;
    Application app;
    private ProxySelector defaultSelector;

    @Before
    public void setUpSdk() throws Exception {
        server = VendorServer.get();
        // Clears what earlier tests left on the shared server.
        server.clear();
        // The client is one shared instance and tearDown turns acceleration off, so every test
        // turns it on again.
        IxmelorClient.getInstance().accelerationEnabled = true;
        // A start installs its own default selector; tearDown puts this one back.
        defaultSelector = ProxySelector.getDefault();
        app = RuntimeEnvironment.getApplication();
        // the system's sticky connectivity broadcast, delivered to each receiver as it registers
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        // Port 0 picks a free port. The body echoes the URI with its query, which requestProxied
        // compares.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("hello " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
    }

    @After
    public void tearDownSdk() {
        IxmelorClient client = IxmelorClient.getInstance();
        // a health check still under way then cannot turn polling or proxying on again
        client.accelerationEnabled = false;
        client.shutdown();
        // The client, session and SSID state outlive a test, so they are reset for the next one.
        client.sdkEnabled = false;
        SessionManager.getInstance().sessionId = null;
        SessionManager.getInstance().sessionEndTime = null;
        NetworkChangeReceiver.lastSsid = null;
        ProxySelector.setDefault(defaultSelector);
        origin.stop(0);
    }

    /** The init settings of an app that the server stand-in knows. */
    static JSONObject settings(int mode, String... hosts) throws Exception {
        // Health checks run every 3000 ms by default.
        return settings(mode, 3000, hosts);
    }

    static JSONObject settings(int mode, int healthCheckIntervalMs, String... hosts) throws Exception {
        return new JSONObject().put("Success", true).put("SDKEnabled", true).put("ProxyEnabled", true)
                .put("Passthru", false).put("ProxyMode", mode).put("ProxyHosts", new JSONArray(hosts))
                .put("HealthCheckInterval", healthCheckIntervalMs).put("ProxySettings", new JSONObject())
                .put("ProxyOptions", new JSONObject());
    }

    /** Starts the SDK through the app's entry and waits for the start to end. */
    void start(String key, JSONObject settings) throws Exception {
        // With null settings the server keeps whatever the key already has.
        if (settings != null) {
            server.apps.put(key, settings);
        }
        Ixmelor.start(app, key, null);
        // The join gives up after 20 s without failing; the test's asserts catch a start that did
        // not end.
        IxmelorClient.getInstance().initThread.join(20000);
    }

    /** An app's request to the local origin. */
    HttpURLConnection request(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Five-second timeouts make a stuck proxy fail the test instead of hanging it.
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        return conn;
    }

    /** Whether an app's request to the origin would now go through the local proxy. */
    boolean proxied() {
        URI uri = URI.create("http://127.0.0.1:" + origin.getAddress().getPort() + "/");
        // Compared by identity with Proxy.NO_PROXY.
        return ProxySelector.getDefault().select(uri).get(0) != Proxy.NO_PROXY;
    }

    /** Makes an app's request to the origin and says whether it went through a proxy. */
    boolean requestProxied(String path) throws Exception {
        HttpURLConnection conn = request(path);
        // The body must match whichever way the request went.
        assertEquals("hello " + path, body(conn));
        return conn.usingProxy();
    }

    static NetworkInfo network(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    /** The system's broadcast for a Wi-Fi network joined, its SSID unknown when null. */
    Intent wifiJoined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        // The Wi-Fi manager now reports this connection info; with a null SSID the default one
        // stays.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, 0));
    }

    static String body(HttpURLConnection conn) throws Exception {
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 20 ms for up to 10 s, and fails if the condition is still false at the last
     * check.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", met);
    }
}
