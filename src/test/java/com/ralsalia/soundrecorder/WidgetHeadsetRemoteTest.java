/*
 * Exercises the service through the paths that bypass the main screen: the home-screen widget,
 * headset button broadcasts, and a client bound through the AIDL interface. Robolectric only
 * records started service intents, so deliverStartedService passes the latest one to the bound
 * service's onStartCommand and idles the looper. Each test checks the service state, and that a
 * finished recording loses its .tmp suffix or that a discarded one is gone.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.soundrecorder.aidl.ISoundRecorderService;
import com.ralsalia.soundrecorder.widget.SoundRecorderWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetHeadsetRemoteTest {
    private Application mApp;
    private SoundRecorderService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.returningUser(mApp);
        mService = Device.bindService(mApp);
    }

    /** Hands the service intent that the app just started to the service, as Android does. */
    private void deliverStartedService() {
        // Flags 0 and start id 1 are passed on every call; the intent is the next one the shadow
        // recorded, so each call consumes one start.
        mService.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A headset button press: its broadcast and the service intent it starts. */
    private void pressHeadset() {
        // Only a key-down event is sent; headsetPressStartsThenSaves shows that an up event alone
        // starts no service.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedService();
    }

    private static int icon(View widget) {
        // The icon is identified by the drawable resource it was created from, so it compares
        // directly with R.drawable ids.
        return shadowOf(((ImageView) widget.findViewById(R.id.icon_start)).getDrawable())
                .getCreatedFromResId();
    }

    /** The saved file of a recording that was written to path (".tmp" dropped). */
    private static void assertSaved(String tmpPath) {
        assertTrue(tmpPath.endsWith(".tmp"));
        assertFalse(new File(tmpPath).exists());
        // Dropping the last four characters gives the saved file's path, for example name.tmp
        // becomes name.
        assertTrue(new File(tmpPath.substring(0, tmpPath.length() - 4)).exists());
    }

    @Test
    public void widgetButtonsStartCancelAndStopRecordings() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // A fresh widget shows a zero time, the start icon and no cancel button.
        int id = widgets.createWidget(SoundRecorderWidget.class, R.layout.app_widget);
        View widget = widgets.getViewFor(id);
        assertEquals("00:00:00", ((TextView) widget.findViewById(R.id.time)).getText().toString());
        assertEquals(R.drawable.widget_start_icon, icon(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.cancel).getVisibility());

        widget.findViewById(R.id.icon_start).performClick();
        deliverStartedService();
        assertEquals(SoundRecorderService.STATE_RECORDING, mService.getCurrentState());
        Device.pass(3);
        // The VU meter's update, due every half second, changes only its own part: a widget
        // drawn again from what was last sent keeps its time, icons and buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        // Advancing 499 ms and then running a single task lets the next due task run without
        // idling any further.
        shadowOf(Looper.getMainLooper()).runOneTask();
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets.getViewFor(id);
        assertEquals("00:00:03", ((TextView) widget.findViewById(R.id.time)).getText().toString());
        assertEquals(R.drawable.widget_pause_icon, icon(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.stop).getVisibility());

        String discarded = mService.getCurrentFilePath();
        // Cancel discards the file at the path read just before it, returns the service to idle
        // and resets the widget to its start icon with no stop button.
        widget.findViewById(R.id.cancel).performClick();
        deliverStartedService();
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());
        assertFalse(new File(discarded).exists());
        widget = widgets.getViewFor(id);
        assertEquals(R.drawable.widget_start_icon, icon(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.stop).getVisibility());

        widget.findViewById(R.id.icon_start).performClick();
        deliverStartedService();
        Device.pass(3);
        String recording = mService.getCurrentFilePath();
        // Stop on the widget starts OperationActivity rather than the service; launching that
        // activity performs the stop, and it finishes at once.
        widgets.getViewFor(id).findViewById(R.id.stop).performClick();
        Intent stop = shadowOf(mApp).getNextStartedActivity();
        assertEquals(OperationActivity.class.getName(), stop.getComponent().getClassName());
        assertTrue(Device.launch(OperationActivity.class, stop).get().isFinishing());
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());
        assertSaved(recording);
    }

    /** With no screen bound, errors are dropped and the service goes on. */
    @Test
    public void errorsWithNoScreenBound() throws Exception {
        ShadowStorageManager storage = shadowOf(mApp.getSystemService(StorageManager.class));
        // Recording starts from the headset, and a second later the storage volumes are removed;
        // the next press must still leave the service idle, with no screen there to show an error.
        pressHeadset();
        Device.pass(1);
        storage.resetStorageVolumeList();
        pressHeadset();
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());

        // Storage is mounted again so that a recording started from the widget can be cancelled
        // after a second removal.
        Device.mount(mApp, Environment.getExternalStorageDirectory(), true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int id = widgets.createWidget(SoundRecorderWidget.class, R.layout.app_widget);
        widgets.getViewFor(id).findViewById(R.id.icon_start).performClick();
        deliverStartedService();
        Device.pass(1);
        storage.resetStorageVolumeList();
        widgets.getViewFor(id).findViewById(R.id.cancel).performClick();
        deliverStartedService();
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());

        File unreadable = new File(mApp.getFilesDir(), "unreadable.m4a");
        // The media player shadow throws IOException for this path, so playFile returns false and
        // the state stays idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable.getAbsolutePath()),
                new IOException());
        assertFalse(mService.playFile(unreadable.getAbsolutePath()));
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());
    }

    @Test
    public void headsetPressStartsThenSaves() {
        // An up event alone must not start the service.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, up));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedService());

        pressHeadset();
        assertEquals(SoundRecorderService.STATE_RECORDING, mService.getCurrentState());
        Device.pass(3);
        String recording = mService.getCurrentFilePath();
        pressHeadset();
        assertEquals(SoundRecorderService.STATE_IDLE, mService.getCurrentState());
        assertSaved(recording);
    }

    @Test
    public void boundClientStartsAndStopsRecording() throws Exception {
        // The action must resolve to this service in the package's manifest, and the binder from
        // onBind is wrapped the way a client would wrap it.
        Intent bind = new Intent("com.ralsalia.soundrecorder.ISoundRecorderService")
                .setPackage(mApp.getPackageName());
        assertEquals(SoundRecorderService.class.getName(),
                mApp.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        ISoundRecorderService remote = ISoundRecorderService.Stub.asInterface(mService.onBind(bind));

        assertTrue(remote.defaultStart());
        assertTrue(remote.isRecording());
        Device.pass(3);
        // defaultProgress reports whole seconds: 3 after three seconds have passed.
        assertEquals(3, remote.defaultProgress());
        String recording = mService.getCurrentFilePath();
        assertTrue(remote.defaultStop());
        // Idling after defaultStop lets any work it posted run before isRecording and the saved
        // file are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(remote.isRecording());
        assertSaved(recording);
    }
}
