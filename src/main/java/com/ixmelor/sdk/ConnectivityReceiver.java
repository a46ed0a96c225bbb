/*
 * Waits for a connectivity broadcast that shows an active, connected network, then unregisters
 * itself and retries client initialization with the context, key and options the client already
 * holds. Broadcasts without extras are ignored, and so are errors, so the receiver stays
 * registered until a connected network appears.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    public static final String TAG = ConnectivityReceiver.class.getSimpleName();

    public void onReceive(final Context context, Intent intent) {
        try {
            if (intent.getExtras() != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                if (netInfo != null && netInfo.isConnected()) {
                    // Unregistering before initializing makes this a one-shot retry: a later
                    // broadcast cannot start initialization again, even if this attempt throws.
                    context.unregisterReceiver(this);
                    final IxmelorClient ixmelorClient = IxmelorClient.getInstance();
                    try {
                        ixmelorClient.initialize(ixmelorClient.context, ixmelorClient.clientKey, ixmelorClient.options);
                    } catch (Throwable t) {
                        // NOOP
                    }
                }
            }
        } catch (Exception e) {
            // NOOP
        }
    }
}
