/*
 * Reads and writes strings in one SharedPreferences file that holds channel data.
 */
package com.fentenix.utils.channel;

import android.content.Context;
import android.content.SharedPreferences;

public final class ChannelPreferences {

    private static final String FILE_NAME = "fentenix_channel";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE restricts the file to this app; it is looked up on every call rather than
        // held.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk asynchronously, but getString sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }
}
