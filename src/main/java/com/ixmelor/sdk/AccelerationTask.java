package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

/**
 * Runnable wrapper so that Ixmelor.setAcceleration can be posted to another thread.
 */
public final class AccelerationTask implements Runnable {
  
  final boolean enabled;

  public AccelerationTask(boolean e) {
    enabled = e;
  }
  
  @Override
  public final void run() {
    Ixmelor.setAcceleration(enabled);
  }
}
