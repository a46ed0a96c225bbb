package com.ixmelor.sdk;

import static org.junit.Assert.assertFalse;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyHealthMonitorTest extends SdkTestBase {

    /** Another program takes the port, once it is free, and drops what connects to it. */
    private static ServerSocket takePort(int port) throws Exception {
        AtomicReference<ServerSocket> taken = new AtomicReference<>();
        // Retries until the killed proxy's port is free. Reuse-address lets the bind succeed while
        // old connections linger in TIME_WAIT.
        await(() -> {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                taken.set(s);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        new Thread(() -> {
            while (true) {
                // Each connection is closed at once, and the loop ends when closing the socket
                // makes accept throw.
                try (Socket dropped = taken.get().accept()) {
                    dropped.getInputStream();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return taken.get();
    }

    @Test
    public void failedRestartLeavesProxyingAndPollingOff() throws Exception {
        // the next poll comes after the port is taken
        start(KEY, settings(ProxyMode.ALL));
        int port = CProxyJNI.g();
        IxmelorTest.killProxy();
        try (ServerSocket portTaken = takePort(port)) {
            await(() -> !proxied());
            // Waits past the point where traffic went direct, to see that proxying and polling
            // stay off.
            Thread.sleep(500);
            assertFalse(proxied());
            assertFalse(CProxyJNI.d());
            assertFalse(requestProxied("/i"));
        }
    }
}
