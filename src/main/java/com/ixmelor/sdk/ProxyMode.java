package com.ixmelor.sdk;

/**
 * How CProxySelector picks the requests it sends to the local proxy.
 */
public final class ProxyMode {
    /** every request goes through the proxy */
    public static final int ALL = 0;
    /** only requests to hosts matching the patterns */
    public static final int INCLUDE = 1;
    /** every request except those to hosts matching the patterns */
    public static final int EXCLUDE = 2;

    /**
     * Plain int constants match the ProxyMode number read from the init answer.
     */
    private ProxyMode() { }
}
