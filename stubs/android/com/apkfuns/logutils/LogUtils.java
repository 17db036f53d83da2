// Stands in for the com.apkfuns.logutils library: plain android.util.Log output.
package com.apkfuns.logutils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    /**
     * Plain text only; the library pretty-prints objects and collections.
     */
    public static void i(Object msg) {
        if (msg instanceof Throwable) {
            Log.i(TAG, msg.toString(), (Throwable) msg);
        } else {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void e(Object msg) {
        if (msg instanceof Throwable) {
            Log.e(TAG, msg.toString(), (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
