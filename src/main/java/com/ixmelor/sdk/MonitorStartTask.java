package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

final class MonitorStartTask implements Runnable {

  final ProxyHealthMonitor owner;

  MonitorStartTask(ProxyHealthMonitor o) {
    owner = o;
  }

  @Override
  public final void run() {
    // Proxying and polling resume only if CProxyJNI.b() reports success; otherwise they stay off.
    if (CProxyJNI.b()) {
      CProxySelector.setEnabled(true);
      SystemProxy.enable();
      owner.start();
    } else {
      owner.stop();
    }
  }
}
