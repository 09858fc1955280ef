/*
 * Shows a screen explaining why permissions are needed, using text the caller passes in the
 * KEY_PERMISSION_TEXT extra; the text is kept across recreation through the saved-instance bundle.
 * The result starts as RESULT_CANCELED and becomes RESULT_OK only through exitAPP, which the back
 * key and the exit button call. Opening settings or leaving with the home key finishes with the
 * result still canceled. A PlfUtils tablet flag picks the layout, and a resource boolean picks the
 * orientation; onResume applies the orientation again.
 */
package com.ralsalia.soundrecorder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.soundrecorder.utils.PlfUtils;

public class GrantPermissionActivity extends AppCompatActivity {

    public static final String KEY_PERMISSION_TEXT = "key_permission_text";

    private String mPermissionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every way of finishing other than exitAPP reports a cancel to the
        // caller.
        setResult(RESULT_CANCELED);

        // On first launch the text comes from the starting intent; after recreation it comes from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mPermissionText = intent.getStringExtra(KEY_PERMISSION_TEXT);
        } else {
            mPermissionText = savedInstanceState.getString(KEY_PERMISSION_TEXT);
        }


        if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")){
            setContentView(R.layout.activity_grant_permission_tablet);
        } else {
            setContentView(R.layout.activity_grant_permission);
        }

        TextView txtContent = (TextView) findViewById(R.id.textview_content);
        txtContent.setText(mPermissionText);

        try{
            // If landscape is supported, the system or the sensor chooses the orientation;
            // otherwise the screen is locked to portrait.
            if(getResources().getBoolean(R.bool.def_recorder_support_landscape)){
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }else{
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            // Unlike onCreate, only the tablet layout checks the landscape resource here; the
            // phone layout is always set back to portrait.
            if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")){
                if(getResources().getBoolean(R.bool.def_recorder_support_landscape)){
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }else{
                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the tablet layout is inflated again; the phone layout keeps its existing views and
        // text.
        if(PlfUtils.getBoolean(this, "def_recorder_for_tablet")){
            setContentView(R.layout.activity_grant_permission_tablet);
            // The re-inflated layout needs the permission text again
            TextView txtContent = (TextView) findViewById(R.id.textview_content);
            txtContent.setText(mPermissionText);
        }
    }

    /**
     * Passes the value straight to setRequestedOrientation; callers wrap each call in a
     * RemoteException handler.
     */
    private void setScreenOrientation(int requestOrientation) throws RemoteException {
        setRequestedOrientation(requestOrientation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PERMISSION_TEXT, mPermissionText);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through home or recents closes this screen with the result still
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void onBackPressed() {
        exitAPP();
    }

    /**
     * Public with a single View parameter so it can be bound as a click handler; it dispatches on
     * the view id, and unknown ids do nothing.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                exitAPP();
                break;
            case R.id.btn_settings:
                gotoSettings();
                break;
            default:
                break;
        }
    }


    private void exitAPP() {
        // RESULT_OK is the only result that differs from the canceled default set in onCreate.
        setResult(RESULT_OK);
        finish();
    }

    private void gotoSettings() {
        try {
            // First tries a device-specific permission-manager action for this package; if no
            // activity handles it, falls back to the standard app-details settings page. The
            // finally block closes this screen in both cases, even if the fallback launch throws.
            Intent intent = new Intent("android.intent.action.tct.MANAGE_PERMISSIONS");
            intent.putExtra("android.intent.extra.tct.PACKAGE_NAME", getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } finally {
            finish();
        }
    }
}
