/*
 * Sends one batch of request stats records, wrapped in an envelope of client, device and app
 * fields, as a gzip-compressed JSON POST to the metrics endpoint. Any JSON, encoding or I/O
 * failure drops the batch without retry.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsDispatchTask implements Runnable {

    private static final String TAG = StatsDispatchTask.class.getSimpleName();

    private JSONArray requests;

    public StatsDispatchTask(JSONArray requests) {
        this.requests = requests;
    }

    @Override
    public void run() {
        // A null or empty batch sends nothing.
        if ((requests == null || requests.length() == 0)) {
            return;
        }

        // The model is URL-encoded, so a model such as "Pixel 7" is sent as "Pixel+7".
        JSONObject payload = new JSONObject();
        try {
            payload.put("requests", this.requests);
            payload.put("clientkey", IxmelorClient.getInstance().clientKey);
            payload.put("os", "android");
            payload.put("os_ver", Integer.toString(DeviceInfo.sdkVersion()));
            // URL-encode the model name
            payload.put("model", URLEncoder.encode(DeviceInfo.getModel(),"UTF-8"));
            payload.put("app_ver", IxmelorClient.getInstance().appVersion);
            payload.put("sdk_ver", "2.2.1");
            payload.put("device_id", DeviceInfo.getDeviceId());
            payload.put("clientip", SessionManager.getIpAddress());
            // The native proxy supplies this value at send time, not when the records were taken.
            payload.put("passthru", CProxyJNI.e());
        } catch (JSONException e) {
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        }

        URL url;
        HttpsURLConnection conn = null;
        try {
            url = new URL("https://metrics.ixmelor.net/perf/v2/requests");
            String auth = RequestSigner.getStatsAuth();
            conn = (HttpsURLConnection)url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", auth);
            conn.setRequestProperty("Content-Type", "application/json");
            // This header must match the gzip stream written below.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(os);

            String bufferJson = payload.toString();
            // getBytes uses the platform default charset.
            gzip.write(bufferJson.getBytes());
            // Closing the gzip stream finishes it with its trailer, which must be written before
            // getResponseCode sends the request.
            gzip.close();
            os.close();

            // sends the request; the response status is not acted upon
            conn.getResponseCode();
        } catch (IOException e) {
            // the batch is dropped on network errors
        } finally {
            // Releases the connection whether or not the send succeeded.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
