/*
 * Looks up two methods by reflection for callers to invoke. When a release lacks one, the lookup
 * throws NoSuchMethodException, which each method passes on to its caller.
 */
package com.ralsalia.soundrecorder.utils;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * The hidden StorageManager.getVolumeState(String), which returns a storage path's
     * Environment.MEDIA_* state.
     */
    public static Method getVolumeState() throws NoSuchMethodException {
        return StorageManager.class.getMethod("getVolumeState", String.class);
    }

    /** The hidden StorageVolume.getPath(), a volume's root path on every release. */
    public static Method getVolumePath() throws NoSuchMethodException {
        return StorageVolume.class.getMethod("getPath");
    }
}
