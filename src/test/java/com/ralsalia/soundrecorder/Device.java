/*
 * Prepares the Robolectric device the tests run on. returningUser grants permissions, clears the
 * first-run flag and mounts the primary storage, and mount adds further volumes. bindService makes
 * the real service reachable through the app's bindService. launch, click and pass drive
 * activities and the main looper, so posted work runs as it would on a phone.
 */
package com.ralsalia.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.soundrecorder.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;

/** The device's part under Robolectric, for the start and the tests. */
public class Device {

    /** A returning user: first-run flag cleared, permissions granted, primary storage mounted. */
    public static void returningUser(Application app) {
        // Without this the recorder forwards to the guide on start instead of showing itself.
        PrefUtils.putBoolean(app, PrefUtils.SOUND_RECORDER_FIRST_RUN, false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        mount(app, Environment.getExternalStorageDirectory(), true);
        // Registers MediaLibrary under MediaStore's authority, so the app's media-library calls
        // reach its tables.
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    /** Adds a mounted storage volume with 2 GiB free. */
    public static void mount(Application app, File root, boolean primary) {
        root.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(root.getName(), root, root.getName(),
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(primary).build());
        // With Robolectric's 4096-byte blocks, 2^19 free and available blocks make 2 GiB out of
        // 2^20 blocks in all.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
    }

    /** Creates the real service and hands its binder to whoever binds it, as Android does. */
    public static SoundRecorderService bindService(Application app) {
        // create() runs onCreate only. The same instance is returned to the test and handed to
        // binders, so tests read the state the app changes.
        SoundRecorderService service = Robolectric.buildService(SoundRecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundRecorderService.class),
                service.onBind(new Intent(app, SoundRecorderService.class)));
        return service;
    }

    /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finishes in onCreate, such as the recorder forwarding to the guide,
        // gets no further lifecycle calls.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Runs what creation and resume posted before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The first view of a type in a view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Searches depth-first in child order. A view that is not a ViewGroup has no children to
        // visit, and null comes back when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets time pass on the device: the main looper runs what falls due. */
    public static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A tap on a view of an activity, and what it posts. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
