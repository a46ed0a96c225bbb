/*
 * Runs the session-init request as a Callable submitted by SessionManager to its executor. It
 * posts device, network and previous-session fields to the session API, parses the JSON reply into
 * a session id, proxy list and server epoch time, and passes these to the native proxy through
 * CProxyJNI. When app info is requested, the reply also carries an InitResult that decides whether
 * proxying goes ahead and is returned from call(). fetchProxyList fills the instance fields that
 * call() reads afterwards, so it must run first, and any failure yields an empty proxy list rather
 * than an exception.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.Uri;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInitTask implements Callable<InitResult> {
    public static final String TAG = SessionInitTask.class.getSimpleName();
    private final Context context;
    private final Runnable callback;

    /** Session information */
    private String sessionId;
    /**
     * Stays 0 unless a reply with status OK is parsed, and is passed to the native proxy either
     * way.
     */
    private long epochTime;
    private String previousEndTime;
    private String previousSessionId;

    /** Result parsed from the response when app info is requested */
    private InitResult initResult;
    /** Whether or not to include the app name, version, etc. in the request */
    private boolean appInfoEnabled;
    /** Fine-grained details about the timing of the call */
    private InitStatsTask timing;

    /**
     * previousSessionId and previousEndTime come from SessionManager and may be null for a first
     * session.
     */
    public SessionInitTask(Context context, String previousSessionId, String previousEndTime, boolean appInfoEnabled, InitStatsTask timing) {
        this.context = context;
        this.callback = null;
        this.previousSessionId = previousSessionId;
        this.previousEndTime = previousEndTime;
        this.appInfoEnabled = appInfoEnabled;
        this.timing = timing;
    }

    /**
     * Returns the comma-separated proxy list from the reply, or an empty array on a non-200
     * status, a malformed or mismatched reply, a failed init result, or an I/O error.
     */
    private String[] fetchProxyList() {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://api.ixmelor.net/api/sdkv0/SDKSessionInit");
            String auth = RequestSigner.getSessionInitAuth();
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", auth);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            String clientKey = IxmelorClient.getInstance().clientKey;
            // Refreshes the static network fields that the form reads just below.
            SessionManager.updateNetworkInfo(this.context);

            Uri.Builder formBuilder = new Uri.Builder()
                    .appendQueryParameter("ClientKey", clientKey)
                    .appendQueryParameter("DeviceID", DeviceInfo.getDeviceId())
                    .appendQueryParameter("Model", DeviceInfo.getModel())
                    .appendQueryParameter("OSVersion", Integer.toString(DeviceInfo.sdkVersion()))
                    .appendQueryParameter("NetworkType", SessionManager.getNetworkType().toString())
                    .appendQueryParameter("NetworkSubType", (SessionManager.getNetworkType() == NetworkType.WIFI) ? "WIFI" : SessionManager.getNetworkSubType().toString())
                    .appendQueryParameter("NetworkOperator", DeviceInfo.getOperatorName())
                    .appendQueryParameter("SDKVersion", "2.2.1")
                    .appendQueryParameter("IsFastNetwork", SessionManager.isFastNetwork() ? "1" : "0")
                    .appendQueryParameter("ClientLocalIP", SessionManager.getIpAddress());

            // The previous-session fields are sent only together, keyed on the session id being
            // present.
            if (this.previousSessionId != null) {
                formBuilder.appendQueryParameter("PreviousSessionID", this.previousSessionId)
                    .appendQueryParameter("PreviousEndTime", this.previousEndTime);
            }

            // Without app info the request is sent without the app's fields.
            if (appInfoEnabled) {
                formBuilder.appendQueryParameter("AppVersion", IxmelorClient.getInstance().appVersion)
                        .appendQueryParameter("PackageName", IxmelorClient.getInstance().packageName)
                        .appendQueryParameter("Platform", "android");
            }

            // Yields the form-urlencoded body, e.g. ClientKey=a&DeviceID=b, which is written as
            // UTF-8 below.
            String query = formBuilder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(conn.getInputStream());
                String json = StreamUtils.readAll(is);

                try {
                    JSONObject jObj = new JSONObject(json);

                    // with app info the response carries the init result first
                    if (this.appInfoEnabled) {
                        this.initResult = new InitResult(jObj);

                        if (!this.initResult.success) {
                            // session init failed
                            this.initResult = null;
                            // Nulling initResult makes call() return null for a failed init,
                            // whereas a disabled proxy keeps the result and only skips the proxy
                            // list.
                            return new String[0];
                        } else if (!this.initResult.proxyEnabled) {
                            // proxying is disabled for this app
                            return new String[0];
                        } else {
                            // hand the init result to the native proxy
                            CProxyJNI.a(this.initResult);
                        }

                        // move onto the SessionInit portion of the payload
                        jObj = jObj.getJSONObject("SessionInit");
                    }

                    String respClientKey = jObj.getString("ClientKey");
                    String status = jObj.getString("Status");
                    // The reply must echo this client's key and report OK; otherwise the empty
                    // array at the end is returned.
                    if (respClientKey.equals(clientKey) && status.equals("OK")) {
                        this.sessionId = jObj.getString("SessionID");
                        // For example "p1,p2" gives two entries, kept in the order received.
                        String[] proxies = jObj.getString("NProxyList").split(",");
                        this.epochTime = jObj.getLong("EpochTime");
                        is.close();
                        return proxies;
                    }
                } catch (JSONException e) {
                    // invalid response
                }
            }
        } catch (IOException e) {
            // network failure: no proxies
        } finally {
            // Runs on every return path, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new String[0];
    }

    @Override
    public InitResult call() {
        // With the SDK disabled, a plain init does nothing and leaves the native proxy and the
        // session id untouched.
        if (!this.appInfoEnabled && !IxmelorClient.getInstance().sdkEnabled) {
            return null;
        }

        if (this.appInfoEnabled && this.timing != null) {
            // Holds the negated start time; adding the end time below gives the elapsed ms, e.g.
            // -1000 + 1250 = 250.
            this.timing.porTime = -1L * System.currentTimeMillis();
        }

        String[] proxyList = this.fetchProxyList();

        if (this.appInfoEnabled && this.timing != null) {
            if (this.timing.porTime >= 0) {
                // A non-negative value no longer holds the negated start, so -1 is stored in place
                // of a duration.
                this.timing.porTime = -1;
            } else {
                this.timing.porTime += System.currentTimeMillis();
            }
        }

        // The client key goes to the native proxy only when the init result allows proxying.
        if (appInfoEnabled && this.initResult != null && this.initResult.proxyEnabled) {
            CProxyJNI.a(IxmelorClient.getInstance().clientKey);
        }

        // pass the proxy list to the native proxy
        CProxyJNI.a(proxyList, this.epochTime);

        // Overwrites any previous id, with null when the init failed.
        SessionManager.getInstance().sessionId = this.sessionId;
        if (this.callback != null) {
            this.callback.run();
        }

        // Null when app info was not requested or the init failed.
        return initResult;
    }
}
