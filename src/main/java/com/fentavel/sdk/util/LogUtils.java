/*
 * d and e pass the caller's tag straight to android.util.Log, while debug logs under the SDK's one
 * fixed tag.
 */
package com.fentavel.sdk.util;

import android.util.Log;

/**
 * The SDK's log calls, over android.util.Log.
 */
public final class LogUtils {

    private static final String TAG = "FentavelSdk";

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
