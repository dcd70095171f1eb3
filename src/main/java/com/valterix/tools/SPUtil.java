/*
 * Every call opens the named file with MODE_PRIVATE, so one key can hold different values in
 * different files. The name is passed on each call and never stored.
 */
package com.valterix.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in a named SharedPreferences file, e.g. "atli" for app settings or a camera's SSID for
 * that camera's page values.
 */
public class SPUtil {

    private static SharedPreferences sp(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue, String name) {
        return sp(context, name).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value, String name) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value but a disk write failure is not reported.
        sp(context, name).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue, String name) {
        return sp(context, name).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value, String name) {
        sp(context, name).edit().putBoolean(key, value).apply();
    }
}
