/*
 * Collects device details for reporting: a device ID built by init, the network operator name, a
 * display model string and the first non-loopback IPv4 address. The ID and operator name live in
 * static fields set by init, so getDeviceId returns "Unknown" and getOperatorName returns null
 * until init has run. Each lookup catches its own errors and falls back to an empty string or the
 * previous value.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class DeviceInfo {

    private static String deviceName = "Unknown";
    private static String operatorName;

    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void init(Context context) {
        try {
            // The ID joins the Android ID and the build serial with a hyphen; if either read
            // throws, deviceName keeps its prior value and the operator name is not fetched.
            deviceName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Build.SERIAL;
            fetchOperatorName(context);
        } catch (Throwable t) {
        }
    }

    public static String getOperatorName() {
        return operatorName;
    }

    private static String fetchOperatorName(Context context) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = mTelephonyManager.getNetworkOperatorName();
        } catch (Throwable t) {
            // On failure operatorName keeps its previous value; the returned "" is not stored
            // anywhere.
            return "";
        }
        return operatorName;
    }

    public static String getModel() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // The prefix check is case-sensitive: manufacturer "Google" with model "Google Pixel"
            // gives "Google Pixel", while "motorola" with "moto g" gives "Motorola moto g".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else if (manufacturer.equalsIgnoreCase("HTC")) {
                // make sure "HTC " is prepended to the model
                return "HTC " + model;
            }

            return capitalize(manufacturer) + " " + model;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Upper-cases the first letter at the start and the first letter after each whitespace,
     * leaving the rest unchanged; non-letters do not use up the pending capital, so "x 3d" becomes
     * "X 3D".
     */
    private static String capitalize(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return str;
            }

            char[] arr = str.toCharArray();
            boolean capitalizeNext = true;
            String phrase = "";
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase += Character.toUpperCase(c);
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase += c;
            }

            return phrase;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getDeviceId() {
        return deviceName;
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                    .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        // Any address text without a colon counts as IPv4; the first such address
                        // across all interfaces wins, and "" is returned when there is none or the
                        // lookup throws.
                        boolean isIPv4 = ip.indexOf(':') < 0;

                        if (isIPv4) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Throwable t) {}
        return "";
    }
}
