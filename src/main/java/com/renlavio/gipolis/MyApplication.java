/*
 * Lets the fragments ask which function mode the manifest declares; the preferences test shows
 * development mode switching to development topics and preference keys.
 */
package com.renlavio.gipolis;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The app's Application. Both fragments cast getApplication() to it to read the function mode.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    /**
     * Returns the manifest meta-data "functionMode" ("production" or "development"), or null when
     * the meta-data has no such key.
     */
    public String getFunctionMode() {
        try {
            // Looks the value up in this app's own package info on every call, so nothing is
            // cached.
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("functionMode");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            return null;
        }
    }

}
