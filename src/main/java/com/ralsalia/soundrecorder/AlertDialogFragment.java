/*
 * Builds alert dialogs from resource ids kept in the fragment arguments, so a recreated fragment
 * rebuilds the same dialog from them. A builder fills the argument bundle, and create attaches it
 * to a new fragment. onCreateDialog then turns each key that is present into the matching
 * AlertDialog.Builder call. The positive button routes to onClick, which the plain dialog passes
 * to the done listener and the edit variant passes to its text listener. Listeners live only in
 * fields, so after recreation they stay null until set again.
 */
package com.ralsalia.soundrecorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * An alert dialog whose texts are kept in its arguments, so that it survives recreation; the
 * listeners are set on each instance.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Each key is written only when its setter is called, and createBuilder skips any key that is
     * absent.
     */
    private static final String ICON = "icon";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String DONE_TITLE = "done_title";
    private static final String CANCEL_TITLE = "cancel_title";
    private static final String DEFAULT_TEXT = "default_text";
    private static final String DEFAULT_SELECTION = "default_selection";

    private DialogInterface.OnClickListener mDoneListener;
    private DialogInterface.OnDismissListener mDismissListener;

    public static class AlertDialogFragmentBuilder {
        /**
         * Protected so that the subclass's setDefault writes into the same bundle that create
         * attaches.
         */
        protected final Bundle mArgs = new Bundle();

        /** The icon as a theme attribute, such as android.R.attr.alertDialogIcon. */
        public AlertDialogFragmentBuilder setIcon(int attr) {
            mArgs.putInt(ICON, attr);
            return this;
        }

        public AlertDialogFragmentBuilder setTitle(int title) {
            mArgs.putInt(TITLE, title);
            return this;
        }

        public AlertDialogFragmentBuilder setMessage(int message) {
            mArgs.putInt(MESSAGE, message);
            return this;
        }

        public AlertDialogFragmentBuilder setDoneTitle(int doneTitle) {
            mArgs.putInt(DONE_TITLE, doneTitle);
            return this;
        }

        public AlertDialogFragmentBuilder setCancelTitle(int cancelTitle) {
            mArgs.putInt(CANCEL_TITLE, cancelTitle);
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(mArgs);
            return fragment;
        }
    }

    public static class EditDialogFragmentBuilder extends AlertDialogFragmentBuilder {
        /** The text the edit box starts with, and where its cursor goes. */
        public EditDialogFragmentBuilder setDefault(String text, int selection) {
            mArgs.putString(DEFAULT_TEXT, text);
            mArgs.putInt(DEFAULT_SELECTION, selection);
            return this;
        }

        /**
         * Because create is overridden, a chain whose setters return the base builder type still
         * makes an EditTextDialogFragment at run time. A cast is then needed to reach
         * setOnEditTextDoneListener.
         */
        @Override
        public EditTextDialogFragment create() {
            EditTextDialogFragment fragment = new EditTextDialogFragment();
            fragment.setArguments(mArgs);
            return fragment;
        }
    }

    public static class EditTextDialogFragment extends AlertDialogFragment {
        private EditTextDoneListener mEditTextDoneListener;
        private EditText mEditText;

        public interface EditTextDoneListener {
            void onClick(String text);
        }

        public void setOnEditTextDoneListener(EditTextDoneListener listener) {
            mEditTextDoneListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The edit box is built anew with each dialog, and onClick reads this field, so the
            // text reported is what was typed into the current dialog.
            mEditText = new EditText(getActivity());
            mEditText.setSingleLine();
            mEditText.setText(getArguments().getString(DEFAULT_TEXT));
            // The selection has to lie within the default text. Without a DEFAULT_SELECTION key,
            // getInt gives 0 and the cursor goes to the start.
            mEditText.setSelection(getArguments().getInt(DEFAULT_SELECTION));
            return createBuilder().setView(mEditText).create();
        }

        /**
         * Replaces the base onClick, so in this variant the listener from setOnDoneListener is
         * never called.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mEditTextDoneListener != null) {
                mEditTextDoneListener.onClick(mEditText.getText().toString());
            }
        }
    }

    public void setOnDoneListener(DialogInterface.OnClickListener listener) {
        mDoneListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createBuilder().create();
    }

    /** A builder with the texts of the arguments; done calls onClick, cancel only closes. */
    AlertDialog.Builder createBuilder() {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each key is tested with containsKey because getInt would return 0 for a missing one, and
        // 0 is not a valid resource id.
        if (args.containsKey(ICON)) {
            builder.setIconAttribute(args.getInt(ICON));
        }
        if (args.containsKey(TITLE)) {
            builder.setTitle(args.getInt(TITLE));
        }
        if (args.containsKey(MESSAGE)) {
            builder.setMessage(args.getInt(MESSAGE));
        }
        if (args.containsKey(DONE_TITLE)) {
            builder.setPositiveButton(args.getInt(DONE_TITLE), this);
        }
        if (args.containsKey(CANCEL_TITLE)) {
            builder.setNegativeButton(args.getInt(CANCEL_TITLE), null);
        }
        return builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mDoneListener != null) {
            mDoneListener.onClick(dialog, which);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first, so the fragment finishes its own dismissal before the
        // outside listener is told.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
