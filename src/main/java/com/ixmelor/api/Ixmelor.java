package com.ixmelor.api;

import android.content.Context;

import com.ixmelor.sdk.CProxySelector;
import com.ixmelor.sdk.IxmelorClient;
import com.ixmelor.sdk.ProxyHealthMonitor;
import com.ixmelor.sdk.SystemProxy;

import java.util.Map;

/**
 * The app's entry to the SDK.
 */
public final class Ixmelor {

    /**
     * Starts the SDK with the app's client key; options may be null.
     */
    public static void start(Context context, String clientKey, Map<String, String> options) {
        IxmelorClient.getInstance().initialize(context, clientKey, options);
    }

    /**
     * Turns acceleration on or off; on a started SDK, off sends traffic direct until it is turned
     * on again.
     */
    public static void setAcceleration(boolean enabled) {
        IxmelorClient client = IxmelorClient.getInstance();
        // The flag is kept even before a start; SystemProxy.enable reads it, so a later start or
        // reconnect follows what the app chose.
        client.accelerationEnabled = enabled;
        if (!client.started) {
            return;
        }
        if (enabled) {
            // the selector first, so that the first poll's probe reaches the proxy
            CProxySelector.setEnabled(true);
            SystemProxy.enable();
            ProxyHealthMonitor.getInstance().start();
        } else {
            // Here the monitor stops first, the reverse of turning on, where it starts last.
            ProxyHealthMonitor.getInstance().stop();
            CProxySelector.setEnabled(false);
            SystemProxy.disable();
        }
    }
}
