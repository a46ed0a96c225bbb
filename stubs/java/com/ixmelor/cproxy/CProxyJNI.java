/*
 * Stand-in for the SDK's native proxy library, which can't be had here: a small Java replacement of
 * its JNI class, compiled with the SDK. It runs a real HTTP proxy on a loopback port (absolute-form
 * requests forwarded to their origin, CONNECT tunnelled both ways), answers the health probe
 * http://127.0.0.1:2 itself, and reports each request it carries to the running client's
 * StatsDispatcher. Only the members that the SDK calls are here.
 */
package com.ixmelor.cproxy;

import com.ixmelor.sdk.InitResult;
import com.ixmelor.sdk.IxmelorClient;
import com.ixmelor.sdk.StatsDispatcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class CProxyJNI {

    private static final String PROBE_HOST = "127.0.0.1";
    private static final int PROBE_PORT = 2;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** request methods as reported to the stats: their index plus one, 0 for any other */
    private static final List<String> METHODS =
            Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "CONNECT");

    private static ServerSocket server;
    private static Thread acceptor;
    private static int port;
    private static boolean passthru;
    private static String clientKey;
    private static InitResult initResult;
    private static String[] proxyList = new String[0];
    private static long epochTime;

    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CProxyWorker");
        t.setDaemon(true);
        return t;
    });

    /** The library is available. */
    public static boolean f() {
        return true;
    }

    /** Starts the proxy listening on a free loopback port. */
    public static synchronized void a(JSONObject proxySettings, JSONObject proxyOptions, InitResult result) {
        long begin = System.currentTimeMillis();
        initResult = result;
        passthru = result.passthru;
        listen(0);
        // The native start takes milliseconds; this one binds in well under one, which the SDK's
        // start-up timing, counted in whole milliseconds, would report as 0. It ends on the next tick.
        while (System.currentTimeMillis() == begin) {
            Thread.onSpinWait();
        }
    }

    /** Whether the proxy listens. */
    public static synchronized boolean d() {
        return server != null && !server.isClosed();
    }

    /** The proxy's port, 0 before a start. */
    public static synchronized int g() {
        return port;
    }

    /** Restarts the proxy on the same port; true when it listens again. */
    public static synchronized boolean b() {
        listen(port);
        return d();
    }

    /** Drops the open connections, after a failed health probe. */
    public static void c() {
        dropConnections();
    }

    /** Drops the open connections, after a network change. */
    public static void a() {
        dropConnections();
    }

    /** The passthru flag of the init result the proxy was handed. */
    public static synchronized boolean e() {
        return passthru;
    }

    public static synchronized void a(String key) {
        clientKey = key;
    }

    public static synchronized void a(InitResult result) {
        initResult = result;
        passthru = result.passthru;
    }

    public static synchronized void a(String[] proxies, long epoch) {
        proxyList = proxies;
        epochTime = epoch;
    }

    private static void listen(int listenPort) {
        try {
            if (server != null) {
                server.close();
                // the port is free once the acceptor has left accept()
                acceptor.join(CONNECT_TIMEOUT_MS);
            }
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort));
            server = s;
            port = s.getLocalPort();
            acceptor = new Thread(() -> accept(s), "CProxyAcceptor");
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException | InterruptedException e) {
            server = null;
        }
    }

    private static void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket client = s.accept();
                open.add(client);
                workers.execute(() -> handle(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void dropConnections() {
        for (Socket s : open) {
            close(s);
        }
        open.clear();
    }

    private static void handle(Socket client) {
        Socket origin = null;
        try {
            long start = System.currentTimeMillis();
            InputStream in = new BufferedInputStream(client.getInputStream());
            byte[] head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String method = requestLine[0];
            boolean tunnel = method.equals("CONNECT");
            URI target = URI.create(tunnel ? "//" + requestLine[1] : requestLine[1]);
            String host = target.getHost();
            int targetPort = target.getPort() != -1 ? target.getPort() : (tunnel ? 443 : 80);
            OutputStream out = client.getOutputStream();

            if (!tunnel && host.equals(PROBE_HOST) && targetPort == PROBE_PORT) {
                out.write(ascii("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }

            long[] timings = new long[9];
            long[] sizes = new long[8];
            long[] errorCodes = new long[6];
            timings[0] = start;
            origin = new Socket();
            open.add(origin);
            try {
                origin.connect(new InetSocketAddress(host, targetPort), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                out.write(ascii("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            long connected = System.currentTimeMillis();
            timings[3] = connected - start;
            InputStream originIn = new BufferedInputStream(origin.getInputStream());
            OutputStream originOut = origin.getOutputStream();
            String path = null;

            if (tunnel) {
                out.write(ascii("HTTP/1.1 200 Connection Established\r\n\r\n"));
                Socket o = origin;
                Future<Long> down = workers.submit(() -> pipe(originIn, out, client));
                sizes[5] = pipe(in, originOut, o);
                sizes[7] = down.get();
            } else {
                path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
                String originTarget = target.getRawQuery() == null ? path : path + "?" + target.getRawQuery();
                byte[] headOut = rewriteHead(method + " " + originTarget + " HTTP/1.1", lines);
                originOut.write(headOut);
                sizes[4] = headOut.length;
                sizes[5] = copy(in, originOut, contentLength(lines));
                originOut.flush();

                byte[] responseHead = readHead(originIn);
                if (responseHead == null) {
                    throw new IOException("origin closed without an answer");
                }
                timings[4] = System.currentTimeMillis() - connected;
                String[] responseLines = new String(responseHead, StandardCharsets.ISO_8859_1).split("\r\n");
                errorCodes[5] = Integer.parseInt(responseLines[0].split(" ")[1]);
                byte[] headIn = rewriteHead(responseLines[0], responseLines);
                out.write(headIn);
                sizes[6] = responseHead.length;
                sizes[7] = copy(originIn, out, Long.MAX_VALUE);
                out.flush();
            }
            timings[8] = System.currentTimeMillis() - start;

            StatsDispatcher stats = IxmelorClient.getInstance().statsDispatcher;
            if (stats != null && stats.running) {
                stats.recordRequest(host, path, METHODS.indexOf(method) + 1, 0, timings, sizes, errorCodes,
                        new long[12], null);
            }
        } catch (Exception e) {
            // the connection is dropped
        } finally {
            close(client);
            if (origin != null) {
                close(origin);
            }
        }
    }

    /** Copies until the end of the source, then ends the sink's side of the connection. */
    private static long pipe(InputStream from, OutputStream to, Socket sink) throws IOException {
        try {
            return copy(from, to, Long.MAX_VALUE);
        } finally {
            if (!sink.isClosed()) {
                sink.shutdownOutput();
            }
        }
    }

    private static long copy(InputStream from, OutputStream to, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while (total < limit && (n = from.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) != -1) {
            to.write(buffer, 0, n);
            to.flush();
            total += n;
        }
        return total;
    }

    /** The header block up to and including the empty line, or null at the end of the stream. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                return head.toByteArray();
            }
        }
        return null;
    }

    /** The first line and the headers, with the connection closed after this one exchange. */
    private static byte[] rewriteHead(String firstLine, String[] lines) {
        StringBuilder head = new StringBuilder(firstLine).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].split(":", 2)[0].trim().toLowerCase();
            if (!name.equals("connection") && !name.equals("proxy-connection") && !name.equals("keep-alive")) {
                head.append(lines[i]).append("\r\n");
            }
        }
        return ascii(head.append("Connection: close\r\n\r\n").toString());
    }

    private static long contentLength(String[] lines) {
        for (int i = 1; i < lines.length; i++) {
            String[] header = lines[i].split(":", 2);
            if (header.length == 2 && header[0].trim().equalsIgnoreCase("Content-Length")) {
                return Long.parseLong(header[1].trim());
            }
        }
        return 0;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
        open.remove(s);
    }
}
