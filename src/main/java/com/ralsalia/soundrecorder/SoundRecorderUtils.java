/*
 * Static helpers shared by the recorder screens. The storage root saved in the config preferences
 * feeds getRecordingDir, and through it every place that reads or writes recordings.
 * setDefaultPath changes that root for all later calls. The only in-memory state is the last
 * toast, which each new toast replaces.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ralsalia.soundrecorder.utils.ReflectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundRecorderUtils {
    private static final String PREFS_NAME = "config";
    private static final String KEY_DEFAULT_PATH = "default_path";
    private static final String RECORDING_DIR = "Recordings";
    private static final String INVALID_NAME_CHARS = "/\\:*?\"<>|";

    private static Toast sToast;

    /** "hh:mm:ss" of a number of seconds, as the timer shows it. */
    public static String getRecordingTime(long seconds) {
        // For example, 3725 seconds gives 01:02:05. Hours do not wrap, so 360000 seconds gives
        // 100:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Shows the text in place of the last toast, so that repeated calls do not queue up. */
    public static void showTextToast(Context context, String text) {
        if (sToast != null) {
            sToast.cancel();
        }
        // The application context keeps the static toast from holding an activity.
        sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        sToast.show();
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialog,
            String tag) {
        // Committing with state loss lets the dialog be added even after onSaveInstanceState,
        // though the add may not survive if the activity is then recreated.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, tag)
                .commitAllowingStateLoss();
    }

    public static void hideFragmentDialog(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    public static String getFileNameFromPath(String path) {
        // With no separator, lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    /**
     * Checks a file name with its extension: -2 when the part before the extension is blank, -3
     * when the name holds a character that a file name can't, else 0.
     */
    public static int checkFileName(String name) {
        int dot = name.lastIndexOf('.');
        // For example, ".m4a" and "  .m4a" give -2 because the part before the last dot is empty
        // or blank, while "a.b.m4a" keeps "a.b" and passes this test.
        if ((dot < 0 ? name : name.substring(0, dot)).trim().isEmpty()) {
            return -2;
        }
        // The whole name, extension included, is scanned. Blank names are caught first, so -2
        // takes precedence over -3.
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
                return -3;
            }
        }
        return 0;
    }

    /** The storage chosen in StorageSettings, else the primary external storage. */
    public static String getDefaultPath(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(
                KEY_DEFAULT_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static void setDefaultPath(Context context, String path) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getDefaultPath already sees the new path.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DEFAULT_PATH, path).apply();
    }

    public static File getRecordingDir(Context context) {
        return new File(getDefaultPath(context), RECORDING_DIR);
    }

    /** Root paths of the mounted storage volumes. */
    public static List<String> getMountedStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            try {
                if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    // The volume path is read by reflection through ReflectUtils. A failure on one
                    // volume is logged, and only that volume is skipped.
                    paths.add((String) ReflectUtils.getVolumePath().invoke(volume));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return paths;
    }

    public static boolean isMultipleStorage(Context context) {
        return getMountedStoragePaths(context).size() > 1;
    }

    /** A duration rounded to whole seconds, in milliseconds. */
    public static long suitableTime(long millis) {
        // Rounds half up: 1499 ms gives 1000 and 1500 gives 2000, while 0 to 499 give 0.
        return (millis + 500) / 1000 * 1000;
    }

    public static void deleteFileFromMediaDB(Context context, String path) {
        try {
            // Deletes the MediaStore audio rows whose file path equals the given one; failures are
            // only logged.
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + "=?", new String[] { path });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
