package com.pelvador.logmanager;

import android.util.Log;

/**
 * Log wrapper used by DocumentView; each call hands its tag and message to android.util.Log.
 */
public class VLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
