/*
 * Maps the integer network type codes reported by the platform's NetworkInfo to named constants,
 * each carrying a label string that is sent in stats records.
 */
package com.ixmelor.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NetworkType {
    NONE(-1, "NONE"),
    MOBILE(0, "MOBILE"),
    WIFI(1, "WIFI"),
    MOBILE_MMS(2, "MOBILE_MMS"),
    MOBILE_SUPL(3, "MOBILE_SUPL"),
    MOBILE_DUN(4, "MOBILE_DUN"),
    MOBILE_HIPRI(5, "MOBILE_HIPRI"),
    MOBILE_WIMAX(6, "WIMAX"),
    BLUETOOTH(7, "BLUETOOTH"),
    DUMMY(8, "DUMMY"),
    ETHERNET(9, "ETHERNET"),
    MOBILE_FOTA(10, "MOBILE_FOTA"),
    MOBILE_IMS(11, "MOBILE_IMS"),
    MOBILE_CBS(12, "MOBILE_CBS"),
    WIFI_P2P(13, "WIFI_P2P"),
    MOBILE_IA(14, "MOBILE_IA"),
    MOBILE_EMERGENCY(15, "MOBILE_EMERGENCY"),
    PROXY(16, "PROXY");

    /**
     * Keyed by boxed Integer codes; fromCode autoboxes the same way, so lookups match.
     */
    private static final Map<Integer, NetworkType> BY_CODE = new HashMap<Integer, NetworkType>();

    static {
        // Built once at class load; the codes are distinct, so each maps to exactly one constant.
        for (NetworkType nt : EnumSet.allOf(NetworkType.class)) {
            BY_CODE.put(nt.code, nt);
        }
    }

    private final int code;
    public final String label;

    private NetworkType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Returns null for a code with no constant, for example 17, so callers get null rather than an
     * exception.
     */
    public static NetworkType fromCode(int code) {
        return BY_CODE.get(code);
    }

}
