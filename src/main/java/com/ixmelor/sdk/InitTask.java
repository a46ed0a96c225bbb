/*
 * Runs the SDK start-up sequence on a worker thread. It restores and clears the saved session,
 * waits for session initialization and applies its result. When CProxyJNI.f() returns true, it
 * then installs the proxy selector and system proxy, starts health monitoring, registers network
 * and activity listeners and marks the client started. Any early return or exception leaves abort
 * true, so the finally block shuts the client down; only a completed start avoids shutdown. When
 * statsTask is set, its timings are finished here and it runs inline at the end.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class InitTask implements Runnable {
  
  final IxmelorClient owner;

  /* default visibility constructor */ InitTask(IxmelorClient o) {
    owner = o;
  }
  
  InitStatsTask statsTask;
  
  @Override
  public final void run() {
    boolean abort = true;
    
    try {
      if (IxmelorClient.deferUntilConnected(owner)) {
        return;
      }
  
      // Restore and reset the stored session, then initialize the SDK
      final SessionManager s = SessionManager.getInstance();
      SharedPreferences sharedPrefs =
        owner.context.getSharedPreferences(SessionManager.getSessionPrefsName(), Context.MODE_PRIVATE);
      // The stored ID and end time are loaded into the session and then removed from preferences,
      // so each saved value is used by at most one start-up.
      s.sessionId = sharedPrefs.getString("NMSessionID", null);
      s.sessionEndTime = sharedPrefs.getString("NMSessionEndtime", null);
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
      sharedPrefsEditor.remove("NMSessionID");
      sharedPrefsEditor.remove("NMSessionEndtime");
      sharedPrefsEditor.putBoolean("WAS_IN_BACKGROUND", false).apply();
      sharedPrefsEditor.apply();
  
      // get() blocks this thread until session init finishes; a failed or interrupted init returns
      // early, which leads to shutdown.
      final Future<InitResult> initResultFuture = SessionManager.getInstance().submitSessionInit(true, statsTask);
  
      InitResult result;
      try {
        result = initResultFuture.get();
      } catch (ExecutionException e) {
        return;
      } catch (InterruptedException e) {
        return;
      }
  
      if (result == null) {
        return;
      }

      IxmelorClient.applyInitResult(owner, result);
  
      if (!result.sdkEnabled) {
        return;
      }
  
      IxmelorClient.startStatsDispatcher(owner);
  
      if (CProxyJNI.f()) {
        if (statsTask != null) {
          statsTask.passthru = result.passthru;
          // cpTime holds minus the start time, and adding the end time afterwards gives the
          // elapsed milliseconds, e.g. -1000 + 1250 = 250.
          statsTask.cpTime = -1L * System.currentTimeMillis(); // negative as a flag
        }
  
        CProxyJNI.a(result.proxySettings, result.proxyOptions, result);
  
        // If cpTime is no longer negative when the call returns, it is set to -1 so InitStatsTask
        // skips the report rather than sending a bogus duration.
        if (statsTask != null) {
          if (statsTask.cpTime >= 0) {
            statsTask.cpTime = -1L;
          } else {
            statsTask.cpTime += System.currentTimeMillis();
          }
        }
  
        if (!CProxyJNI.d()) {
          return;
        }
  
        // set Android Proxy Selector
        boolean selectorConfigured = false;
        try {
          // An exception here leaves selectorConfigured false, so initialization aborts the same way
          // as an unconfigured selector.
          selectorConfigured = new ProxyConfigurer(CProxyJNI.g(), result.proxyMode, result.proxyHosts).configure();
          SystemProxy.init(owner.context);
          SystemProxy.setHost("127.0.0.1");
          SystemProxy.enable();
        } catch(Exception e) {
          selectorConfigured = false;
        }
        if (!selectorConfigured) {
          return;
        }
  
        // Proxy health monitor
        ProxyHealthMonitor.init(result.healthCheckIntervalMs);
  
        // Register for network changes
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        owner.networkReceiver = new NetworkChangeReceiver();
        owner.context.registerReceiver(owner.networkReceiver, intentFilter);
  
        // Lifecycle tracker
        owner.lifecycleTracker = new ActivityLifecycleTracker();
        ((Application) owner.context).registerActivityLifecycleCallbacks(owner.lifecycleTracker);
  
        // A passthrough result leaves the proxy setup in place but marks the client as not
        // accelerating.
        owner.accelerating = !result.passthru;
  
        IxmelorClient.markStarted(owner);
  
        // Cleared only after markStarted, so a throw at any earlier step still triggers shutdown,
        // while a throw from the stats run below does not.
        abort = false;
        if (statsTask != null) {
          if (statsTask.tTime >= 0) {
            statsTask.tTime = -1L;
          } else {
            statsTask.tTime += System.currentTimeMillis();
          }
          statsTask.run();
        }
      } else {
        owner.shutdown();
        return;
      }
    } catch (Throwable e) {
      // the finally block shuts down unless the start had finished
    } finally {
      if (abort) {
        owner.shutdown();
      }
    }
  }
}
