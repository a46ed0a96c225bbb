/*
 * Tracks the current network identity in a static lastSsid, holding either the Wi-Fi SSID or the
 * marker "NM_MOBILE" for mobile data. When the identity changes, it calls CProxyJNI.a() and starts
 * a new session asynchronously. The first network seen is only recorded, without a reset. After
 * either branch, each broadcast also switches the proxy selector, system proxy and health monitor
 * off when offline and on when connected.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixmelor.cproxy.CProxyJNI;

@SuppressLint("NewApi")
public final class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = ConnectivityReceiver.class.getSimpleName();

    public static String lastSsid;
    
    @Override
    public final void onReceive(Context context, Intent intent) {

        try {
            ConnectivityManager cm;
            boolean isMobile = false;

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only connected Wi-Fi events count, and "<unknown ssid>" is never taken as a new
                // network; the comparison ignores case, so "Home" and "home" are the same network.
                if ( netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected() ) {

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    String ssid = wifiManager.getConnectionInfo().getSSID();

                    if ( lastSsid == null ) {
                        lastSsid = ssid;
                    } else {
                        if ( !ssid.equalsIgnoreCase("<unknown ssid>") &&
                                     !ssid.equalsIgnoreCase(lastSsid) ) {
                            lastSsid = ssid;
                            CProxyJNI.a();
                            SessionManager.getInstance().initSessionAsync();
                        }
                    }
                }

            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                int networkType;
                // From API 17 the type is read from the EXTRA_NETWORK_TYPE extra; older versions
                // read it from the NetworkInfo extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    networkType = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                } else {
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    networkType = netInfo.getType();
                }

                isMobile = networkType == ConnectivityManager.TYPE_MOBILE;

                NetworkInfo actNetInfo = cm.getNetworkInfo(networkType);

                // A move from Wi-Fi to mobile resets once; later mobile broadcasts find
                // "NM_MOBILE" already stored and do nothing, while a later Wi-Fi connection counts
                // as a change because its SSID differs from the marker.
                if (isMobile && actNetInfo.isConnected()) {

                    if ( lastSsid == null ) {
                        lastSsid = "NM_MOBILE";
                    } else {
                        if ( !lastSsid.equalsIgnoreCase("NM_MOBILE") ) {
                            lastSsid = "NM_MOBILE";
                            CProxyJNI.a();
                            SessionManager.getInstance().initSessionAsync();
                        }
                    }

                }

            }

            // Runs for every broadcast, including ones that changed nothing, so the proxy state
            // always follows current connectivity. Polling starts after the selector is on, so the
            // first probe reaches the proxy.
            if (!NetworkUtils.isConnected(context)) {
                ProxyHealthMonitor.getInstance().stop();
                CProxySelector.setEnabled(false);
                SystemProxy.disable();
            } else {
                CProxySelector.setEnabled(true);
                SystemProxy.enable();
                ProxyHealthMonitor.getInstance().start();
            }

        } catch (Exception e) {
            // NOOP
        }

    }
}
