package com.ixdara.bulbul.utility;

import android.util.Log;

import com.ixdara.bulbul.BuildConfig;

/**
 * android.util.Log that stays silent in release builds.
 */
public class AppLog {

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }
}
