package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends SdkTestBase {

    /**
     * The network is set before SessionManager and DeviceInfo read it, so requests are reported
     * with net_sub_type WIFI.
     */
    private void onWifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_WIFI, 0));
        SessionManager.updateNetworkInfo(app);
        DeviceInfo.init(app);
    }

    private static void record(StatsDispatcher dispatcher, String host, String path) {
        // Worked numbers the tests expect: tttfb 65 is 40 + 25, inbytes 1500 is 300 + 1200, and
        // outbytes 200 is 150 + 50.
        dispatcher.recordRequest(host, path, 1, 0, new long[] {1000, 1, 2, 3, 40, 25, 6, 7, 80},
                new long[] {0, 0, 0, 0, 150, 50, 300, 1200}, new long[] {0, 0, 0, 0, 0, 200}, new long[12], null);
    }

    @Test
    public void fullBatchIsPostedBeforeTheNextRecordJoinsANewOne() throws Exception {
        onWifi();
        StatsDispatcher dispatcher = new StatsDispatcher(60000, 2);
        record(dispatcher, "a.com", "/1");
        record(dispatcher, "a.com", "/2");
        // Two records fill a batch of two without posting it. The third record sends that batch
        // and starts a new one, which flush then posts.
        assertTrue(server.requestStats.isEmpty());
        record(dispatcher, "a.com", "/3");
        await(() -> server.requestStats.size() == 1);
        assertEquals(2, server.requestStats.get(0).getJSONArray("requests").length());
        dispatcher.flush();
        await(() -> server.requestStats.size() == 2);
        JSONArray second = server.requestStats.get(1).getJSONArray("requests");
        assertEquals("/3", second.getJSONObject(0).getString("path"));
    }

    @Test
    public void recordSumsTimingsAndSizesAndReportsWifiSubType() throws Exception {
        onWifi();
        StatsDispatcher dispatcher = new StatsDispatcher(60000, 20);
        record(dispatcher, "a.com", null);
        dispatcher.flush();
        await(() -> !server.requestStats.isEmpty());
        JSONObject r = server.requestStats.get(0).getJSONArray("requests").getJSONObject(0);
        assertEquals(65, r.getLong("tttfb"));
        assertEquals(1500, r.getLong("inbytes"));
        assertEquals(200, r.getLong("outbytes"));
        assertEquals("WIFI", r.getString("net_sub_type"));
        assertTrue(r.getBoolean("https"));
    }

    @Test
    public void initStatsWithAZeroTimingAreNotSent() {
        onWifi();
        InitStatsTask timings = new InitStatsTask();
        timings.porTime = 120;
        // A single zero timing is enough to keep the whole init report from being sent.
        timings.cpTime = 0;
        timings.tTime = 300;
        timings.run();
        assertTrue(server.initStats.isEmpty());
    }
}
