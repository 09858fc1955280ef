/*
 * Tests the first-run guide and the permission explanation. A first launch of the recorder
 * forwards to a four-page guide whose next, back and skip buttons move the pager and dots. Leaving
 * the guide clears the first-run flag and opens the recorder. The grant button asks only for
 * missing permissions, and a denial opens the explanation, whose exit and settings buttons end it.
 * No test sets the first-run flag beforehand, so the guide behaves as on a new install.
 */
package com.ralsalia.soundrecorder;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.soundrecorder.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The pager's item and its dots, e.g. "1 .o..". */
    private static String page(NavigationActivity activity) {
        ViewGroup dots = activity.findViewById(R.id.viewPoints);
        // Starts with the pager's current item. Each dot then adds 'o' when its image came from
        // the focused indicator drawable and '.' otherwise.
        StringBuilder s = new StringBuilder(((ViewPager) activity.findViewById(R.id.navigation_vp)).getCurrentItem() + " ");
        for (int i = 0; i < dots.getChildCount(); i++) {
            s.append(shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId()
                    == R.drawable.ic_nav_page_indicator_focused ? 'o' : '.');
        }
        return s.toString();
    }

    private void assertOpensRecorder(Activity activity) {
        // With true as the default, an unset flag reads as true, so only an explicit false passes.
        assertFalse(PrefUtils.getBoolean(mApp, "sound_recorder_first_run", true));
        assertEquals(SoundRecorder.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private NavigationActivity guide() {
        return Device.launch(NavigationActivity.class, new Intent(mApp, NavigationActivity.class)).get();
    }

    @Test
    public void firstLaunchOpensGuideWhoseNextBackAndSkipWork() {
        SoundRecorder recorder = Device.launch(SoundRecorder.class, new Intent(Intent.ACTION_MAIN)).get();
        // The recorder finishes in onCreate on a first run, so launch leaves it unresumed and its
        // forward intent is queued.
        assertTrue(recorder.isFinishing());
        Intent forward = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), forward.getComponent().getClassName());

        NavigationActivity activity = Device.launch(NavigationActivity.class, forward).get();
        assertEquals("0 o...", page(activity));
        Device.click(activity, R.id.nav_next);
        Device.click(activity, R.id.nav_next);
        // Page 0 plus two nexts is page 2, and back then returns to page 1.
        assertEquals("2 ..o.", page(activity));
        Device.click(activity, R.id.nav_back);
        assertEquals("1 .o..", page(activity));
        Device.click(activity, R.id.nav_skip);
        assertOpensRecorder(activity);
    }

    @Test
    public void nextOnLastPageOpensRecorder() {
        NavigationActivity activity = guide();
        // Three nexts reach the fourth and last page, which still leaves the first-run flag unset.
        for (int i = 0; i < 3; i++) {
            Device.click(activity, R.id.nav_next);
        }
        assertEquals("3 ...o", page(activity));
        assertTrue(PrefUtils.getBoolean(mApp, "sound_recorder_first_run", true));
        // On the last page, next leaves the guide the same way skip does.
        Device.click(activity, R.id.nav_next);
        assertOpensRecorder(activity);
    }

    @Test
    public void grantPermissionAsksForMissingAndDenialExplains() {
        NavigationActivity activity = guide();
        Device.click(activity, R.id.nav_grant_permission);
        // Kept to check later that no new request is made once everything is granted.
        Object request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE }, asked);

        // Only RECORD_AUDIO is denied, which is enough to open the explanation with the recorder's
        // permission text.
        activity.onRequestPermissionsResult(1, asked, new int[] { 0, PERMISSION_DENIED, 0 });
        Intent explain = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantPermissionActivity.class.getName(), explain.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.grant_permission_text_soundrecorder_activity),
                explain.getStringExtra(GrantPermissionActivity.KEY_PERMISSION_TEXT));

        // With all three granted, the same button makes no new request and shows the granted toast
        // instead.
        shadowOf(mApp).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE);
        Device.click(activity, R.id.nav_grant_permission);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(mApp.getString(R.string.nav_permission_granted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the explanation screen with text as its permission-text extra.
     */
    private GrantPermissionActivity explanation(String text) {
        return Device.launch(GrantPermissionActivity.class, new Intent(mApp, GrantPermissionActivity.class)
                .putExtra(GrantPermissionActivity.KEY_PERMISSION_TEXT, text)).get();
    }

    @Test
    public void explanationShowsTextAndExitEndsWithOk() {
        GrantPermissionActivity activity = explanation("Turn on the microphone.");
        assertEquals("Turn on the microphone.",
                ((TextView) activity.findViewById(R.id.textview_content)).getText().toString());
        Device.click(activity, R.id.btn_exit);
        // Exit ends the screen with RESULT_OK for whoever started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsFallsBackToAppDetailsWhenCustomActionHasNoHandler() {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mApp.getPackageName()));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppDetails";
        // Only the app-details intent has a resolver, so any other settings intent has none.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(mApp).checkActivities(true);

        GrantPermissionActivity activity = explanation("text");
        Device.click(activity, R.id.btn_settings);
        // The intent started is the app-details one for this package, and the explanation finishes
        // after starting it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(details.getData(), started.getData());
        assertTrue(activity.isFinishing());
    }
}
