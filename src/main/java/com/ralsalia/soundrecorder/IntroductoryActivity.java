/*
 * Runs a three-slide introduction carousel. The skip button on the first slide, the overlay's "ok
 * got it" button, and settling on the last page a second time all lead to closeWithResult. That
 * method stores the result, sets the first-run preference to false, starts SoundRecorder and
 * finishes. A bit mask in mPermissionCheckResult decides whether onRestart re-runs
 * initializeByIntent or marks that permissions must be requested.
 */
package com.ralsalia.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.widget.viewCarousel.ViewCarousel;
import com.ralsalia.soundrecorder.utils.PrefUtils;
import com.ralsalia.soundrecorder.view.FirstUsageTextButton;

public class IntroductoryActivity extends Activity {
    private static final String KEY_OF_CONFIGURATION_CHANGED = "isConfigurationChanged";
    private static final String KEY_OF_GRANT_WRITE_STORAGE = "isWaitingForGrantWriteStorage";
    public static final int RESULT_SUCCESS = 1;
    private static final String TAG = IntroductoryActivity.class.getSimpleName();
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 1;

    /**
     * A bit flag inside mPermissionCheckResult; 1 << 2 is 4. ALL_PERMISSION_GRANTED is the OR of
     * all such flags, and this is the only one, so it is also 4.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED = 1 << 2;
    private static final int NONE_GRANTED = 0;
    private static final int ALL_PERMISSION_GRANTED = WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED;

    private ViewCarousel mViewCarousel;
    /**
     * Holds the last value passed to closeWithResult; it stays -1 until then.
     */
    private int mResultCode = -1;

    private LinearLayout mPermissionMainLayout;
    private LinearLayout mPermissionWriteStorageLayout;

    private boolean mIsNeedRequestPermissions = false;
    private boolean mIsWaitingForGrantWriteStorage = false;

    private int mPermissionCheckResult = NONE_GRANTED;
    private boolean mIsConfigurationChanged = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21 (Lollipop), so older devices
        // skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.first_usage_carousel);
        mViewCarousel = (ViewCarousel) findViewById(R.id.carousel_intro);

        // The adapter is used only to hold the already-inflated slide views in order; resource 0
        // means it inflates nothing itself.
        ArrayAdapter<View> adapter = new ArrayAdapter<>(this, 0);
        View slide1 = getLayoutInflater().inflate(R.layout.first_usage_page_one, null);
        FirstUsageTextButton skipButton = (FirstUsageTextButton) slide1.findViewById(R.id.intro_skip_button);
        skipButton.setButtonText(R.string.first_usage_intro_skip);
        skipButton.registerOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult(RESULT_SUCCESS);
            }
        });
        adapter.add(slide1);

        LinearLayout slide2 = (LinearLayout) getLayoutInflater().inflate(R.layout.first_usage_page_two, null);
        // Sets mIsNeedRequestPermissions to true before the slide is added.
        refreshView();
        adapter.add(slide2);

        LinearLayout slide3 = (LinearLayout) getLayoutInflater().inflate(R.layout.first_usage_page_three, null);
        adapter.add(slide3);
        mViewCarousel.setAdapter(adapter);

        // The OR-ed flags turn on the previous and next arrows, the page buttons and the overlay
        // "ok got it" button together.
        mViewCarousel.setOverlayOptions(ViewCarousel.SHOW_PREVIOUS | ViewCarousel.SHOW_NEXT
                | ViewCarousel.SHOW_BUTTONS | ViewCarousel.SHOW_OKGOTIT);
        // Found on the carousel rather than on a slide, because the button belongs to the overlay.
        TextView dismiss = (TextView) mViewCarousel.findViewById(R.id.slidesOverlayButtonOkGotIt);
        dismiss.setText(R.string.view_carousel_ok_got_it);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult(RESULT_SUCCESS);
            }
        });

        // FLAG_SECURE stops screenshots and keeps the window content off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mViewCarousel.addViewCarouselListener(new ViewCarousel.ViewCarouselListener() {

            // The position of the last settled page (offset 0), or -1 before any settles. With
            // three pages the last position is 2. The first settle at 2 only records 2; the next
            // settled callback at 2 then matches both checks and closes.
            private int mPreviousPage = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Skip intermediate pages
                if (positionOffset == 0) {
                    // Close the Introductory Activity when after scrolling to the last page
                    int lastPagePosition = mViewCarousel.getPageCount() - 1;
                    if (position == lastPagePosition && position == mPreviousPage) {
                        closeWithResult(RESULT_SUCCESS);
                    }

                    mPreviousPage = position;
                }
            }

            @Override
            public void close(int closeAction) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Both the field and the activity result get the value before SoundRecorder starts and this
     * activity finishes.
     */
    private void closeWithResult(int result) {
        mResultCode = result;
        setResult(result);

        PrefUtils.putBoolean(getApplicationContext(), PrefUtils.SOUND_RECORDER_FIRST_RUN, false);

        Intent setUpIntent = new Intent(this, SoundRecorder.class);
        startActivity(setUpIntent);

        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_OF_GRANT_WRITE_STORAGE, mIsWaitingForGrantWriteStorage);
        // The configuration-changed key is always written as true, so any bundle saved here marks
        // the next creation as a recreation.
        outState.putBoolean(KEY_OF_CONFIGURATION_CHANGED, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user returns from another activity, an exact match with the full mask (4)
        // re-runs the intent setup; any other mask, including NONE_GRANTED (0), marks that
        // permissions must be requested.
        if (mPermissionCheckResult == ALL_PERMISSION_GRANTED) {
            initializeByIntent();
        } else {
            mIsNeedRequestPermissions = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the returned activity's result code and data on as this activity's own result.
        setResult(resultCode,data);
    }

    protected void initializeByIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            new Intent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes go through refreshView, which marks that permissions must be
        // requested again.
        refreshView();
    }

    private void refreshView() {
        mIsNeedRequestPermissions = true;
        if ((mPermissionCheckResult & WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED) == WRITE_EXTERNAL_STORAGE_PERMISSION_GRANTED) {
        } else {
        }
    }
}
