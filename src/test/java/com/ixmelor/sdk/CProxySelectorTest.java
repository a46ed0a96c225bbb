package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CProxySelectorTest extends SdkTestBase {

    /**
     * The address is unresolved, so no lookup happens; select only picks a proxy and nothing
     * connects to it.
     */
    private static final Proxy LOCAL = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 9));

    private static Proxy route(CProxySelector selector, String uri) {
        return (Proxy) selector.select(URI.create(uri)).get(0);
    }

    @Test
    public void excludeModeSendsOnlyMatchingHostsDirect() {
        // The pattern covers subdomains only: x.a.com goes direct, while a.com and b.com go
        // through the proxy.
        CProxySelector selector = new CProxySelector(null, ProxyMode.EXCLUDE, Arrays.asList("*.a.com"));
        CProxySelector.setProxies(LOCAL);
        assertEquals(Proxy.NO_PROXY, route(selector, "http://x.a.com/"));
        assertEquals(LOCAL, route(selector, "http://a.com/"));
        assertEquals(LOCAL, route(selector, "http://b.com/"));
    }

    @Test
    public void sdkOwnHostsGoDirectExceptHttpsTestProbes() {
        CProxySelector selector = new CProxySelector(null, ProxyMode.ALL, Collections.emptyList());
        CProxySelector.setProxies(LOCAL);
        // The SDK's own session and metrics requests go direct, but a probe path ending in
        // httpstest still goes through the proxy.
        assertEquals(Proxy.NO_PROXY, route(selector, "https://api.ixmelor.net/api/sdkv0/SDKSessionInit"));
        assertEquals(Proxy.NO_PROXY, route(selector, "https://metrics.ixmelor.net/perf/v2/requests"));
        assertEquals(Proxy.NO_PROXY, route(selector, "https://metrics.sdkvendor-net.example/perf/v2/initialization"));
        assertEquals(LOCAL, route(selector, "https://probe.sdkvendor.example/httpstest"));
    }

    @Test
    public void disabledSelectorSendsEverythingDirect() {
        CProxySelector selector = new CProxySelector(null, ProxyMode.ALL, Collections.emptyList());
        CProxySelector.setProxies(LOCAL);
        CProxySelector.setEnabled(false);
        assertEquals(Proxy.NO_PROXY, route(selector, "http://b.com/"));
        // Even a loopback address goes direct once the selector is off.
        assertEquals(Proxy.NO_PROXY, route(selector, "http://127.0.0.1:2"));
    }
}
