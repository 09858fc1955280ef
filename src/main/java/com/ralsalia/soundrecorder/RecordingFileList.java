/*
 * Lists the finished recordings and plays them through SoundRecorderService. onCreate reads and
 * sorts the folder once and binds to the service. Taps do nothing until the connection has set
 * mService. mFiles and the adapter's names are filled in the same loop, so one list position
 * indexes both. Leaving the activity clears the bind listener and unbinds.
 */
package com.ralsalia.soundrecorder;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the saved recordings, newest first, and plays a tapped one through the service. A second
 * tap on the current one pauses or resumes it.
 */
public class RecordingFileList extends ListActivity implements
        SoundRecorderService.OnRecordingFileListBindListener,
        SoundRecorderService.OnErrorListener {
    private SoundRecorderService mService;
    /**
     * Runs parallel to the names shown. It is filled only in onCreate, so files added later appear
     * only after the activity is created again.
     */
    private final List<File> mFiles = new ArrayList<File>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();
            mService.setOnRecordingFileListBindListener(RecordingFileList.this);
            // Playback errors come from taps here, so they are shown here.
            mService.setErrorListener(RecordingFileList.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        File[] files = SoundRecorderUtils.getRecordingDir(this).listFiles();
        List<String> names = new ArrayList<String>();
        if (files != null) {
            // Long.compare orders the times without the overflow that subtracting two timestamps
            // and casting to int could cause.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                // The .tmp files that Recorder writes to, and any subfolders, are left out.
                if (file.isFile() && !file.getName().endsWith(".tmp")) {
                    mFiles.add(file);
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        bindService(new Intent(this, SoundRecorderService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (mService == null) {
            return;
        }
        String path = mFiles.get(position).getAbsolutePath();
        // playFile toggles pause/resume on the current file; another file first stops it.
        if (!path.equals(mService.getCurrentFilePath())) {
            mService.stopPlay();
        }
        mService.playFile(path);
    }

    @Override
    public void onError(int error) {
        ErrorHandle.showErrorInfoInToast(getApplicationContext(), error);
    }

    @Override
    protected void onDestroy() {
        // mService is null when the connection never came up, and then the unbind is skipped.
        if (mService != null) {
            mService.setOnRecordingFileListBindListener(null);
            unbindService(mServiceConnection);
            mService = null;
        }
        super.onDestroy();
    }
}
