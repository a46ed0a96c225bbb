package com.ixmelor.example;

import android.app.Application;

import com.ixmelor.api.Ixmelor;

/**
 * An example app: it starts the SDK with its client key when it is created.
 */
public class ExampleApp extends Application {

    public static final String CLIENT_KEY = "example-client-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // Options are null. The start runs on its own thread, so onCreate returns at once.
        Ixmelor.start(this, CLIENT_KEY, null);
    }
}
