/*
 * Runs one health check of the owning monitor on each scheduled tick, as a first attempt that may
 * be retried once.
 */
package com.ixmelor.sdk;

final class MonitorPollTask implements Runnable {

  final ProxyHealthMonitor owner;

  /* default visibility constructor */ MonitorPollTask(ProxyHealthMonitor o) {
    owner = o;
  }

  @Override
  public final void run() {
    owner.checkProxy(false);
  }
}
