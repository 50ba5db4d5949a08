/*
 * Writes app messages to Android's log under the tag NGX, and exceptions as errors with their
 * stack trace.
 */
package com.renvevel.printerserviceapp;

import android.util.Log;

public class DebugLog {

    public static void logTrace(String message) {
        Log.i("NGX", message);
    }

    public static void logException(Exception e) {
        Log.e("NGX", "Exception: " + e.getMessage(), e);
    }
}
