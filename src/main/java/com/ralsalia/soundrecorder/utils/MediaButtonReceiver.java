/*
 * Receives media-button broadcasts and starts SoundRecorderService with ACTION_TOGGLE for a
 * headset-hook or play/pause key going down. Every other key, every key-up and every broadcast
 * without a key event is ignored.
 */
package com.ralsalia.soundrecorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.ralsalia.soundrecorder.SoundRecorderService;

/**
 * Turns a headset or play/pause button press into the service's ACTION_TOGGLE.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN passes, so one press, which sends a down and an up, toggles once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            Intent service = new Intent(context, SoundRecorderService.class);
            service.setAction(SoundRecorderService.ACTION_TOGGLE);
            // From Android O the service is started as a foreground service, which obliges it to
            // call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }
}
