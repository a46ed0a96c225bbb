package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest extends SdkTestBase {

    private static NetworkInfo network(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    private Intent wifiJoined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, 0));
    }

    @Test
    public void firstNetworkIsRecordedAndUnknownSsidIsNoChange() {
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        receiver.onReceive(app, wifiJoined("home"));
        String home = NetworkChangeReceiver.lastSsid;
        assertTrue(home.contains("home"));
        receiver.onReceive(app, wifiJoined(null));
        assertEquals(home, NetworkChangeReceiver.lastSsid);
        receiver.onReceive(app, wifiJoined("office"));
        assertTrue(NetworkChangeReceiver.lastSsid.contains("office"));
    }

    @Test
    public void switchToMobileIsAChange() {
        NetworkChangeReceiver.lastSsid = "\"home\"";
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        assertEquals("NM_MOBILE", NetworkChangeReceiver.lastSsid);
    }

    @Test
    public void onlyWifiAndFastMobileSubTypesAreFast() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        SessionManager.updateNetworkInfo(app);
        assertTrue(SessionManager.isFastNetwork());
        assertEquals(NetworkSubType.LTE, SessionManager.getNetworkSubType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        SessionManager.updateNetworkInfo(app);
        assertFalse(SessionManager.isFastNetwork());
    }
}
