/*
 * Reads a boolean flag from the app's own bool resources by name, looking the id up on each call.
 */
package com.ralsalia.soundrecorder.utils;

import android.content.Context;

/**
 * Platform settings, kept as bool resources and read by name.
 */
public class PlfUtils {
    /**
     * The bool resource named name, false when there is none.
     */
    public static boolean getBoolean(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        // getIdentifier gives 0 for an unknown name, so the resource is never read then.
        return id != 0 && context.getResources().getBoolean(id);
    }
}
