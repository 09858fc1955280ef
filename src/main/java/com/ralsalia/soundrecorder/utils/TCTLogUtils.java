/*
 * Forwards debug, warning and error messages unchanged to android.util.Log under the caller's tag.
 */
package com.ralsalia.soundrecorder.utils;

import android.util.Log;

public class TCTLogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
