package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest extends SdkTestBase {

    @Test
    public void startRoutesAppTrafficThroughTheLocalProxy() throws Exception {
        // A session left from an earlier run, in the file and keys the SDK reads.
        SharedPreferences prefs = app.getSharedPreferences("com.ixmelor.NMSessionFile", Context.MODE_PRIVATE);
        prefs.edit().putString("NMSessionID", "stored-session").putString("NMSessionEndtime", "1700000000").apply();

        start(KEY, settings(ProxyMode.ALL));

        Map<String, String> form = server.sessionInits.get(0);
        assertEquals("stored-session", form.get("PreviousSessionID"));
        assertEquals("android", form.get("Platform"));
        // The stored session is sent as PreviousSessionID and then removed from the file.
        assertNull(prefs.getString("NMSessionID", null));
        assertNotNull(SessionManager.getInstance().sessionId);
        assertEquals(Integer.toString(CProxyJNI.g()), System.getProperty("http.proxyPort"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof NetworkChangeReceiver));
        JSONObject timings = server.initStats.get(0);
        // A positive t_time shows that the negated start time was completed.
        assertTrue(timings.getLong("por_time") > 0 && timings.getLong("t_time") > 0);

        // requestProxied also checks the origin's body, so the proxy must pass the answer through.
        assertTrue(requestProxied("/a"));
    }

    @Test
    public void startOfflineWaitsForConnectivity() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network the start waits for connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(KEY, settings(ProxyMode.ALL));
        assertTrue(server.sessionInits.isEmpty());
        assertFalse(IxmelorClient.getInstance().started);

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Type 0 is TYPE_MOBILE.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // This is read after idling, so the join waits for the start that the broadcast set off.
        IxmelorClient.getInstance().initThread.join(20000);

        assertTrue(IxmelorClient.getInstance().started);
        assertTrue(requestProxied("/b"));
        // The receiver is gone once it has set off the start.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof ConnectivityReceiver));
    }

    @Test
    public void routingFollowsTheIncludePatterns() throws Exception {
        start(KEY, settings(ProxyMode.INCLUDE, "*.a.com"));
        ProxySelector selector = ProxySelector.getDefault();
        assertEquals(Proxy.Type.HTTP, selector.select(URI.create("http://x.a.com/")).get(0).type());
        assertEquals(Proxy.NO_PROXY, selector.select(URI.create("http://a.com/")).get(0));
        // the health probe, as the JDK's HttpURLConnection hands it over
        assertEquals(Proxy.Type.HTTP, selector.select(URI.create("http://127.0.0.1:2/")).get(0).type());
        assertFalse(requestProxied("/c"));
    }

    @Test
    public void deadProxyIsRestarted() throws Exception {
        // A 200 ms interval lets the monitor notice the closed socket quickly.
        start(KEY, settings(ProxyMode.ALL, 200));
        int port = CProxyJNI.g();
        killProxy();
        assertFalse(CProxyJNI.d());
        await(CProxyJNI::d);
        await(this::proxied);
        // The restarted proxy keeps the port it had.
        assertEquals(port, CProxyJNI.g());
        assertTrue(requestProxied("/d"));
    }

    @Test
    public void networkChangeResetsAndFollowsConnectivity() throws Exception {
        start(KEY, settings(ProxyMode.ALL));
        String session = SessionManager.getInstance().sessionId;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // After the start's mobile network, joining Wi-Fi is a change and opens a new session.
        app.sendBroadcast(wifiJoined("home"));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> SessionManager.getNetworkType() == NetworkType.WIFI);
        // the session is opened again, without the app's fields
        await(() -> server.sessionInits.size() == 2 && !session.equals(SessionManager.getInstance().sessionId));
        assertNull(server.sessionInits.get(1).get("Platform"));
        assertNotNull(SessionManager.getInstance().sessionId);

        // Losing the network sends traffic direct and clears the proxy properties.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChange(ConnectivityManager.TYPE_WIFI);
        assertFalse(requestProxied("/e"));
        assertNull(System.getProperty("http.proxyHost"));

        // Reconnecting turns proxying back on.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        connectivityChange(ConnectivityManager.TYPE_WIFI);
        assertTrue(requestProxied("/e"));
    }

    @Test
    public void backgroundStopsProxyingUntilResume() throws Exception {
        start(KEY, settings(ProxyMode.ALL));
        String session = SessionManager.getInstance().sessionId;
        SharedPreferences prefs = app.getSharedPreferences("com.ixmelor.NMSessionFile", Context.MODE_PRIVATE);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();

        // Backgrounding stores the session and stops proxying.
        activity.pause();
        await(() -> prefs.getBoolean("WAS_IN_BACKGROUND", false));
        assertEquals(session, prefs.getString("NMSessionID", null));
        assertFalse(requestProxied("/f"));

        activity.resume();
        // Resuming turns proxying on asynchronously, so the test waits before requesting.
        await(this::proxied);
        assertTrue(requestProxied("/f"));

        IxmelorClient.getInstance().shutdown();
        // A new start sends the session stored at backgrounding, along with its end time.
        start(KEY, settings(ProxyMode.ALL));
        Map<String, String> form = server.sessionInits.get(1);
        assertEquals(session, form.get("PreviousSessionID"));
        assertNotNull(form.get("PreviousEndTime"));
    }

    @Test
    public void requestStatsArePostedOnFlush() throws Exception {
        start(KEY, settings(ProxyMode.ALL));
        // The origin echoes the request URI, query included.
        assertEquals("hello /g?x=1", body(request("/g?x=1")));
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            return !server.requestStats.isEmpty();
        });
        JSONObject batch = server.requestStats.get(0);
        assertEquals(KEY, batch.getString("clientkey"));
        JSONObject record = batch.getJSONArray("requests").getJSONObject(0);
        assertEquals("127.0.0.1", record.getString("host"));
        // The recorded path drops the query. The body size is 12, the length of "hello /g?x=1".
        assertEquals("/g", record.getString("path"));
        assertEquals(200, record.getInt("rc_server"));
        assertEquals("hello /g?x=1".length(), record.getInt("body_in_size"));
    }

    @Test
    public void accelerationSwitch() throws Exception {
        start(KEY, settings(ProxyMode.ALL));
        // The join makes the task's writes visible here before the request.
        runOnOtherThread(new AccelerationTask(false));
        assertFalse(requestProxied("/h"));
        assertNull(System.getProperty("http.proxyHost"));
        // A connectivity change must not bring proxying back while acceleration is off.
        connectivityChange(ConnectivityManager.TYPE_MOBILE);
        assertFalse(requestProxied("/h"));

        runOnOtherThread(new AccelerationTask(true));
        assertTrue(requestProxied("/h"));
    }

    static void killProxy() throws Exception {
        // Closes CProxyJNI's private server socket by reflection, as if the proxy had died.
        Field server = CProxyJNI.class.getDeclaredField("server");
        server.setAccessible(true);
        ((ServerSocket) server.get(null)).close();
    }

    private static void runOnOtherThread(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
    }

    private void connectivityChange(int networkType) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", networkType));
        // Idling delivers the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
