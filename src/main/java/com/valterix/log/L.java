/*
 * Thin wrappers over Log.v: the one-argument forms use TAG, and the two-argument form lets the
 * caller choose the tag.
 */
package com.valterix.log;

import android.util.Log;

/**
 * Verbose logging under one tag.
 */
public class L {
    public static final String TAG = "valterix";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(int value) {
        Log.v(TAG, String.valueOf(value));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
