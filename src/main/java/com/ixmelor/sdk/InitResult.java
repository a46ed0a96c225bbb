package com.ixmelor.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings from the SDKSessionInit answer; the answer's SessionInit object is read by
 * SessionInitTask.
 */
public class InitResult {

    public final boolean success;
    public final boolean sdkEnabled;
    public final boolean proxyEnabled;
    public final boolean passthru;
    public final int proxyMode;
    /** host patterns for the INCLUDE and EXCLUDE modes */
    public final List<String> proxyHosts = new ArrayList<String>();
    public final int healthCheckIntervalMs;
    public final JSONObject proxySettings;
    public final JSONObject proxyOptions;

    /**
     * Only Success is required, and a missing or non-boolean value throws JSONException. The other
     * fields fall back to false, ProxyMode.ALL, an interval of 0, an empty host list and null
     * objects.
     */
    public InitResult(JSONObject json) throws JSONException {
        success = json.getBoolean("Success");
        sdkEnabled = json.optBoolean("SDKEnabled");
        proxyEnabled = json.optBoolean("ProxyEnabled");
        passthru = json.optBoolean("Passthru");
        proxyMode = json.optInt("ProxyMode", ProxyMode.ALL);
        JSONArray hosts = json.optJSONArray("ProxyHosts");
        // A missing ProxyHosts array leaves the list empty, since the null check sits in the loop
        // condition.
        for (int i = 0; hosts != null && i < hosts.length(); i++) {
            proxyHosts.add(hosts.getString(i));
        }
        healthCheckIntervalMs = json.optInt("HealthCheckInterval");
        proxySettings = json.optJSONObject("ProxySettings");
        proxyOptions = json.optJSONObject("ProxyOptions");
    }
}
