/*
 * All the work happens through a bind. onCreate binds to the service, creating it if needed, and
 * the connection callback does the work, then unbinds and finishes. A failed bind finishes at
 * once, so the activity never stays open without a connection.
 */
package com.ralsalia.soundrecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Opened by the widget's stop button: stops and saves the current recording, then finishes.
 */
public class OperationActivity extends Activity {
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            SoundRecorderService recorderService =
                    ((SoundRecorderService.SoundRecorderBinder) service).getService();
            int state = recorderService.getCurrentState();
            if (state == SoundRecorderService.STATE_RECORDING
                    || state == SoundRecorderService.STATE_PAUSE_RECORDING) {
                // saveRecord runs only after stopRecord. Any other state, such as idle or playing,
                // is left untouched.
                recorderService.stopRecord();
                recorderService.saveRecord(true, null);
            }
            unbindService(this);
            finish();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (!bindService(new Intent(this, SoundRecorderService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE)) {
            finish();
        }
    }
}
