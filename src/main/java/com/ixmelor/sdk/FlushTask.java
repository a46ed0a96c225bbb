package com.ixmelor.sdk;

/**
 * Flushes and then schedules itself again, so one post keeps periodic flushing going for as long
 * as the handler thread runs.
 */
final class FlushTask implements Runnable {
    final StatsDispatcher dispatcher;

    /**
     * Constructs a new instance.
     * @param dispatcher the value for the {@link #dispatcher} property
     */
    FlushTask(StatsDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        this.dispatcher.flush();
        // The interval is read on every run, so a change to flushIntervalMs applies from the next
        // cycle.
        this.dispatcher.handler.postDelayed(dispatcher.flushTask, dispatcher.flushIntervalMs);
    }
}
