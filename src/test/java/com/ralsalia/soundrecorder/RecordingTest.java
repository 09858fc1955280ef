package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.ralsalia.soundrecorder.AlertDialogFragment.EditTextDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application mApp;
    private SoundRecorderService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.returningUser(mApp);
        mService = Device.bindService(mApp);
    }

    private static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void recordPauseResumeStopSavesUnderTypedName() {
        SoundRecorder activity = Device.launch(SoundRecorder.class, new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(2, mService.getCurrentState());
        pass(3);
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(3, mService.getCurrentState());
        pass(10);
        activity.findViewById(R.id.recordButton).performClick();
        pass(1);
        assertEquals(4, mService.getCurrentProgressInSecond());

        activity.findViewById(R.id.stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditTextDialogFragment rename = (EditTextDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_tag_rename");
        AlertDialog dialog = (AlertDialog) rename.getDialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText("meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(SoundRecorderUtils.getRecordingDir(mApp), "meeting.m4a");
        assertTrue(saved.exists());
        try (Cursor cursor = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + "=?", new String[] { saved.getAbsolutePath() }, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(RecordingFileList.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
