/*
 * Shows a four-page first-run guide in a ViewPager: an intro page, a permission page and two tip
 * pages. The next and back buttons move between pages, and a row of dots, one per page, shows the
 * current page. Skip on the first page, or next on the last page, goes to closeWithResult, which
 * sets the first-run preference to false, starts SoundRecorder and finishes. The permission page's
 * button asks for storage and audio permissions, and phone state when a PlfUtils flag is set. If
 * any are denied, GrantPermissionActivity opens with an explanation.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.PrefUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends Activity {

    private static final String TAG = "NavigationActivity";
    /**
     * Sent with requestPermissions and matched in onRequestPermissionsResult to recognise this
     * request's answer.
     */
    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;

    private ViewPager mViewPager;
    private List<View> mViewList;
    private TextView mSkipBtn;
    private TextView mGrantPermissionBtn;
    private View mFirstView;
    private View mPermissionView;
    private View mTipOneView;
    private View mTipTwoView;
    private ImageButton mBtnNext;
    private ImageButton mBtnBack;
    private ViewGroup mPointGroup;
    private ImageView[] mPointImgViews;
    /**
     * Used directly in LayoutParams, so each dot is 35 by 35 raw pixels with 5 pixels of padding
     * on each side, not density-independent units.
     */
    private static final int INDICATOR_DIAMETER = 35;
    private static final int INDICATOR_PADDING = 5;
    /**
     * The position of the first page; the back button is hidden while the scroll position equals
     * it.
     */
    private static final int CURSOR_ZERO = 0;
    private static final int CURSOR_ONE = 1;
    private int mResultCode = -1;

    private View.OnClickListener navNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With four pages the last index is 3, where next closes the guide. setCurrentItem(4)
            // still runs afterward, and ViewPager clamps it to the last page.
            if(mViewPager.getCurrentItem() == mViewList.size() - 1) {
                closeWithResult();
            }
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    };
    private View.OnClickListener navBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On the first page this asks for -1, which ViewPager clamps to 0; the back button is
            // hidden there anyway.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    };
    private View.OnClickListener navSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeWithResult();
        }
    };
    private View.OnClickListener navGrantPermissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkPermission();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // The order matters: initView finds the pager and the dot container, setViewPager fills
        // mViewList, and addPoints sizes the dot array from that list.
        initView();
        setViewPager();
        addPoints();
        addPointsPageChangeListener();
        // Two listeners are both called: this one toggles the back button, and the one added in
        // addPointsPageChangeListener moves the focused dot.
        mViewPager.setOnPageChangeListener(viewPageChangelistener);
        mBtnNext.setOnClickListener(navNextClickListener);
        mBtnBack.setOnClickListener(navBackClickListener);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.navigation_vp);
        mPointGroup = (ViewGroup) findViewById(R.id.viewPoints);
        mBtnNext = (ImageButton) findViewById(R.id.nav_next);
        mBtnBack = (ImageButton) findViewById(R.id.nav_back);
    }

    private void setViewPager() {
        LayoutInflater inflater = getLayoutInflater();
        mViewList = new ArrayList<View>();
        mFirstView = inflater.inflate(R.layout.navigation_page_one, null);
        mPermissionView = inflater.inflate(R.layout.navigation_page_permission, null);
        mTipOneView = inflater.inflate(R.layout.navigation_page_tips_one, null);
        mTipTwoView = inflater.inflate(R.layout.navigation_page_tips_two, null);
        // Needs mFirstView and mPermissionView to exist already, because it looks up the skip and
        // grant buttons inside them.
        initPageView();

        mViewList.add(mFirstView);
        mViewList.add(mPermissionView);
        mViewList.add(mTipOneView);
        mViewList.add(mTipTwoView);
        // The pages are the fixed inflated views. instantiateItem adds a view and returns that
        // same view as the page key, so isViewFromObject compares by identity. destroyItem removes
        // the view so it can be added again when the user scrolls back.
        PagerAdapter myAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mViewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mViewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViewList.get(position));
                return mViewList.get(position);
            }
        };

        mViewPager.setAdapter(myAdapter);
    }

    private ViewPager.OnPageChangeListener viewPageChangelistener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(TAG,"onPageScrolled = "+position+","+positionOffset);
            // The position here is the page on the left of a scroll. Dragging from page 1 toward
            // page 0 reports 0 as soon as the drag starts, so the back button hides before the
            // page settles.
            if (position != CURSOR_ZERO) {
                mBtnBack.setVisibility(View.VISIBLE);
            } else {
                mBtnBack.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void initPageView() {
        mSkipBtn = (TextView) mFirstView.findViewById(R.id.nav_skip);
        mGrantPermissionBtn = (TextView) mPermissionView.findViewById(R.id.nav_grant_permission);
        mSkipBtn.setOnClickListener(navSkipClickListener);
        mGrantPermissionBtn.setOnClickListener(navGrantPermissionClickListener);
    }


    private void addPoints() {
        // One dot per page; dot 0 starts focused because the pager opens on page 0.
        mPointImgViews = new ImageView[mViewList.size()];

        for (int i = 0; i < mViewList.size(); i++) {
            ImageView pointImgView = new ImageView(this);
            pointImgView.setLayoutParams(new ViewGroup.LayoutParams(INDICATOR_DIAMETER, INDICATOR_DIAMETER));
            pointImgView.setPadding(INDICATOR_PADDING, 0, INDICATOR_PADDING, 0);
            mPointImgViews[i] = pointImgView;
            if (i == 0) {
                mPointImgViews[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_nav_page_indicator_focused));
            } else {
                mPointImgViews[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_nav_page_indicator_unfocused));
            }

            mPointGroup.addView(mPointImgViews[i]);
        }
    }

    private void addPointsPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to unfocused and then the selected one is focused; for
                // position 2, dots 0, 1 and 3 are unfocused and dot 2 is focused.
                for (int i = 0; i < mPointImgViews.length; i++) {
                    mPointImgViews[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_nav_page_indicator_unfocused));
                    if (position == i) {
                        mPointImgViews[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_nav_page_indicator_focused));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void closeWithResult() {
        PrefUtils.putBoolean(getApplicationContext(), PrefUtils.SOUND_RECORDER_FIRST_RUN, false);

        Intent setUpIntent = new Intent(this, SoundRecorder.class);
        // The intent names the class explicitly and also carries this action string.
        setUpIntent.setAction("com.android.soundrecorder.SoundRecorder");
        startActivity(setUpIntent);
        finish();
    }

    private void checkPermission() {
        List<String> requestPermissions = new ArrayList<>();

        // Only permissions not yet granted are collected, so a permission granted earlier is not
        // asked for again.
        if (ActivityCompat.checkSelfPermission(NavigationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(NavigationActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // Phone state is requested only when the PlfUtils flag def_recorder_saved_incoming_call is
        // true.
        if (PlfUtils.getBoolean(NavigationActivity.this, "def_recorder_saved_incoming_call")
                && ActivityCompat.checkSelfPermission(NavigationActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        int requestPermissionSize = requestPermissions.size();
        // An empty list means everything is already granted: no request is made, and a toast tells
        // the user instead.
        if (requestPermissionSize > 0) {
            // Copies the list into an array in the order the checks ran, for example storage then
            // audio.
            String[] permissions = new String[requestPermissionSize];
            for (int i = 0; i < requestPermissionSize; i++) {
                permissions[i] = requestPermissions.get(i);
            }

            TCTLogUtils.d(TAG, "requestPermissions");

            ActivityCompat.requestPermissions(NavigationActivity.this, permissions, REQUESTCODE_REQUEST_PERMISSIONS);
        } else {
            TCTLogUtils.d(TAG, "checkPermission:onRequestPermissionsResult, all allowed");
            Toast.makeText(NavigationActivity.this, getString(R.string.nav_permission_granted), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only REQUESTCODE_REQUEST_PERMISSIONS (1) is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUESTCODE_REQUEST_PERMISSIONS:
                List<String> deniedPermissions = new ArrayList<String>();
                // permissions and grantResults are parallel arrays, so index i pairs a name with
                // its result. If the request was cancelled, both arrays are empty, nothing counts
                // as denied, and the all-allowed branch logs.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                    }
                }

                int requestPermissionSize = deniedPermissions.size();
                if (requestPermissionSize > 0) {
                    Intent intent = new Intent();
                    intent.setClass(this, GrantPermissionActivity.class);
                    intent.putExtra(GrantPermissionActivity.KEY_PERMISSION_TEXT, getString(R.string.grant_permission_text_soundrecorder_activity));
                    // With CLEAR_TOP and SINGLE_TOP, an existing GrantPermissionActivity in the
                    // task is reused and receives the new intent instead of a second copy
                    // starting.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Started for a result with request code 1.
                    startActivityForResult(intent, 1);

                } else {
                    TCTLogUtils.d(TAG, "onRequestPermissionsResult:onRequestPermissionsResult, all allowed");
                }
                break;

            default:
                break;
        }
    }

}
