/*
 * Detects when the app goes to the background by starting a two-second timer each time an activity
 * pauses and cancelling it when an activity resumes. If the timer fires, BackgroundTimerTask saves
 * the session and sets the WAS_IN_BACKGROUND preference. The next resume reads that flag to
 * restart the proxy health monitor and then clears it.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();

    /**
     * 2 * 1000 = 2000 ms; a resume within this window, as when one activity replaces another,
     * cancels the pending task.
     */
    private final long backgroundDelayMs = 2 * 1000;

    private TimerTask timerTask;
    private Timer timer;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(SessionManager.getSessionPrefsName(), Context.MODE_PRIVATE);
        if (prefs.getBoolean("WAS_IN_BACKGROUND", false)) {
            ProxyHealthMonitor.getInstance().restart();
        }

        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        if (this.timer != null) {
            this.timer.cancel();
        }

        // Cleared only after the check above, so a single resume acts on the flag once.
        prefs.edit().putBoolean("WAS_IN_BACKGROUND", false).apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.timer = new Timer();
        this.timerTask = new BackgroundTimerTask(this, activity);
        this.timer.schedule(this.timerTask, backgroundDelayMs);
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

}
