/*
 * Reads and writes strings and booleans in one private preferences file named config; each call
 * fetches that file through the given context.
 */
package com.dorvolin.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取
 */
public final class ESPUtils {

    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Keys that are absent read as the empty string.
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        // apply() writes to disk in the background, but a later read in the same process already
        // sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // Same background write as setString.
        sp(context).edit().putBoolean(key, value).apply();
    }

}
