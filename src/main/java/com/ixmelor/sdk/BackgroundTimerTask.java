package com.ixmelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimerTask;

/**
 * Runs on the Timer thread 2 seconds after a pause that no resume cancelled.
 */
final class BackgroundTimerTask extends TimerTask {
    /** the non-null tracker */
    final ActivityLifecycleTracker tracker;
    /** the non-null activity */
    final Activity activity;

    /**
     * Constructs a new instance with the required properties.
     * @param tracker the non-null tracker
     * @param activity the non-null activity
     */
    BackgroundTimerTask(ActivityLifecycleTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The session id and end time are saved only when a session exists, for later session init
        // to report as the previous session.
        boolean hasSession = (SessionManager.getInstance().sessionId != null);
        if (hasSession) {
            // save the current session id and end time
            SessionManager session = SessionManager.getInstance();
            SharedPreferences.Editor prefsEditor = this.activity
                    .getSharedPreferences(SessionManager.getSessionPrefsName(), Context.MODE_PRIVATE).edit();
            prefsEditor.putString("NMSessionID", session.sessionId);
            // An end time that is already set is kept, so repeated backgrounding reports the first
            // end time. It is stored in epoch seconds.
            if (session.sessionEndTime == null) {
                session.sessionEndTime = Long.toString(System.currentTimeMillis()/1000L);
            }
            prefsEditor.putString("NMSessionEndtime", session.sessionEndTime);
            prefsEditor.apply();
        }
        // Proxying is stopped and the system proxy is restored before the flag is written, so a
        // resume that sees the flag finds the proxy already down.
        ProxyHealthMonitor.getInstance().stop();
        CProxySelector.setEnabled(false);
        SystemProxy.restore();
        this.activity.getSharedPreferences(SessionManager.getSessionPrefsName(), Context.MODE_PRIVATE)
                .edit().putBoolean("WAS_IN_BACKGROUND", true).apply();
    }
}
