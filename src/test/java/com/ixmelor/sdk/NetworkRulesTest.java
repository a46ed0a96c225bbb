package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest extends SdkTestBase {

    @Test
    public void firstNetworkIsRecordedAndUnknownSsidIsNoChange() {
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        // The first network is only recorded. WifiInfo may quote the SSID, hence the contains
        // check.
        receiver.onReceive(app, wifiJoined("home"));
        String home = NetworkChangeReceiver.lastSsid;
        assertTrue(home.contains("home"));
        // An unknown SSID keeps the recorded one.
        receiver.onReceive(app, wifiJoined(null));
        assertEquals(home, NetworkChangeReceiver.lastSsid);
        receiver.onReceive(app, wifiJoined("office"));
        assertTrue(NetworkChangeReceiver.lastSsid.contains("office"));
    }

    @Test
    public void switchToMobileIsAChange() {
        // Set as WifiInfo reports it, in quotes.
        NetworkChangeReceiver.lastSsid = "\"home\"";
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        // A mobile network is recorded as NM_MOBILE, whatever was recorded before.
        assertEquals("NM_MOBILE", NetworkChangeReceiver.lastSsid);
    }

    @Test
    public void onlyWifiAndFastMobileSubTypesAreFastAndNoNetworkIsNone() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        SessionManager.updateNetworkInfo(app);
        // LTE counts as fast and EDGE does not; no active network gives NONE.
        assertTrue(SessionManager.isFastNetwork());
        assertEquals(NetworkSubType.LTE, SessionManager.getNetworkSubType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        SessionManager.updateNetworkInfo(app);
        assertFalse(SessionManager.isFastNetwork());
        shadowOf(cm).setActiveNetworkInfo(null);
        SessionManager.updateNetworkInfo(app);
        assertEquals(NetworkType.NONE, SessionManager.getNetworkType());
    }
}
