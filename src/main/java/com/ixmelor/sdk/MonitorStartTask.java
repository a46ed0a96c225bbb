package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

final class MonitorStartTask implements Runnable {

  final ProxyHealthMonitor owner;

  MonitorStartTask(ProxyHealthMonitor o) {
    owner = o;
  }

  @Override
  public final void run() {
    // Polling resumes only if CProxyJNI.b() reports success; otherwise monitoring stays off.
    if (CProxyJNI.b()) {
      owner.start2();
    } else {
      owner.stop();
    }
  }
}
