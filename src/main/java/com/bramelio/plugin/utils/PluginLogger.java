/*
 * Debug log under one fixed tag for the plugin's messages.
 */
package com.bramelio.plugin.utils;

import android.util.Log;

public final class PluginLogger {
	private static final String TAG = "BramelioPlugin";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
