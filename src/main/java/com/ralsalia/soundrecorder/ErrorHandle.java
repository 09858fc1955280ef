/*
 * Maps a numeric error code to a string resource and shows it either as a dialog over an activity
 * or as a toast. Both paths silently drop codes that have no mapped string. Before the dialog path
 * adds its dialog, it dismisses any dialog under the same tag, so errors replace one another
 * instead of stacking.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the message of an error code, in a dialog tagged "error_dialog" or in a toast.
 */
public class ErrorHandle {
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    public static void showErrorInfo(AppCompatActivity activity, int code) {
        int message = getMessage(code);
        if (message == 0) {
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment.AlertDialogFragmentBuilder()
                .setIcon(android.R.attr.alertDialogIcon).setMessage(message)
                .setDoneTitle(android.R.string.ok).create();
        SoundRecorderUtils.hideFragmentDialog(activity, ERROR_DIALOG_TAG);
        SoundRecorderUtils.showFragmentDialog(activity, dialog, ERROR_DIALOG_TAG);
    }

    public static void showErrorInfoInToast(Context context, int code) {
        int message = getMessage(code);
        if (message != 0) {
            SoundRecorderUtils.showTextToast(context, context.getString(message));
        }
    }

    /** The string of a code, 0 for a code that has none. */
    private static int getMessage(int code) {
        // Code 10 is the one Player reports for playback failures. The negative codes match the
        // file name checks, such as -2 and -3 from SoundRecorderUtils.checkFileName. A code with
        // no case, such as Recorder's 15, gives 0 and shows nothing.
        switch (code) {
            case 1:
                return R.string.error_sd_removed_recording;
            case 4:
                return R.string.error_storage_unmounted;
            case 10:
                return R.string.error_playback;
            case 14:
                return R.string.error_sd_removed;
            case -1:
                return R.string.error_save_failed;
            case -2:
                return R.string.error_name_empty;
            case -3:
                return R.string.error_name_invalid;
            case -4:
                return R.string.error_name_exists;
            default:
                return 0;
        }
    }
}
