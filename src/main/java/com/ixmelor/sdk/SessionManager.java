package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton for managing the session state.
 */
public class SessionManager {

    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Network state is held in static fields shared by every caller and set only by
     * updateNetworkInfo; until that runs, the getters return null or false.
     */
    private static SessionManager instance= new SessionManager();

    public String sessionId;
    public String sessionEndTime;
    private ExecutorService executor;

    /* Current network state */
    private static NetworkType networkType;
    private static NetworkSubType networkSubType;
    private static String ipAddress;
    private static boolean fastNetwork = false;


    public static String getSessionPrefsName() {
        return "com.ixmelor.NMSessionFile";
    }

    /**
     * Returns the singleton instance of the session manager.
     * @return the singleton instance of the session manager.
     */
    public static SessionManager getInstance(){
        return instance;
    }

    public static NetworkType getNetworkType() {
        return networkType;
    }

    public static NetworkSubType getNetworkSubType() {
        return networkSubType;
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static boolean isFastNetwork() {
        return fastNetwork;
    }

    public static void updateNetworkInfo(Context context) {
        // Without an active network the type is NONE and the sub type UNKNOWN.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        networkType = info == null ? NetworkType.NONE : NetworkType.fromCode(info.getType());
        networkSubType = info == null ? NetworkSubType.UNKNOWN : NetworkSubType.fromCode(info.getSubtype());
        ipAddress = DeviceInfo.getLocalIpAddress();

        boolean isFast=false;
        if (info != null && info.isConnected()){
            int type = info.getType();
            int subType = info.getSubtype();
            // Only Wi-Fi and the mobile sub types listed below count as fast; every other type and
            // sub type is slow.
            switch (type){
                case ConnectivityManager.TYPE_WIFI:
                    isFast = true;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // mobile subtypes counted as fast
                    switch (subType){
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            isFast = true;
                            break;
                    }
            }

        }
        // Assigned once after the checks, so readers never see an intermediate value.
        fastNetwork = isFast;
    }

    /**
     * Asynchronously initializes the session without app info.
     * @return a future that can be used to wait for the session to initialize.
     */
    public synchronized final Future<InitResult> initSessionAsync() {
        return submitSessionInit(false, null);
    }

    /**
     * Asynchronously initializes the session.
     * @param getAppInfo true to include the app info in the request
     * @param timing timing stats of the call (optional)
     * @return a future that can be used to wait for the session to initialize.
     */
    public synchronized final Future<InitResult> submitSessionInit(boolean getAppInfo, InitStatsTask timing) {
        Context context = IxmelorClient.getInstance().context;
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        return this.executor.submit(new SessionInitTask(context, sessionId, sessionEndTime, getAppInfo, timing));
    }
}
