package com.ixmelor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorClient;
import com.ixmelor.sdk.SessionManager;
import com.ixmelor.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the example app against the stand-ins (README: mvn -B test -Dtest=ExampleRun) and prints
 * what comes out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        VendorServer server = VendorServer.get();
        // The answer must be registered before the app boots, because booting runs onCreate and
        // with it the start.
        server.apps.put(ExampleApp.CLIENT_KEY, new JSONObject().put("Success", true).put("SDKEnabled", true)
                .put("ProxyEnabled", true).put("Passthru", false).put("ProxyMode", 0)
                .put("ProxyHosts", new JSONArray()).put("HealthCheckInterval", 3000)
                .put("ProxySettings", new JSONObject()).put("ProxyOptions", new JSONObject()));

        Application app = RuntimeEnvironment.getApplication(); // boots the example app
        // The broadcast is sticky, so receivers that the start registers later still get it.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        waitFor(() -> IxmelorClient.getInstance().started);
        // Runs the work the start posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("session id: " + SessionManager.getInstance().sessionId);
        System.out.println("local proxy port: " + CProxyJNI.g());

        // Port 0 takes a free port, which is read back below.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = "hello from the origin".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        HttpURLConnection conn = (HttpURLConnection)
                new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/hello").openConnection();
        String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // usingProxy reports whether the request went through a proxy.
        System.out.println("answer: " + conn.getResponseCode() + " " + answer + " (through a proxy: " + conn.usingProxy() + ")");
        origin.stop(0);

        waitFor(() -> {
            // Each check advances the clock by 30 seconds, the stats flush interval, and waitFor
            // checks every 50 ms.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            return !server.requestStats.isEmpty();
        });
        System.out.println("metrics received, start-up timings: " + server.initStats);
        System.out.println("metrics received, requests: " + server.requestStats);
    }

    /**
     * Polls every 50 ms for up to 20 s of real time, and fails if the condition is still false at
     * the last check.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the example did not get there in time", met);
    }
}
