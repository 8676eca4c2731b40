/*
 * Each call opens the same private file by the package name and reads or writes one key; a getter
 * returns its default when the key is absent.
 */
package com.zalmerel.qhcorp.views.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's private preferences file, named after the package
 * as in Utils.
 */
public class Preferences {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void saveStringPreference(Context context, String key, String value) {
        // apply writes to disk in the background, and a getter called right after already sees the
        // new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
