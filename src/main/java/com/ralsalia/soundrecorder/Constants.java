/*
 * Holds one global, mutable flag, false until some code sets it.
 */
package com.ralsalia.soundrecorder;

public class Constants {
    public static boolean isSupportSDKUpload = false;
}
