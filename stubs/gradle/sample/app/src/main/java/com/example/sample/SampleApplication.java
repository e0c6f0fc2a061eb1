/*
 * An application with only the default startup.
 */
package com.example.sample;

import android.app.Application;

public class SampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
