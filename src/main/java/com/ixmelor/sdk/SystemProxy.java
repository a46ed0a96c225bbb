package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * The process-wide proxy settings (the http and https proxy host and port properties), pointed at
 * the local proxy.
 */
public final class SystemProxy {

    /**
     * KEYS and saved share indices.
     */
    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    /** the values init found, put back by restore */
    private static String[] saved;

    private static String host;

    public static synchronized void init(Context context) {
        saved = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = System.getProperty(KEYS[i]);
        }
    }

    public static synchronized void setHost(String h) {
        host = h;
    }

    /**
     * Points the settings at the host and the local proxy's port; like CProxySelector.setEnabled,
     * only while acceleration is enabled.
     */
    public static synchronized void enable() {
        // With acceleration off this clears the properties instead, so a connectivity change
        // cannot turn proxying back on while the app has it off.
        if (!IxmelorClient.getInstance().accelerationEnabled) {
            disable();
            return;
        }
        String port = Integer.toString(CProxyJNI.g());
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
    }

    /**
     * Clears all four rather than putting back the saved values; restore does that.
     */
    public static synchronized void disable() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    public static synchronized void restore() {
        // Nothing to put back before init has run.
        if (saved == null) {
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            // System.setProperty rejects a null value, so keys that were unset are cleared.
            if (saved[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], saved[i]);
            }
        }
    }
}
