/*
 * Debug log under its own fixed tag, separate from PluginLogger's.
 */
package com.fentenix.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Fentenix";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
