/*
 * Tests the recordings list and the storage settings against the real bound service. Saved
 * recordings are listed newest first without temporary files, and a tap plays or pauses one. A
 * second mounted storage shows the settings item, and its choice moves where the next recording
 * goes. Each test starts as a returning user with the service bound.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileListStorageTest {
    private Application mApp;
    private SoundRecorderService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.returningUser(mApp);
        mService = Device.bindService(mApp);
    }

    /**
     * Creates an empty file in the recording directory with the given modification time and tells
     * ShadowMediaPlayer its duration, so the service can play it.
     */
    private File saved(String name, long modified, int durationMs) throws IOException {
        File file = new File(SoundRecorderUtils.getRecordingDir(mApp), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** Starts the activity that the manifest gives for an intent, as Android does. */
    private Activity start(Intent intent) throws ClassNotFoundException {
        // Resolving through the manifest's intent filters checks that the intent the service sends
        // reaches an activity, not just a named class.
        String name = mApp.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        return Device.launch(Class.forName(name).asSubclass(Activity.class), intent).get();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Runs what the tap posted to the main looper before the test checks the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsRecordingsAndTapsPlayThenPause() throws Exception {
        saved("old.m4a", 1_000_000L, 5000);
        File newer = saved("new.m4a", 2_000_000L, 7000);
        // Its .tmp name keeps it out of the list even though it is the newest.
        saved("Record_unsaved.m4a.tmp", 3_000_000L, 1000);
        // The RECORDINGFILELIST action makes the service start the list activity, whose intent is
        // picked up next.
        mService.onStartCommand(new Intent(SoundRecorderService.RECORDINGFILELIST), 0, 1);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        ListView list = ((RecordingFileList) start(intent)).getListView();

        assertEquals(2, list.getCount());
        assertEquals("new.m4a", list.getItemAtPosition(0));
        assertEquals("old.m4a", list.getItemAtPosition(1));
        click(list, 0);
        assertEquals(SoundRecorderService.STATE_PLAYING, mService.getCurrentState());
        assertEquals(newer.getAbsolutePath(), mService.getCurrentFilePath());
        // A duration of 7000 ms gives 7 seconds.
        assertEquals(7, mService.getCurrentFileDurationInSecond());
        // A second tap on the playing row pauses it.
        click(list, 0);
        assertEquals(SoundRecorderService.STATE_PAUSE_PLAYING, mService.getCurrentState());
    }

    @Test
    public void secondStorageShowsSettingsAndChoiceMovesNextRecording() throws Exception {
        ActivityController<SoundRecorder> controller =
                Device.launch(SoundRecorder.class, new Intent(Intent.ACTION_MAIN));
        SoundRecorder activity = controller.get();
        // With only the primary storage there is nothing to choose, so the settings item is
        // hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.settings).isVisible());

        File usb = new File(mApp.getFilesDir(), "usb");
        Device.mount(mApp, usb, false);
        // The menu is rebuilt only when invalidated, so the new volume counts after this.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.settings).isVisible());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // Pauses and stops the recorder as the settings screen covers it, so the later restart and
        // resume let it pick up the new default.
        controller.pause().stop();
        StorageSettings settings = Device.launch(StorageSettings.class, settingsIntent).get();
        ListView list = settings.getListView();
        assertEquals(2, list.getCount());
        // The test does not rely on the row order, so the USB row is found by its path.
        int usbAt = usb.getAbsolutePath().equals(list.getItemAtPosition(0)) ? 0 : 1;
        // The other row, the primary storage, is the current default and so is checked.
        assertTrue(list.isItemChecked(1 - usbAt));
        click(list, usbAt);
        assertTrue(settings.isFinishing());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SoundRecorderService.STATE_RECORDING, mService.getCurrentState());
        File recording = new File(mService.getCurrentFilePath());
        // The recording goes into a Recordings folder under the chosen volume and already exists
        // while recording.
        assertEquals(new File(usb, "Recordings"), recording.getParentFile());
        assertTrue(recording.exists());
    }
}
