/*
 * Sends one initialization timing report. The three durations, plus network, device and app
 * details, are packed into JSON, gzip-compressed and POSTed over HTTPS with an authorization
 * header from RequestSigner. Callers fill the public fields before calling run. A non-positive
 * duration in any field cancels the report, so a caller can mark a timing as invalid by leaving it
 * at -1 or negative.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InitStatsTask implements Runnable {

    private static final String TAG = InitStatsTask.class.getSimpleName();

    public long porTime;

    public long cpTime;

    public long tTime;

    public boolean passthru;

    @Override
    public void run() {
        // This check covers the -1 values InitTask sets and any start mark that stayed negative
        // because the timed step never finished.
        if (cpTime <= 0 || porTime <= 0 || tTime <= 0) {
            return;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("timestamp", System.currentTimeMillis());
            json.put("por_time", porTime);
            json.put("cp_time", cpTime);
            json.put("t_time", tTime);
            json.put("net_type", SessionManager.getNetworkType().toString());
            // On Wi-Fi the sub-type is sent as the literal "WIFI" instead of the stored sub-type.
            json.put("net_sub_type", SessionManager.getNetworkType() == NetworkType.WIFI ? "WIFI" : SessionManager.getNetworkSubType().toString());
            // The operator name here and the model below are sent URL-encoded as UTF-8, not as raw
            // text.
            json.put("net_op", URLEncoder.encode(DeviceInfo.getOperatorName(), "UTF-8"));
            json.put("is_fast", SessionManager.isFastNetwork() ? "1" : "0");
            json.put("clientkey", IxmelorClient.getInstance().clientKey);
            json.put("os", "android");
            json.put("os_ver", Integer.toString(DeviceInfo.sdkVersion()));
            json.put("app_ver", IxmelorClient.getInstance().appVersion);
            json.put("sdk_ver", "2.2.1");
            json.put("model", URLEncoder.encode(DeviceInfo.getModel(), "UTF-8"));
            json.put("device_id", DeviceInfo.getDeviceId());
            json.put("passthru", passthru);
        } catch (JSONException | UnsupportedEncodingException e) {
            return;
        }
        
        HttpsURLConnection c = null;
        try {
            URL url = new URL("https://metrics.sdkvendor-net.example/perf/v2/initialization");
            String auth = RequestSigner.getStatsAuth();
            
            c = (HttpsURLConnection) url.openConnection();
            
            c.setUseCaches(false);
            c.setRequestProperty("Authorization", auth);
            c.setRequestProperty("Content-Type","application/json");
            c.setRequestProperty("Content-Encoding", "gzip");
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            
            OutputStream out = c.getOutputStream();
            OutputStream gzipOut = new GZIPOutputStream(out);
            // getBytes uses the platform default charset; closing gzipOut writes the gzip trailer
            // and also closes the underlying stream before the response is read.
            gzipOut.write(json.toString().getBytes());
            gzipOut.close();
            out.close();

            // sends the request; the response status is not acted upon
            c.getResponseCode();

        } catch (IOException e) {
            // the stats are dropped on network errors
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
