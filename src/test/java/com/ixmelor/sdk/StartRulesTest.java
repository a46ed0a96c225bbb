package com.ixmelor.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.net.ProxySelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest extends SdkTestBase {

    /**
     * A start that ends in shutdown leaves the client unstarted, the default ProxySelector as it
     * was, and requests going direct.
     */
    private void assertNothingInstalled(ProxySelector before) throws Exception {
        assertFalse(IxmelorClient.getInstance().started);
        assertSame(before, ProxySelector.getDefault());
        assertFalse(requestProxied("/j"));
    }

    @Test
    public void unknownKeyEndsInShutdown() throws Exception {
        // Kept before start so that assertSame can tell whether the default selector was replaced.
        ProxySelector before = ProxySelector.getDefault();
        start("unknown-key", null);
        assertNothingInstalled(before);
    }

    @Test
    public void disabledSdkEndsInShutdown() throws Exception {
        ProxySelector before = ProxySelector.getDefault();
        start(KEY, settings(ProxyMode.ALL).put("SDKEnabled", false));
        assertFalse(IxmelorClient.getInstance().sdkEnabled);
        assertNothingInstalled(before);
    }
}
