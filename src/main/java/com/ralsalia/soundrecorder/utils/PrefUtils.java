/*
 * Stores boolean flags in app-private SharedPreferences. The recording state has its own
 * preferences name and key, while getBoolean and putBoolean read and write any caller-given key in
 * the "config" file. Each call fetches the SharedPreferences again from the Context, so no state
 * is kept in this class.
 */
package com.ralsalia.soundrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    public static final String SOUND_RECORDER_FIRST_RUN = "sound_recorder_first_run";

    private static String RECORD_PREFS_NAME = "com.ralsalia.soundrecorder.prefs";
    private static String KEY_RECORDING_STATE = "key_recording_state";

    public static void setRecordingState(Context context, boolean state) {
        // This file is separate from the "config" file that getBoolean and putBoolean use.
        SharedPreferences settings = context.getSharedPreferences(RECORD_PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background and returns at once, and later reads through
        // the same SharedPreferences already see the new value.
        settings.edit().putBoolean(KEY_RECORDING_STATE, state).apply();
    }

    public static boolean isRecordingState(Context context) {
        SharedPreferences settings = context.getSharedPreferences(RECORD_PREFS_NAME, Context.MODE_PRIVATE);
        // Reports false until a state has been stored.
        return settings.getBoolean(KEY_RECORDING_STATE, false);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        SharedPreferences settings = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        SharedPreferences settings = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit() writes synchronously and blocks the caller until the value is stored, unlike
        // the apply() used for the recording state.
        settings.edit().putBoolean(key, value).commit();
    }

}
