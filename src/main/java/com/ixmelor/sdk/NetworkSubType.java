package com.ixmelor.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network sub types, by TelephonyManager NETWORK_TYPE_* code.
 */
public enum NetworkSubType {
    UNKNOWN(0, "UNKNOWN"),
    GPRS(1, "GPRS"),
    EDGE(2, "EDGE"),
    UMTS(3, "UMTS"),
    CDMA(4, "CDMA"),
    EVDO_0(5, "EVDO_0"),
    EVDO_A(6, "EVDO_A"),
    RTT_1X(7, "1xRTT"),
    HSDPA(8, "HSDPA"),
    HSUPA(9, "HSUPA"),
    HSPA(10, "HSPA"),
    IDEN(11, "IDEN"),
    EVDO_B(12, "EVDO_B"),
    LTE(13, "LTE"),
    EHRPD(14, "EHRPD"),
    HSPAP(15, "HSPAP"),
    GSM(16, "GSM"),
    TD_SCDMA(17, "TD_SCDMA"),
    IWLAN(18, "IWLAN"),
    LTE_CA(19, "LTE_CA"),
    /**
     * The codes equal the TelephonyManager NETWORK_TYPE_* values. The label 1xRTT cannot be a Java
     * identifier, hence the name RTT_1X.
     */
    NR(20, "NR");

    private static final Map<Integer, NetworkSubType> BY_CODE = new HashMap<Integer, NetworkSubType>();

    static {
        for (NetworkSubType nst : EnumSet.allOf(NetworkSubType.class)) {
            BY_CODE.put(nst.code, nst);
        }
    }

    private final int code;
    public final String label;

    private NetworkSubType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Returns null for codes with no constant, for example anything above 20.
     */
    public static NetworkSubType fromCode(int code) {
        return BY_CODE.get(code);
    }

}
