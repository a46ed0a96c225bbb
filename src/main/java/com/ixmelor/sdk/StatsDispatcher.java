/*
 * Collects per-request stats into a JSON batch and hands batches to StatsDispatchTask on a
 * single-thread executor. A batch is sent when recordRequest finds it full or when flush runs;
 * FlushTask calls flush and re-posts itself on the handler's own thread every flushIntervalMs.
 * Both methods are synchronized, and each swaps in a new array after handing the old one off, so a
 * submitted batch is no longer modified here.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsDispatcher {

    private JSONArray pending;
    private int maxBatchSize;
    /**
     * Package-private because FlushTask reads it to re-post itself.
     */
    int flushIntervalMs;
    private final ExecutorService executor;
    /**
     * Runs on the looper of a dedicated HandlerThread started in the constructor, where FlushTask
     * runs.
     */
    final Handler handler;

    public Runnable flushTask = new FlushTask(this);
    public boolean running = false;


    public StatsDispatcher(int flushIntervalMs, int maxBatchSize) {
        this.flushIntervalMs = flushIntervalMs;
        this.maxBatchSize = maxBatchSize;
        this.pending = new JSONArray();

        HandlerThread handlerThread = new HandlerThread("NMRequestStatsDispatcher");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        // One worker thread, so batches are sent one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Records the stats of one request. When the batch is full it is sent first.
     * @param hostname
     * @param path
     * @param flag
     * @param timings array of timings
     * @param sizes array of sizes in bytes
     * @param errorCodes array of errors
     * @param sslStats array of SSL stats
     */
    public final synchronized void recordRequest(String hostname, String path, int method, int flag,
                                                 long[] timings, long[] sizes, long[] errorCodes,
                                                 long[] sslStats, String sslAlpn) {
        // The check runs before adding, so with maxBatchSize 3 the fourth call sends the first
        // three and starts a new batch with its own record.
        if (this.pending.length() >= this.maxBatchSize) {
            this.executor.submit(new StatsDispatchTask(pending));
            this.pending = new JSONArray();
        }

        boolean https = false;
        // A null path marks the record as https.
        if (path == null) {
            https = true;
        }
        NetworkType netType = SessionManager.getNetworkType();
        // Relies on SessionManager.updateNetworkInfo having run; before that the sub type is null
        // and reading its label throws.
        String netSubType = SessionManager.getNetworkSubType().label;
        String clientIp = SessionManager.getIpAddress();
        boolean isFast = SessionManager.isFastNetwork();

        JSONObject obj = new JSONObject();
        try {
            obj.put("host", hostname);
            // timings needs at least 9 entries, sizes 8, errorCodes 6 and sslStats 12, or an index
            // throws.
            obj.put("timestamp", timings[0]);
            obj.put("method", method);
            obj.put("flag", flag);
            obj.put("treqheader", timings[1]);
            obj.put("tdns", timings[2]);
            obj.put("tconnect", timings[3]);
            // Two timing parts are summed, e.g. 30 + 20 = 50.
            obj.put("tttfb", timings[4] + timings[5]);
            obj.put("tcontent", timings[6]);
            obj.put("treqbody", timings[7]);
            obj.put("ttotal", timings[8]);

            // Header plus body bytes, e.g. 200 + 1000 = 1200 in; outbytes likewise adds entries 4
            // and 5.
            obj.put("inbytes", (sizes[6] + sizes[7]));
            obj.put("outbytes", (sizes[4] + sizes[5]));
            obj.put("header_in_size", sizes[6]);
            obj.put("body_in_size", sizes[7]);
            obj.put("header_out_size", sizes[4]);
            obj.put("body_out_size", sizes[5]);

            obj.put("nm_status", errorCodes[0]);
            obj.put("error_sys", errorCodes[1]);
            obj.put("error_aux", errorCodes[2]);
            obj.put("error_timeout", errorCodes[3]);
            obj.put("rc_client", errorCodes[4]);
            obj.put("rc_server", errorCodes[5]);

            obj.put("ssl_status", sslStats[0]);
            obj.put("ssl_aux", sslStats[1]);
            obj.put("ssl_version", sslStats[2]);
            obj.put("ssl_cipher", sslStats[3]);
            obj.put("ssl_tm_total", sslStats[4]);
            obj.put("ssl_req_count", sslStats[5]);
            obj.put("ssl_tm_start", sslStats[6]);
            obj.put("ssl_tm_nego", sslStats[7]);
            obj.put("ssl_tm_ttfb", sslStats[8]);
            obj.put("ssl_tm_ttlb", sslStats[9]);
            obj.put("ssl_tr_data_inb", sslStats[10]);
            obj.put("ssl_tr_data_outb", sslStats[11]);
            obj.put("ssl_alpn", sslAlpn);

            obj.put("https", https);
            obj.put("path", path);
            obj.put("net_type", netType.label);
            // On WIFI the sub type is always sent as "WIFI", matching the session init form.
            if (netType == NetworkType.WIFI) {
                obj.put("net_sub_type", "WIFI");
            } else {
                obj.put("net_sub_type", netSubType);
            }
            obj.put("net_op", URLEncoder.encode(DeviceInfo.getOperatorName(), "UTF-8"));
            obj.put("is_fast", isFast);
            obj.put("clientip", clientIp);
        } catch (JSONException e) {
            // A record that cannot be built is dropped, and pending stays as it was.
            return;
        } catch (UnsupportedEncodingException e) {
            // we hardcode UTF-8 above so we should never hit this
            return;
        }

        this.pending.put(obj);
    }

    /**
     * An empty batch is not submitted; FlushTask calls this on the handler thread each interval.
     */
    public final synchronized void flush() {
        if (this.pending.length() > 0) {
            this.executor.submit(new StatsDispatchTask(this.pending));
            this.pending = new JSONArray();
        }
    }
}
