package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.util.Map;

/**
 * The SDK's running state: what the app started it with and the parts that a start installs.
 */
public final class IxmelorClient {

    public static final String TAG = "Ixmelor";

    /**
     * 30 000 ms. The tests advance the clock by 30 seconds per check to bring about a flush.
     */
    private static final int STATS_FLUSH_INTERVAL_MS = 30 * 1000;
    private static final int STATS_BATCH_SIZE = 20;

    private static final IxmelorClient instance = new IxmelorClient();

    public Context context;
    public String clientKey;
    public Map<String, String> options;
    public String appVersion;
    public String packageName;

    public boolean sdkEnabled = false;
    /** true until the app turns acceleration off */
    public boolean accelerationEnabled = true;
    public boolean accelerating = false;
    /** set once a start has installed the proxy, selector, monitor and receivers */
    public boolean started = false;

    public StatsDispatcher statsDispatcher;

    NetworkChangeReceiver networkReceiver;
    ActivityLifecycleTracker lifecycleTracker;
    /** the thread of the last InitTask */
    Thread initThread;

    public static IxmelorClient getInstance() {
        return instance;
    }

    /**
     * Starts the SDK on a background thread; the start stops in shutdown when it cannot finish.
     */
    public synchronized void initialize(Context context, String clientKey, Map<String, String> options) {
        // The application context outlives any Activity passed in, so holding it keeps no Activity
        // alive.
        this.context = context.getApplicationContext();
        this.clientKey = clientKey;
        this.options = options;
        this.packageName = this.context.getPackageName();
        try {
            this.appVersion = this.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves appVersion null rather than failing the start.
            this.appVersion = null;
        }
        DeviceInfo.init(this.context);

        // Each call starts a new task and thread, and initThread then points at the newest one.
        InitTask task = new InitTask(this);
        // The start time is stored negated: starting at 1 000 000 ms gives -1 000 000, and adding
        // a finish at 1 000 450 leaves 450 ms.
        task.statsTask = new InitStatsTask();
        // negative start time, completed by InitTask
        task.statsTask.tTime = -1L * System.currentTimeMillis();
        initThread = new Thread(task, "IxmelorInitTask");
        initThread.start();
    }

    /**
     * Undoes what a start installed, as far as it got.
     */
    public synchronized void shutdown() {
        // Each part below is null-checked and nulled after removal, so a second shutdown does not
        // remove anything twice.
        started = false;
        accelerating = false;
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (lifecycleTracker != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleTracker);
            lifecycleTracker = null;
        }
        if (ProxyHealthMonitor.getInstance() != null) {
            ProxyHealthMonitor.getInstance().stop();
        }
        // Selector and properties are reset whatever got installed; restore puts back the proxy
        // properties that SystemProxy.init found.
        CProxySelector.setEnabled(false);
        SystemProxy.restore();
        if (statsDispatcher != null) {
            // Clearing running and removing the pending flush stops further flushes from this
            // dispatcher.
            statsDispatcher.running = false;
            statsDispatcher.handler.removeCallbacks(statsDispatcher.flushTask);
            statsDispatcher = null;
        }
    }

    /**
     * True while no network is connected; start is then retried by a ConnectivityReceiver on the
     * first connected broadcast.
     */
    static boolean deferUntilConnected(IxmelorClient owner) {
        if (NetworkUtils.isConnected(owner.context)) {
            return false;
        }
        // CONNECTIVITY_ACTION is sticky, so the current connectivity broadcast reaches the new
        // receiver as it registers.
        owner.context.registerReceiver(new ConnectivityReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return true;
    }

    static void applyInitResult(IxmelorClient owner, InitResult result) {
        // Only the SDKEnabled flag is copied here.
        owner.sdkEnabled = result.sdkEnabled;
    }

    static void startStatsDispatcher(IxmelorClient owner) {
        owner.statsDispatcher = new StatsDispatcher(STATS_FLUSH_INTERVAL_MS, STATS_BATCH_SIZE);
        owner.statsDispatcher.handler.post(owner.statsDispatcher.flushTask);
        owner.statsDispatcher.running = true;
    }

    static void markStarted(IxmelorClient owner) {
        // setAcceleration acts on the selector, properties and monitor only once this is set.
        owner.started = true;
    }
}
