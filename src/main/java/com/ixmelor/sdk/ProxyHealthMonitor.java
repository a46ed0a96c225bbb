/*
 * Polls the local proxy on a single-thread scheduled executor by requesting the probe URL, which
 * CProxySelector routes to the proxy while enabled. A non-200 reply, or a second I/O failure after
 * CProxyJNI.c(), stops polling and turns off the selector and system proxy. It then queues
 * MonitorStartTask on the same executor to bring them back. The instance is a static that init
 * replaces, so getInstance returns null before init.
 */
package com.ixmelor.sdk;

import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProxyHealthMonitor {
  
  private static final String TAG = ProxyHealthMonitor.class.getSimpleName();
  
  private static ProxyHealthMonitor instance;
  
  private final int DEFAULT_INTERVAL_MS = 3000;

  private int intervalMs;
  
  private boolean scheduled = false;
  
  private final ScheduledExecutorService executor;
  
  private ScheduledFuture<?> future;
  
  private ProxyHealthMonitor(int checkIntervalMs) {
    // A zero or negative interval falls back to 3000 ms.
    if (checkIntervalMs <= 0) {
      checkIntervalMs = DEFAULT_INTERVAL_MS;
    }
    intervalMs = checkIntervalMs;

    HandlerThread handlerThread = new HandlerThread("NMRequestStatsDispatcher");
    handlerThread.start();
    executor = Executors.newSingleThreadScheduledExecutor();
  }
  
  public static void init(int checkIntervalMs) {
    instance = new ProxyHealthMonitor(checkIntervalMs);
  }
  
  public static ProxyHealthMonitor getInstance() {
    return instance;
  }
  
  public synchronized final void start() {
    if (!IxmelorClient.getInstance().accelerationEnabled) {
      return;
    }
    // The scheduled flag turns repeated start calls, such as one per network broadcast, into
    // no-ops while polling runs; the first poll fires immediately.
    if (!scheduled) {
      future = executor.scheduleAtFixedRate(new MonitorPollTask(this),0,
                                            intervalMs, TimeUnit.MILLISECONDS);
      scheduled = true;
    }
  }
  
  public synchronized final void stop() {
    if (scheduled) {
      if (future != null) {
        // cancel(true) may interrupt a poll in progress; start and stop are synchronized so the
        // flag and the future change together.
        future.cancel(true);
      }
      scheduled = false;
    }
  }

  public final void checkProxy(boolean secondTry) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL("http://127.0.0.1:2");
      conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      
      int responseCode = conn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        restartProxy();
      }

    } catch (IOException e) {
      // The first I/O failure gets one retry after CProxyJNI.c(); the retry passes true, so a
      // second failure restarts the proxy instead of recursing again.
      if (!secondTry) {
        CProxyJNI.c();
        checkProxy(true);
      } else {
        restartProxy();
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Starts the monitor again through MonitorStartTask, after a background period.
   */
  public final void restart() {
    executor.submit(new MonitorStartTask(this));
  }

  private void restartProxy() {
    stop();
    CProxySelector.setEnabled(false);
    SystemProxy.disable();
    executor.submit(new MonitorStartTask(this));
  }
}
