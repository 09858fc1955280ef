/*
 * Drives the SoundRecorder activity end to end under Robolectric against the service bound in
 * setUp, checking the service's state, the recording folder, the media library, toasts and
 * dialogs. Each test opens the activity through Device, clicks its buttons, lets time pass with
 * Device.pass and then asserts what was saved or discarded. The helpers share mApp and mService,
 * so setUp must run before any of them. The state numbers compared are whatever getCurrentState
 * returns, with 1 seen after every save, cancel or refusal.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application mApp;
    private SoundRecorderService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Device.returningUser runs before binding and launching, so the activity starts past
        // first-run handling with permissions and storage already in place.
        Device.returningUser(mApp);
        mService = Device.bindService(mApp);
        // The rename check (an AsyncTask) runs inline, so that idle() sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Launches the activity through Device and keeps only the instance, dropping the controller;
     * the one test that needs lifecycle steps calls Device.launch itself.
     */
    private static SoundRecorder open(Intent intent) {
        return Device.launch(SoundRecorder.class, intent).get();
    }

    private static SoundRecorder open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Looks up a dialog fragment by its tag and unwraps its AlertDialog; a tag with no fragment
     * throws NullPointerException, so callers use it only after the click that should show the
     * dialog.
     */
    private static AlertDialog dialog(SoundRecorder activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the button posted, so assertions made
     * after press see its effect.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stopping opens the rename dialog; the name goes into the EditText that Device.find locates
     * and is confirmed, and the inline executor set in setUp makes the name check finish before
     * this returns.
     */
    private static void stopAndName(SoundRecorder activity, String name) {
        Device.click(activity, R.id.stopButton);
        AlertDialog rename = dialog(activity, "dialog_tag_rename");
        Device.find(rename.getWindow().getDecorView(), EditText.class).setText(name);
        press(rename);
    }

    private void broadcast(Intent intent) {
        // Receivers run only when the main looper does, hence the idle right after sending.
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File dir() {
        return SoundRecorderUtils.getRecordingDir(mApp);
    }

    private void assertToast(int text) {
        assertEquals(mApp.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The one file in the folder, saved under the recorder's own name, with the service idle. */
    private File savedByItself(String ext) {
        // Requires exactly one file whose name is Record_, eight digits, an underscore, six digits
        // and then the given extension.
        assertEquals(1, mService.getCurrentState());
        File[] files = dir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("Record_\\d{8}_\\d{6}\\." + ext));
        return files[0];
    }

    /** The media library's URI of a file, null when it is not there. */
    private Uri mediaUri(File file) {
        // Queries the audio table for the row whose DATA column equals the absolute path and
        // appends the row's first column to the table URI; try-with-resources closes the cursor on
        // both outcomes.
        try (Cursor cursor = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        }
    }

    /**
     * Reads the next activity start that the shadow recorded; each call consumes one recorded
     * start.
     */
    private void assertListOpened(Activity activity) {
        assertEquals(RecordingFileList.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordPauseResumeStopSavesUnderTypedName() {
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        assertEquals(2, mService.getCurrentState());
        Device.pass(3);
        Device.click(activity, R.id.recordButton);
        assertEquals(3, mService.getCurrentState());
        Device.pass(10);
        Device.click(activity, R.id.recordButton);
        Device.pass(1);
        assertEquals(4, mService.getCurrentProgressInSecond());

        // The typed name becomes the file name with the .m4a extension, the file is registered in
        // the media library, and the list screen is started afterwards.
        stopAndName(activity, "meeting");
        File saved = new File(dir(), "meeting.m4a");
        assertTrue(saved.exists());
        assertNotNull(mediaUri(saved));
        assertListOpened(activity);
    }

    @Test
    public void takenOrEmptyNameAndShortRecordingSaveNothing() throws IOException {
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        new File(dir(), "taken.m4a").createNewFile();
        stopAndName(activity, "taken");
        assertToast(R.string.error_name_exists);
        // A taken name saves nothing and leaves the service in state 3, so the test can stop again
        // and try another name.
        assertEquals(3, mService.getCurrentState());

        stopAndName(activity, "");
        assertToast(R.string.error_name_empty);
        // An empty name must not produce a file named only by its extension.
        assertFalse(new File(dir(), ".m4a").exists());

        // After the refused names the record button is pressed again, one second passes, and
        // stopping ends with the short-time toast and state 1, leaving only the file the test
        // itself created.
        Device.click(activity, R.id.recordButton);
        Device.pass(1);
        Device.click(activity, R.id.stopButton);
        assertToast(R.string.save_failed_due_to_short_time);
        assertEquals(1, mService.getCurrentState());
        assertArrayEquals(new String[] { "taken.m4a" }, dir().list());
    }

    @Test
    public void cancelAsksAndDiscardDeletesRecording() {
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        // The recording in progress is written to the service's current path, which cancelling
        // must remove.
        File tmp = new File(mService.getCurrentFilePath());
        Device.click(activity, R.id.cancelButton);
        AlertDialog ask = dialog(activity, "dialog_tag_cancel");
        // The file still exists while the confirmation shows; only pressing its positive button
        // discards it.
        assertTrue(ask.isShowing() && tmp.exists());
        press(ask);
        assertEquals(1, mService.getCurrentState());
        assertFalse(tmp.exists());
    }

    @Test
    public void getContentSavesAtOnceAndHandsBackUri() {
        // A GET_CONTENT request for audio/flac makes the activity finish at once with
        // RESULT_CANCELED.
        SoundRecorder flac = open(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/flac"));
        assertTrue(flac.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flac).getResultCode());

        // An audio/amr request with EXTRA_MAX_BYTES of 1000000 is accepted, and that byte limit
        // drives the remaining-time text checked below.
        SoundRecorder activity = open(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/amr")
                .putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, 1000000L));
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        // 1 MB of AMR lasts about 10 min: over the 9 min under which any recording shows its time.
        String remaining = ((TextView) activity.findViewById(R.id.textview_remainingtimer))
                .getText().toString();
        assertTrue(remaining, remaining.startsWith("10 minutes"));
        // In this mode stopping skips the rename dialog, finishes with RESULT_OK and hands back
        // the media library URI of the file saved under the default name with the amr extension.
        Device.click(activity, R.id.stopButton);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_tag_rename"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mediaUri(savedByItself("amr")), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void storageUnmountedStopsAndResetsWithError() {
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        // Unmounting external storage mid-recording must end in state 1 with the unfinished file
        // deleted, a toast, and an error dialog whose message is the removed-storage text.
        File tmp = new File(mService.getCurrentFilePath());
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        assertEquals(1, mService.getCurrentState());
        assertFalse(tmp.exists());
        assertToast(R.string.sd_unmounted);
        AlertDialog error = dialog(activity, "error_dialog");
        assertTrue(error.isShowing());
        assertEquals(mApp.getString(R.string.error_sd_removed_recording),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void shutdownAndIncomingCallSave() {
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        // A shutdown broadcast saves the recording under the default name; deleting it leaves the
        // folder empty, so savedByItself can check the second case the same way.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(savedByItself("m4a").delete());

        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        // This phone-state broadcast carries no extras, and it too leaves exactly one saved file.
        broadcast(new Intent("android.intent.action.PHONE_STATE"));
        savedByItself("m4a");
    }

    @Test
    public void recordDuringCallIsRefused() {
        // With the call state off-hook the record click is refused with a toast, the service stays
        // in state 1, and list() gives null because the recording folder was never created.
        ShadowTelephonyManager telephony = shadowOf(mApp.getSystemService(TelephonyManager.class));
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        assertToast(R.string.record_failed_ongoing_call);
        assertEquals(1, mService.getCurrentState());
        assertNull(dir().list());

        // Once the call state is idle again, the same click starts recording.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        Device.click(activity, R.id.recordButton);
        assertEquals(2, mService.getCurrentState());
    }

    @Test
    public void threeMinutesPausedInActivitySaves() {
        // Paused for 179 seconds the recording is still paused; two more seconds cross the
        // three-minute mark and it is saved on its own, after which the list screen starts.
        SoundRecorder activity = open();
        Device.click(activity, R.id.recordButton);
        Device.pass(3);
        Device.click(activity, R.id.recordButton);
        Device.pass(179);
        assertEquals(3, mService.getCurrentState());
        Device.pass(2);
        savedByItself("m4a");
        assertListOpened(activity);
    }

    @Test
    public void focusLossPausesAndThreeMinutesPausedWithScreenOffSaves() {
        ActivityController<SoundRecorder> controller = Device.launch(SoundRecorder.class,
                new Intent(Intent.ACTION_MAIN));
        Device.click(controller.get(), R.id.recordButton);
        Device.pass(3);
        // Audio focus loss is delivered straight to the listener the app registered with
        // AudioManager, which pauses the recording.
        shadowOf(mApp.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(3, mService.getCurrentState());
        // The screen goes off: the activity stops (and its blinking timer with it).
        controller.pause().stop();
        // The three-minute pause limit still holds with the activity stopped and the screen-off
        // broadcast sent: 179 seconds keep state 3, and 181 save the file.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.pass(179);
        assertEquals(3, mService.getCurrentState());
        Device.pass(2);
        savedByItself("m4a");
    }
}
