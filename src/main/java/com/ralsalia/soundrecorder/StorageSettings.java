/*
 * Shows every mounted storage path as a single-choice list with the current default checked. A tap
 * stores the tapped path through SoundRecorderUtils.setDefaultPath and closes the screen.
 */
package com.ralsalia.soundrecorder;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the mounted storages with the current one checked; the tapped one becomes the default
 * path for the next recordings.
 */
public class StorageSettings extends ListActivity {
    /**
     * The adapter is built on this same list, so a list position indexes it directly. It is read
     * once in onCreate.
     */
    private List<String> mPaths;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mPaths = SoundRecorderUtils.getMountedStoragePaths(this);
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, mPaths));
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when the default path is not among the mounted ones.
        listView.setItemChecked(mPaths.indexOf(SoundRecorderUtils.getDefaultPath(this)), true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position comes from the adapter over mPaths, so it always names one of the listed paths.
        SoundRecorderUtils.setDefaultPath(this, mPaths.get(position));
        // RESULT_CANCELED: SoundRecorder reads extras only from a RESULT_OK of this request.
        finish();
    }
}
