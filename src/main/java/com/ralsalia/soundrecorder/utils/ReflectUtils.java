package com.ralsalia.soundrecorder.utils;

import android.os.storage.StorageManager;

import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * The hidden StorageManager.getVolumeState(String), which returns a storage path's
     * Environment.MEDIA_* state.
     */
    public static Method getVolumeState() throws NoSuchMethodException {
        return StorageManager.class.getMethod("getVolumeState", String.class);
    }
}
