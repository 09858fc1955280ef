package com.ralsalia.soundrecorder.utils;

import android.content.BroadcastReceiver;

/**
 * Base type of the service's incoming-call receiver.
 */
public abstract class TelBroadcastReceiver extends BroadcastReceiver {
}
