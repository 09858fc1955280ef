/*
 * Runs the recording screen as a front end to SoundRecorderService, which it starts and binds and
 * which reports back through the four listener interfaces it implements. onCreate either forwards
 * a first run to NavigationActivity or inflates the layout and reads the launching intent. onStart
 * and onResume check runtime permissions and then start and bind the service; initWhenHaveService
 * then registers the listeners, syncs mCurrentState and handles a pending "record" request. Each
 * state change from the service goes through updateUi into an idle, recording or paused layout.
 * Two handlers poll the timer and amplitude while recording, and blink the timer and auto-save
 * while paused. Stopping discards a short clip, opens a rename dialog, or saves at once, depending
 * on length and on how the activity was launched.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.soundrecorder.AlertDialogFragment.AlertDialogFragmentBuilder;
import com.ralsalia.soundrecorder.AlertDialogFragment.EditDialogFragmentBuilder;
import com.ralsalia.soundrecorder.AlertDialogFragment.EditTextDialogFragment;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.PrefUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.view.WaveView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Service callbacks (events, errors, state changes, bind notices) and view clicks all land on this
 * activity, so each callback must cope with the views that the current layout inflated.
 */
public class SoundRecorder extends AppCompatActivity implements
        SoundRecorderService.OnEventListener,
        SoundRecorderService.OnErrorListener,
        SoundRecorderService.OnStateChangedListener,
        SoundRecorderService.OnSoundRecordBindListener,
        OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private ImageView mIconStart;
    private ImageView mIconPause;
    private View mRecordButton;
    private View mBtnStop;
    private View mBtnDiscard;
    private View mBlueDivider;
    private TextView mRemainingTimeTextView;
    /**
     * Null until onServiceConnected and again after disconnect or onDestroy; updateUi,
     * onStateChanged and RenameDoneListener dereference it without a check, so they must only run
     * while bound.
     */
    private SoundRecorderService mService;
    private static final String TAG = "SoundRecorder";
    /**
     * Stays -1 until restoreRecordParamsSettings sets it to 0; passed with mRequestedType to
     * RecordParamsSetting.getRecordParams when recording starts.
     */
    private int mSelectedFormat = -1;
    /**
     * Follows the service state. Recording gets the recording UI, paused recording the paused UI,
     * and idle or stopped playing the idle UI.
     */
    private int mCurrentState = SoundRecorderService.STATE_IDLE;
    /**
     * Replaced in initFromIntent only by a MIME type that RecordParamsSetting accepts; a null
     * intent type keeps this default.
     */
    private String mRequestedType = AUDIO_NOT_LIMIT_TYPE;
    private TextView mTimerTextView;
    private String mTimerFormat;
    private int mTimerColor;
    /**
     * Recomputed in onCreate and onConfigurationChanged; when true the phone layout is used even
     * if the tablet flag is set.
     */
    private boolean inMultiWindowMode;
    /**
     * Flipped on every blink tick to alternate the timer between transparent and the timer colour.
     */
    private boolean change;

    private static final int BOOMKEY_KEYCODE = 280;
    private static final int TIME_BASE = 60;
    /**
     * 9 * 60 = 540 seconds; below this the remaining recording time is shown even without a size
     * limit.
     */
    private static final int TIME_NINE_MIN = 9 * TIME_BASE;
    private static final int ONE_SECOND = 1000;
    /**
     * Period in milliseconds of the timer and amplitude polling loop while recording.
     */
    private static final int UPDATE_TIMER_VIRE_POST_DELAYED = 50;
    /**
     * Half-period in milliseconds of the paused-timer blink, so one full on/off cycle takes one
     * second.
     */
    private static final int UPDATE_TWINKLE_VIRE_POST_DELAYED = 500;
    private static final int INIT_HOUR_TIME = 0;
    private static final int INIT_MINUTE_TIME = 0;
    private static final int INIT_SECOND_TIME = 0;
    /**
     * In minutes; mTwinkleTimer compares against 3 * 60 * 1000 = 180000 ms.
     */
    private static final int AUTO_SAVE_TIME = 3;
    private static final String AUDIO_NOT_LIMIT_TYPE = "audio/*";
    private static final String DIALOG_TAG_RENAME = "dialog_tag_rename";
    private static final String DIALOG_TAG_CANCEL = "dialog_tag_cancel";
    /**
     * Value of EXTRA_MAX_BYTES when the caller gave none, meaning no size limit.
     */
    private static final long MAX_FILE_SIZE_NULL = -1;
    private static final int HAWKEYE_DATA_UPLOAD_CYCLE = 1;
    private static final String VODAFONE_PHONE_PRODUCT = "Vodafone";
    private String mCurrentFilePath;
    private String mFileName = EMPTY;
    /**
     * elapsedRealtime when the current paused stretch began or the cancel dialog was dismissed;
     * the blink loop measures the auto-save delay from it.
     */
    private long mAutoSaveTimer;
    private WaveView mRecordingWave;
    private WaveView mPlayShadowView;
    private WaveView mStopShadowView;

    /**
     * Cast to int when passed to the service's record call, so -1 reaches the service as -1.
     */
    private long mMaxFileSize = MAX_FILE_SIZE_NULL;
    /**
     * True between onSaveInstanceState and the next onResume; while true, errors and the cancel
     * dialog are not shown and back press uses finish.
     */
    private boolean mOnSaveInstanceStateHasRun;
    private boolean mHasFileSizeLimitation;
    private Menu mMenu;
    /**
     * Set from the intent action in initFromIntent and cleared on back press; when false, stop
     * saves at once without the rename dialog, and binding during a recording stops and saves it.
     */
    private boolean mRunFromLauncher = true;
    /**
     * "record" when the intent extra or a result bundle asks to start recording;
     * initWhenHaveService acts on it and then clears it.
     */
    private String mDoWhat;
    private String mFrom;
    /**
     * Set only when onCreate registered the receiver, so onDestroy skips unregistering after a
     * first-run redirect or a rejected intent.
     */
    private boolean isRegistered = false;

    private static final int REQUESTCODE_REQUEST_PERMISSIONS = 1;
    private static final int REQUESTCODE_GOTO_FILELIST = 2;
    private static final int REQUESTCODE_GOTO_STORAGE = 3;

    public static final String FROM = "from";
    public static final String EMPTY = "";
    public static final String LOCKSCREEN = "lockscreen";
    public static final String DOWHAT = "dowhat";
    public static final String RECORD = "record";

    /**
     * Holds only the file-name part of the last rename target, set by RenameDoneListener.
     */
    public String newFileName;

    /**
     * On connect, a recording or paused recording found while not launched from the launcher is
     * stopped and saved at once. initWhenHaveService runs only when mShouldCheckPermission is
     * true; it is false while a permission request is pending, and the permission result path
     * later calls allPermissionsAllowed, which runs it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((SoundRecorderService.SoundRecorderBinder) service).getService();
            if ((mService.getCurrentState() == SoundRecorderService.STATE_RECORDING
                    || mService.getCurrentState() == SoundRecorderService.STATE_PAUSE_RECORDING)
                    && !mRunFromLauncher) {
                mService.stopRecord();
                mService.saveRecord(true, null);
            }
            if (mShouldCheckPermission) {
                initWhenHaveService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Drives mUpdateTimer; updateTimerView reposts itself every 50 ms, so the loop runs until
     * removeCallbacks in onStop, the idle or paused layouts, or on unmount.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

    /**
     * While recording is paused, blinks the timer and auto-saves after three minutes.
     */
    private final Handler mTwinkleHandler = new Handler();
    private final Runnable mTwinkleTimer = new Runnable() {
        public void run() {
            // Example: paused at elapsed time T, ticks every 500 ms blink the timer; once T +
            // 180000 ms is reached the recording is stopped and saved.
            final long diffTime = SystemClock.elapsedRealtime() - mAutoSaveTimer;
            if (diffTime >= AUTO_SAVE_TIME * TIME_BASE * ONE_SECOND) {
                if (mService != null) {
                    mService.stopRecord();
                    final boolean isSaveSuccess = mService.saveRecord(true, null);
                    // The file list opens only after a successful save from a launcher start;
                    // other starts stay on this screen.
                    if (isSaveSuccess && mRunFromLauncher) {
                        onClickFileListButton();
                    }
                }
                // The loop ends here with no repost, and the timer gets its normal colour back so
                // it is not left transparent.
                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTimerTextView.setTextColor(mTimerColor);
            } else {
                if (change) {
                    change = false;
                    mTimerTextView.setTextColor(Color.TRANSPARENT);
                } else {
                    change = true;
                    mTimerTextView.setTextColor(getResources().getColor(R.color.timer_Color));
                }
                // Removing before posting keeps a single pending tick even if the loop was also
                // started elsewhere.
                mTwinkleHandler.removeCallbacks(mTwinkleTimer);
                mTwinkleHandler.postDelayed(mTwinkleTimer, UPDATE_TWINKLE_VIRE_POST_DELAYED);
            }
        }
    };

    private StorageUmountReceiver mStorageUmountReceiver = new StorageUmountReceiver();

    /**
     * Confirms discard from the cancel dialog; onEvent resets the service and UI when
     * EVENT_DISCARD_SUCCESS arrives.
     */
    private DialogInterface.OnClickListener mCancelDoneListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only a running recording has a live wave animation to clear; a paused one already
            // cleared it.
            if (mCurrentState == SoundRecorderService.STATE_RECORDING) {
                clearRecordAnimation();
            }
            if (mService != null) {
                mService.stopRecord();
                mService.discardRecord();
            }
        }
    };

    /**
     * onClickCancelButton stops the blink loop, so dismissing the dialog restarts it with a fresh
     * three-minute auto-save window if still paused.
     */
    private DialogInterface.OnDismissListener mCancelDismissListener = new DialogInterface.OnDismissListener() {

        public void onDismiss(DialogInterface dialog) {
            if (mService != null
                    && mService.getCurrentState() == SoundRecorderService.STATE_PAUSE_RECORDING) {
                mAutoSaveTimer = SystemClock.elapsedRealtime();
                mTwinkleHandler.post(mTwinkleTimer);

            }
        }

    };

    /**
     * Save success returns the file URI with a read grant and finishes when the activity was
     * opened by GET_CONTENT or RECORD_SOUND_ACTION; any other start resets the service and stays.
     * Discard success resets, and a storage mount hides the "error_dialog" fragment.
     */
    @Override
    public void onEvent(int event) {
        switch (event) {
            case SoundRecorderService.EVENT_SAVE_SUCCESS:
                Uri uri = mService.getSaveFileUri();
                String action = getIntent().getAction();
                if (TextUtils.equals(action, Intent.ACTION_GET_CONTENT)
                        || TextUtils.equals(action, MediaStore.Audio.Media.RECORD_SOUND_ACTION)) {
                    setResult(RESULT_OK, new Intent().setData(uri).setFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    TCTLogUtils.d(TAG, "Result uri: " + uri);
                    finish();
                } else {
                    mService.reset();
                    updateUi();
                }
                break;
            case SoundRecorderService.EVENT_DISCARD_SUCCESS:
                mService.reset();
                updateUi();
                break;
            case SoundRecorderService.EVENT_STORAGE_MOUNTED:
                SoundRecorderUtils.hideFragmentDialog(this, "error_dialog");
                break;
            default:
                break;
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu re-evaluate whether the file list item is
     * enabled for the new state.
     */
    @Override
    public void onStateChanged(int state) {
        mCurrentState = state;
        invalidateOptionsMenu();
        // when idle with a file still waiting to be saved, show its recorded time
        if (mCurrentState == SoundRecorderService.STATE_IDLE
                && mService.isCurrentFileWaitToSave()) {
            int currentTime = mService.getCurrentProgressInSecond();
            String timeString = SoundRecorderUtils.getRecordingTime(currentTime);
            mTimerTextView.setText(timeString);

        }
        updateUi();
    }

    /**
     * Uses REQUESTCODE_GOTO_FILELIST, so an OK result from the list finishes this activity in
     * onActivityResult.
     */
    @Override
    public void showRecordingFileList() {
        Intent intent = new Intent();
        intent.setClass(this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * Errors arriving after onSaveInstanceState are dropped rather than shown.
     */
    public void onError(int error) {
        if (!mOnSaveInstanceStateHasRun) {
            ErrorHandle.showErrorInfo(this, error);
        }
    }

    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.cancelButton:
                onClickCancelButton();
                break;
            case R.id.stopButton:
                onClickStopButton();
                break;
            case R.id.recordButton:
                onClickRecordButton();
                break;
            default:
                break;
        }
    }

    /**
     * The first-run preference defaults to true, so a missing value sends the user to
     * NavigationActivity and finishes without building this screen or registering the receiver.
     */
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        boolean firstRun = PrefUtils.getBoolean(getApplicationContext(),
                PrefUtils.SOUND_RECORDER_FIRST_RUN, true);

        if (firstRun) {
            Intent intent = new Intent(this, NavigationActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.drawer_activity_exit, R.anim.drawer_activity_enter);
            finish();
        } else {
            // Only when the manufacturer matches VODAFONE_PHONE_PRODUCT (ignoring case) and the
            // FROM extra is LOCKSCREEN is the window allowed to show over the lock screen.
            if (VODAFONE_PHONE_PRODUCT.equalsIgnoreCase(Build.MANUFACTURER)) {
                mFrom = getIntent().getStringExtra(FROM);
                if (LOCKSCREEN.equals(mFrom)) {
                    Window win = getWindow();
                    LayoutParams params = win.getAttributes();
                    params.flags |= LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                    win.setAttributes(params);
                }
            }
            // isInMultiWindowMode exists only from API 24 (N), so older devices are treated as
            // full-screen.
            if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N) {
                inMultiWindowMode = isInMultiWindowMode();
            } else {
                inMultiWindowMode = false;
            }

            // Volume keys on this screen adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (PlfUtils.getBoolean(this, "def_recorder_for_tablet") && !inMultiWindowMode) {
                setContentView(R.layout.main_tablet);
            } else {
                setContentView(R.layout.main);
            }
            initWidgets();
            // An intent type RecordParamsSetting rejects makes initFromIntent return false, so the
            // caller gets RESULT_CANCELED and the receiver is never registered.
            if (!initFromIntent()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                restoreRecordParamsSettings();
                mStorageUmountReceiver.register();
                isRegistered = true;
            }
        }
    }

    /**
     * A new layout replaces every view, so initWidgets must rebind the fields; the service state
     * is reapplied to the new views only if already bound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Recorder.getSDKVersionNumber() >= Build.VERSION_CODES.N) {
            inMultiWindowMode = isInMultiWindowMode();
        } else {
            inMultiWindowMode = false;
        }
        if (PlfUtils.getBoolean(this, "def_recorder_for_tablet") && !inMultiWindowMode) {
            setContentView(R.layout.main_tablet);
        } else {
            setContentView(R.layout.main);
        }
        initWidgets();
        if (mService != null) {
            initResourceRefs();
            updateUi();
        }
    }

    /**
     * Must follow every setContentView, since every view field refers to the layout last inflated.
     */
    private void initWidgets() {
        // Click listeners
        mRecordButton = findViewById(R.id.recordButton);
        mRecordButton.setOnClickListener(this);
        mBtnStop = findViewById(R.id.stopButton);
        mBtnStop.setOnClickListener(this);
        mBtnDiscard = findViewById(R.id.cancelButton);
        mBtnDiscard.setOnClickListener(this);
        mRecordingWave = (WaveView) findViewById(R.id.wave_view);
        mPlayShadowView = (WaveView) findViewById(R.id.PlayShadow_view);
        mStopShadowView = (WaveView) findViewById(R.id.StopShadow_view);
        mBlueDivider = findViewById(R.id.blue_divider);
        mRemainingTimeTextView = (TextView) findViewById(R.id.textview_remainingtimer);
        mIconStart = (ImageView) findViewById(R.id.icon_start);
        mIconPause = (ImageView) findViewById(R.id.icon_pause);

        // The timer format takes hour, minute and second as three ints, all zero here.
        mTimerFormat = getResources().getString(R.string.timer_format);
        mTimerColor = getResources().getColor(R.color.timerColor);
        mTimerTextView = (TextView) findViewById(R.id.timerView);
        mTimerTextView.setTextColor(mTimerColor);
        mTimerTextView.setText(String.format(mTimerFormat, INIT_HOUR_TIME, INIT_MINUTE_TIME,
                INIT_SECOND_TIME));
    }

    /**
     * Thin wrapper whose RemoteException onResume catches and logs.
     */
    private void setScreenOrientation(int nOrientation) throws RemoteException {
        setRequestedOrientation(nOrientation);
    }

    /**
     * checkPermission also runs in onResume; while a request is pending mShouldCheckPermission is
     * false, so the second call does nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPermission();
    }

    /**
     * allPermissionsAllowed runs on every resume whatever checkPermission found; if already bound
     * it re-registers the event listener that onStop cleared and refreshes the UI.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPermission();

        if (Constants.isSupportSDKUpload) {

        }

        invalidateOptionsMenu();
        mOnSaveInstanceStateHasRun = false;
        try {
            // The resource flag chooses free rotation or a portrait lock.
            if (getResources().getBoolean(R.bool.def_recorder_support_landscape)) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        allPermissionsAllowed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Constants.isSupportSDKUpload) {
        }
    }

    /**
     * Detaching the event listener and stopping both loops keeps the hidden activity from handling
     * events or touching views; onResume restores both through initWhenHaveService and updateUi.
     */
    @Override
    protected void onStop() {
        if (mService != null) {
            mService.setEventListener(null);
        }

        mHandler.removeCallbacks(mUpdateTimer);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        super.onStop();
    }

    /**
     * Clearing mRunFromLauncher first makes onClickStopButton save a running or paused recording
     * directly instead of opening the rename dialog, so nothing is left unsaved on leaving.
     */
    @Override
    public void onBackPressed() {
        mRunFromLauncher = false;
        onClickStopButton();
        if (!mOnSaveInstanceStateHasRun) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Tears down the service in order: notification removed, bind listener detached, listeners
     * handed back to the service if this activity still holds them, recorder closed and params
     * reset, then unbind and stop.
     */
    protected void onDestroy() {
        if (mService != null) {
            mService.removeNotification();
            mService.setOnSoundRecordBindListener(null);
            boolean isListener = mService.isListener(this);
            // when release service, reset all
            if (isListener) {
                mService.setAllListenerSelf();
            }
            mService.closeRecorderState();
            mService.resetLastParams();
            unbindService(mServiceConnection);
            stopService(new Intent(this, SoundRecorderService.class));
            mService = null;
        }
        mStorageUmountReceiver.unregister();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mOnSaveInstanceStateHasRun = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides a cancel dialog the framework restored and re-applies the record parameter settings.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreDialogFragment();
        restoreRecordParamsSettings();
    }

    /**
     * mMenu is kept so the storage receiver can hide or show the settings item outside menu
     * callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.option_menu, menu);
        mMenu = menu;
        return true;
    }

    /**
     * The force_hidden_menu extra hides both items; the settings item is otherwise visible only
     * when more than one storage is available.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean bForceHiddenMenu = getIntent().getBooleanExtra("force_hidden_menu", false);
        MenuItem menuitem = mMenu.findItem(R.id.file_list);

        // Disable the file list menu for GET_CONTENT or while recording/paused
        boolean shouldEnabledFilelistMenu = true;
        if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            shouldEnabledFilelistMenu = false;
        } else if (mService != null) {
            final int currentState = mService.getCurrentState();
            if (currentState == SoundRecorderService.STATE_RECORDING
                    || currentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
                shouldEnabledFilelistMenu = false;
            }
        }
        menuitem.setEnabled(shouldEnabledFilelistMenu);

        menuitem.setVisible(bForceHiddenMenu ? false : true);

        menuitem = menu.findItem(R.id.settings);
        menuitem.setVisible(bForceHiddenMenu ? false : SoundRecorderUtils
                .isMultipleStorage(SoundRecorder.this));

        return true;
    }

    /**
     * Both targets open with request codes that onActivityResult handles; unknown items return
     * false so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.file_list:
                intent.setClass(this, RecordingFileList.class);
                startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
                break;
            case R.id.settings:
                intent.setClass(this, StorageSettings.class);
                startActivityForResult(intent, REQUESTCODE_GOTO_STORAGE);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Registers this activity for errors, events, state changes and bind notices, then syncs
     * mCurrentState from the service before any UI is built from it.
     */
    private void initWhenHaveService() {
        mService.setErrorListener(this);
        TCTLogUtils.d(TAG, "Set event listener");
        mService.setEventListener(this);
        mService.setStateChangedListener(this);
        mService.setOnSoundRecordBindListener(this);
        mCurrentState = mService.getCurrentState();
        initResourceRefs();
        mDoWhat = getIntent().getStringExtra(DOWHAT);
        // A "record" request first finishes any active recording, saving a file waiting to be
        // saved or otherwise resetting, so the recording started below begins fresh.
        if (TextUtils.equals(RECORD, mDoWhat)) {

            if (mCurrentState == SoundRecorderService.STATE_RECORDING
                    || mCurrentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
                mService.stopRecord();
            }
            if (mService.isCurrentFileWaitToSave()) {
                mService.saveRecord(true, null);
            } else {
                mService.reset();
            }
        }
        // Playing and paused playing use stopPlay, after which the service is reset.
        if (mCurrentState == SoundRecorderService.STATE_PAUSE_PLAYING
                || mCurrentState == SoundRecorderService.STATE_PLAYING) {
            mService.stopPlay();
            mService.reset();
        }
        // The UI is brought up to date before the new recording starts, so the record click sees
        // the current layout.
        updateUi();

        if (TextUtils.equals(RECORD, mDoWhat)) {
            onClickRecordButton();
        }
        // Clearing the field and the extra stops a later resume from starting another recording.
        mDoWhat = null;
        getIntent().removeExtra(DOWHAT);

    }

    /**
     * A paused recording keeps the start icon so the record button reads as resume.
     */
    private void initResourceRefs() {

        // Update the screen of timer.
        if (mCurrentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
            mIconPause.setVisibility(View.INVISIBLE);
            mIconStart.setVisibility(View.VISIBLE);
        }
        if (mCurrentState != 2) {
            // Update the screen of timer.
            final String timeStringInit = String.format(mTimerFormat, INIT_HOUR_TIME,
                    INIT_MINUTE_TIME, INIT_SECOND_TIME);
            mTimerTextView.setText(timeStringInit);
        }
    }

    /**
     * mRunFromLauncher is true only for ACTION_MAIN or the listed action. An unsupported type
     * returns false before the size limit is read. A missing EXTRA_MAX_BYTES gives -1 and no
     * limit; a caller passing 1048576 sets mHasFileSizeLimitation, so remaining time is shown for
     * the whole recording. A null intent keeps all defaults and returns true.
     */
    private boolean initFromIntent() {
        boolean result = true;
        final Intent intent = getIntent();
        if (intent != null) {
            mRunFromLauncher = Intent.ACTION_MAIN.equals(intent.getAction())
                    || "com.android.soundrecorder.SoundRecorder".equals(intent.getAction());
            final String requestedType = intent.getType();
            if (requestedType == null) {
                result = true;
            } else if (!RecordParamsSetting.isAvailableRequestType(requestedType)) {
                return false;
            } else {
                mRequestedType = requestedType;
                result = true;
            }
            mMaxFileSize = intent.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES,
                    MAX_FILE_SIZE_NULL);
            TCTLogUtils.d(TAG, "Init from intent, max file size is " + mMaxFileSize);
            mHasFileSizeLimitation = mMaxFileSize == MAX_FILE_SIZE_NULL ? false : true;
        }
        return result;
    }

    /**
     * Hiding both dialog tags first keeps at most one dialog on screen; any exception from
     * building or showing is logged and ignored.
     */
    private void showCancelDialog() {
        try {
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
            SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
            AlertDialogFragment cancelDialogFragment = new AlertDialogFragmentBuilder()
                    .setIcon(android.R.attr.alertDialogIcon).setMessage(R.string.cancel_record)
                    .setCancelTitle(R.string.cancel).setDoneTitle(R.string.dialog_discard)
                    .create();
            cancelDialogFragment.setOnDoneListener(mCancelDoneListener);
            cancelDialogFragment.setDismissListener(mCancelDismissListener);
            SoundRecorderUtils.showFragmentDialog(this, cancelDialogFragment, DIALOG_TAG_CANCEL);
        } catch (Exception e) {
            TCTLogUtils.d(TAG, "showCancelDialog Exception e: " + e.getMessage());

        }
    }

    // Do an update of the UI elements
    private void resetUi() {
        mBtnStop.setEnabled(false);
        mBtnStop.setFocusable(false);
        mBtnDiscard.setVisibility(View.GONE);
        mBtnDiscard.setEnabled(false);
        mBtnDiscard.setFocusable(false);
        mBtnStop.setVisibility(View.GONE);
        mRemainingTimeTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Derives mFileName from the service path. Example: "/rec/abc.3gpp.tmp" gives "abc.3gpp.tmp",
     * then ".tmp" is stripped to "abc.3gpp", then the last extension to "abc"; an empty or null
     * path leaves "".
     */
    private void updateUi() {
        String filePath = mService.getCurrentFilePath();
        mFileName = "";
        if (!TextUtils.isEmpty(filePath)) {
            mFileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1,
                    filePath.length());
            mFileName = mFileName.endsWith(".tmp") ? mFileName
                    .substring(0, mFileName.lastIndexOf(".tmp"))
                    : mFileName;
            if (mFileName.contains(".")) {
                mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
            } else {
                mFileName = mFileName.substring(0, mFileName.length());
            }
        }
        // Idle and stopped playing share the idle UI. Any other state but recording or paused
        // recording leaves the views as they are.
        switch (mService.getCurrentState()) {
            case SoundRecorderService.STATE_IDLE:
            case SoundRecorderService.STATE_STOP_PLAYING:
                updateUiOnIdleState();
                break;
            case SoundRecorderService.STATE_RECORDING:
                updateUiOnRecordingState();
                break;
            case SoundRecorderService.STATE_PAUSE_RECORDING:
                updateUiOnPauseRecordingState();
                break;
            default:
                break;
        }
    }

    /**
     * Stops both loops, hides both dialogs and the recording controls, and puts the timer back to
     * zeros in its normal colour.
     */
    private void updateUiOnIdleState() {
        clearRecordAnimation();
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        mIconStart.setVisibility(View.VISIBLE);
        mIconPause.setVisibility(View.GONE);
        mHandler.removeCallbacks(mUpdateTimer);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mRecordButton.setBackgroundResource(R.drawable.bg_startandpause);
        mBtnStop.setEnabled(false);
        mBtnStop.setFocusable(false);
        mBtnStop.setVisibility(View.GONE);
        mBtnDiscard.setVisibility(View.GONE);
        mBtnDiscard.setEnabled(false);
        mBtnDiscard.setFocusable(false);

        mRemainingTimeTextView.setVisibility(View.INVISIBLE);
        mBlueDivider.setVisibility(View.GONE);
        // Update the screen of timer.
        final String timeStringInit = String.format(mTimerFormat, INIT_HOUR_TIME, INIT_MINUTE_TIME,
                INIT_SECOND_TIME);
        mTimerTextView.setText(timeStringInit);
        mTimerTextView.setTextColor(mTimerColor);
    }

    /**
     * Removing mUpdateTimer before posting keeps a single polling loop running when this state is
     * entered more than once.
     */
    private void updateUiOnRecordingState() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);
        mIconStart.setVisibility(View.GONE);
        mIconPause.setVisibility(View.VISIBLE);
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mBtnDiscard.setVisibility(View.VISIBLE);
        mBtnDiscard.setEnabled(true);
        mBtnDiscard.setFocusable(true);
        mRecordButton.setBackgroundResource(R.drawable.bg_ongoing);
        mBtnStop.setVisibility(View.VISIBLE);
        mBtnStop.setEnabled(true);
        mBtnStop.setFocusable(true);
        mBlueDivider.setVisibility(View.VISIBLE);
        mRemainingTimeTextView.setText(EMPTY);
        mRemainingTimeTextView.setVisibility(View.VISIBLE);
        mTimerTextView.setTextColor(getResources().getColor(R.color.timer_Color));

        // record wave
        mRecordingWave.setVisibility(View.VISIBLE);
        mStopShadowView.setVisibility(View.INVISIBLE);
        mPlayShadowView.setVisibility(View.VISIBLE);

        mHandler.removeCallbacks(mUpdateTimer);
        mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);

        mPlayShadowView.playShadow();
    }

    /**
     * Shows the frozen recorded time and starts the blink loop, whose three-minute auto-save
     * window begins now.
     */
    private void updateUiOnPauseRecordingState() {
        clearRecordAnimation();
        mIconPause.setVisibility(View.GONE);
        mIconStart.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mUpdateTimer);
        mBtnDiscard.setVisibility(View.VISIBLE);
        mBtnDiscard.setEnabled(true);
        mBtnDiscard.setFocusable(true);
        mRecordButton.setBackgroundResource(R.drawable.bg_startandpause);
        mBtnStop.setVisibility(View.VISIBLE);
        mBtnStop.setEnabled(true);
        mBtnStop.setFocusable(true);
        mRemainingTimeTextView.setVisibility(View.INVISIBLE);

        final int currentTime = mService.getCurrentProgressInSecond();
        final String timeString = SoundRecorderUtils.getRecordingTime(currentTime);
        mTimerTextView.setText(timeString);
        mAutoSaveTimer = SystemClock.elapsedRealtime();
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        mTwinkleHandler.post(mTwinkleTimer);

        mBlueDivider.setVisibility(View.VISIBLE);

        // stop wave
        mStopShadowView.stopShadow();
    }

    /**
     * Hides the live wave and playing shadow and shows the stopped shadow in their place.
     */
    private void clearRecordAnimation() {
        mRecordingWave.setVisibility(View.INVISIBLE);
        mPlayShadowView.setVisibility(View.INVISIBLE);
        mStopShadowView.setVisibility(View.VISIBLE);
    }

    /**
     * Any denied permission opens GrantPermissionActivity and leaves mShouldCheckPermission false
     * until onActivityResult; only when all are granted is checking re-enabled and the service
     * started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            List<String> noPermissionsList = new ArrayList<String>();

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    noPermissionsList.add(permissions[i]);
                }
            }
            int size = noPermissionsList.size();
            if (size > 0) {
                Intent intent = new Intent();
                intent.setClass(this, GrantPermissionActivity.class);
                intent.putExtra(GrantPermissionActivity.KEY_PERMISSION_TEXT,
                        getString(R.string.grant_permission_text_soundrecorder_activity));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
            } else {
                // All permissions are granted
                TCTLogUtils.d(TAG, "onRequestPermissionsResult, all allowed");
                mShouldCheckPermission = true;
                allPermissionsAllowed();
            }
        }
    }

    /**
     * Returning from the permission screen re-enables checks and finishes on OK; an OK from the
     * file list finishes this activity too. For any other request an OK result must carry data,
     * whose DOWHAT extra is kept for the next initWhenHaveService.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_REQUEST_PERMISSIONS) {
            mShouldCheckPermission = true;
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUESTCODE_GOTO_FILELIST) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                mDoWhat = bundle.getString(DOWHAT);
            }
        }
    }

    private boolean mShouldCheckPermission = true;

    /**
     * READ_PHONE_STATE is requested only when the incoming-call platform flag is set. The flag is
     * cleared before requesting, so repeated onStart and onResume calls and the service connection
     * wait for the result.
     */
    private void checkPermission() {
        if (mShouldCheckPermission) {
            List<String> noPermissionsList = new ArrayList<String>();

            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                noPermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                noPermissionsList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (PlfUtils.getBoolean(this, "def_recorder_saved_incoming_call")) {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    noPermissionsList.add(Manifest.permission.READ_PHONE_STATE);
                }
            }

            int size = noPermissionsList.size();
            if (size > 0) {
                String[] permissions = new String[size];
                for (int i = 0; i < size; i++) {
                    permissions[i] = noPermissionsList.get(i);
                }
                TCTLogUtils.d(TAG, "requestPermissions");
                mShouldCheckPermission = false;
                ActivityCompat.requestPermissions(this, permissions,
                        REQUESTCODE_REQUEST_PERMISSIONS);
            } else {
                // All permissions are granted
                allPermissionsAllowed();
            }
        }
    }

    /**
     * On API 26 (O) and later the service is started with startForegroundService. Starting before
     * binding keeps it alive past unbind until onDestroy stops it. A failed bind finishes the
     * activity.
     */
    private void allPermissionsAllowed() {
        if (mService == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, SoundRecorderService.class));
            }else{
                startService(new Intent(this, SoundRecorderService.class));
            }
            if (!bindService(new Intent(this, SoundRecorderService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                finish();
            } else {
                resetUi();
            }
        } else {
            initWhenHaveService();
        }
    }

    /**
     * RECORD_AUDIO is checked again here because this is also reached from the hardware key and
     * from a "record" request.
     */
    void onClickRecordButton() {
        TCTLogUtils.d(TAG, "onClickRecordButton:" + mDoWhat + ", " + mRunFromLauncher + ", "
                + mCurrentState + ", " + (mService == null));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setClass(this, GrantPermissionActivity.class);
            intent.putExtra(GrantPermissionActivity.KEY_PERMISSION_TEXT,
                    getString(R.string.grant_permission_text_soundrecorder_activity));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUESTCODE_REQUEST_PERMISSIONS);
            return;
        }

        // Ignores the auto-start click when a "record" request from a non-launcher start finds
        // recording already running, so it is not paused.
        if (RECORD.equals(mDoWhat)
                && (!mRunFromLauncher && mCurrentState == SoundRecorderService.STATE_RECORDING)) {
            return;
        }
        // Acts as a toggle: a running recording is paused, and any other state starts or resumes
        // recording with the current params and size limit.
        if (mService != null) {
            if (mCurrentState == SoundRecorderService.STATE_RECORDING) {
                mService.pauseRecord();
            } else {
                mRecordingWave.setVisibility(View.VISIBLE);
                mPlayShadowView.setVisibility(View.VISIBLE);
                mStopShadowView.setVisibility(View.INVISIBLE);
                mService.record(
                        RecordParamsSetting.getRecordParams(mRequestedType, mSelectedFormat),
                        (int) mMaxFileSize);
            }
        }

    }

    /**
     * Acts only while recording or paused. Under 2000 ms of audio is discarded with a toast, e.g.
     * 1500 ms. A paused recording is resumed with goonRecord before stopRecord in both the discard
     * and direct-save branches.
     */
    void onClickStopButton() {
        if (mService != null) {
            final int currentState = mService.getCurrentState();
            if (currentState == SoundRecorderService.STATE_RECORDING
                    || currentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
                mCurrentFilePath = mService.getCurrentFilePath();
                if (mService.getCurrentProgressInMillSecond() < 2000L) {
                    if (currentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
                        mService.goonRecord();
                    }
                    mService.stopRecord();
                    mService.discardRecord();
                    SoundRecorderUtils.showTextToast(this,
                            getString(R.string.save_failed_due_to_short_time));
                } else if (mRunFromLauncher) {
                    // A running recording is paused (onClickRecordButton pauses it) so that it
                    // stays paused while the rename dialog is open.
                    if (currentState != SoundRecorderService.STATE_PAUSE_RECORDING) {
                        onClickRecordButton();
                    }
                    showRenameDialog(mCurrentFilePath);
                } else {
                    if (currentState == SoundRecorderService.STATE_PAUSE_RECORDING) {
                        mService.goonRecord();
                    }
                    mService.stopRecord();
                    mService.saveRecord(true, null);
                }
            }
        }
    }

    /**
     * Strips the directory, a trailing ".tmp" and the last extension, e.g. "/rec/abc.3gpp.tmp" to
     * "abc". The name must still contain a dot after ".tmp" is removed, since lastIndexOf
     * returning -1 makes substring throw.
     */
    private void showRenameDialog(String filPath) {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_RENAME);

        mFileName = filPath.substring(filPath.lastIndexOf(File.separator) + 1, filPath.length());
        mFileName = mFileName.endsWith(".tmp") ? mFileName
                .substring(0, mFileName.lastIndexOf(".tmp"))
                : mFileName;

        mFileName = mFileName.substring(0, mFileName.lastIndexOf("."));
        final EditDialogFragmentBuilder editDialogFragmentBuilder = new EditDialogFragmentBuilder();
        editDialogFragmentBuilder.setDefault(mFileName, mFileName.length())
                .setDoneTitle(R.string.save_record).setCancelTitle(R.string.cancel)
                .setTitle(R.string.name);

        final EditTextDialogFragment renameDialogFragment = editDialogFragmentBuilder.create();
        renameDialogFragment.setOnEditTextDoneListener(new RenameDoneListener(filPath));
        SoundRecorderUtils.showFragmentDialog(this, renameDialogFragment, DIALOG_TAG_RENAME);
    }

    /**
     * Resets the service before opening the list; an OK result from the list finishes this
     * activity.
     */
    void onClickFileListButton() {
        if (mService != null) {
            mService.reset();
        }
        Intent intent = new Intent();
        intent.setClass(this, RecordingFileList.class);
        startActivityForResult(intent, REQUESTCODE_GOTO_FILELIST);
    }

    /**
     * Stops the blink loop so auto-save cannot fire while the cancel dialog is open.
     */
    void onClickCancelButton() {
        mTwinkleHandler.removeCallbacks(mTwinkleTimer);
        if (!mOnSaveInstanceStateHasRun) {
            showCancelDialog();
        }

    }

    /**
     * Builds the new path from the original directory, the typed name and the original extension.
     * Example: "/rec/abc.3gpp.tmp" with "meet" gives "/rec/" + "meet", and dropping the last
     * suffix leaves "/rec/abc.3gpp", whose last dot segment ".3gpp" gives "/rec/meet.3gpp".
     */
    protected class RenameDoneListener implements EditTextDialogFragment.EditTextDoneListener {
        private String mmOriginalFilePath;

        public RenameDoneListener(String originalFilePath) {
            mmOriginalFilePath = originalFilePath;
        }

        public void onClick(String result) {
            TCTLogUtils.d(TAG, "SoundRecorder.Rename:" + mmOriginalFilePath);

            String newFileName = mmOriginalFilePath.substring(0,
                    mmOriginalFilePath.lastIndexOf("/") + 1)
                    + result
                    + mmOriginalFilePath.substring(0, mmOriginalFilePath.lastIndexOf("."))
                    .substring(
                            mmOriginalFilePath.substring(0, mmOriginalFilePath.lastIndexOf("."))
                                    .lastIndexOf("."));

            SoundRecorder.this.newFileName = SoundRecorderUtils.getFileNameFromPath(newFileName);

            File file = new File(newFileName);
            // An existing target shows error code -4 and keeps the recording, so the user can
            // choose another name.
            if (file.exists()) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), -4);
            } else {
                mService.stopRecord();
                new RenameTask(newFileName, mmOriginalFilePath.substring(0,
                        mmOriginalFilePath.lastIndexOf(".")))
                        .execute();
            }
        }
    }

    /**
     * Validates the new name off the main thread, then saves on the main thread in onPostExecute.
     */
    private class RenameTask extends AsyncTask<Void, Object, Integer> {
        private String mNewPath;

        public RenameTask(String newPath, String oldPath) {
            mNewPath = newPath;
        }

        protected Integer doInBackground(Void... params) {
            File renameFile = new File(mNewPath);
            // A negative result from checkFileName is passed to onPostExecute as the error code to
            // show.
            int result = SoundRecorderUtils.checkFileName(renameFile.getName());
            if (result < 0) {
                return result;
            } else {
                // Trailing dots are trimmed one by one, e.g. "/rec/a.." becomes "/rec/a".
                if (mNewPath.endsWith(".")) {
                    while (mNewPath.endsWith(".")) {
                        mNewPath = mNewPath.substring(0, mNewPath.length() - 1);
                    }
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            int errorCode = 0;
            if (result > 0) {
                // A failed save becomes error -1; success opens the file list, which also resets
                // the service.
                if (!mService.saveRecord(true, new File(mNewPath))) {
                    errorCode = -1;
                }
            } else {
                errorCode = result;
            }
            if (errorCode < 0) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), errorCode);
            } else {
                onClickFileListButton();
            }
        }
    }

    /**
     * Feeds the recorder's maximum amplitude since the last poll to the wave view.
     */
    private void updateAmplitude(int amplitude) {
        mRecordingWave.setAmplitude(amplitude);
    }

    /**
     * Each 50 ms tick sets the timer text, feeds the amplitude and reposts itself. While recording
     * it shows a low-storage toast on every tick that storage is low, and shows remaining time
     * when a size limit exists or under 540 s remain, e.g. shown at 500 s, hidden at 600 s.
     */
    private void updateTimerView() {
        if (null != mService) {
            final int currentTime = mService.getCurrentProgressInSecond();
            String timeString = SoundRecorderUtils.getRecordingTime(currentTime);
            mTimerTextView.setText(timeString);
            // recording animation
            updateAmplitude(mService.getRecorder().getMaxAmplitude());

            mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_VIRE_POST_DELAYED);

            if (mService.getCurrentState() == SoundRecorderService.STATE_RECORDING) {
                final int remainingTime = (int) mService.getRemainingTime();
                if (mService.isStorageLower()) {
                    SoundRecorderUtils.showTextToast(this, getString(R.string.storage_low));
                }
                TCTLogUtils.d(TAG, "updateTimerView:" + mHasFileSizeLimitation + ", " + remainingTime);
                if (mHasFileSizeLimitation || remainingTime < TIME_NINE_MIN) {
                    updateRemainingTimerView(remainingTime);
                }
            }
        }
    }

    /**
     * Hides a restored cancel dialog; the rename dialog is left as is.
     */
    private void restoreDialogFragment() {
        SoundRecorderUtils.hideFragmentDialog(this, DIALOG_TAG_CANCEL);
    }

    /**
     * Reads the mono-channel platform flag into RecordParamsSetting and selects format 0.
     */
    private void restoreRecordParamsSettings() {
        RecordParamsSetting.setMonoAudioChannel(PlfUtils.getBoolean(this,
                "def_recorder_audio_format_m4a_audiochannel_mono"));
        mSelectedFormat = 0;
    }

    /**
     * Examples: 45 gives sec_available with 45; 60 gives m_available with 1; 120 gives
     * min_available with 2; 90 gives t_available with 1 and 30; 150 gives time_available with 2
     * and 30. A negative value leaves the text empty but still makes the view visible.
     */
    private void updateRemainingTimerView(int remainingTimer) {
        String remainingTimeString = EMPTY;
        if (remainingTimer < 0) {
            mRemainingTimeTextView.setText(remainingTimeString);
        } else if (remainingTimer < TIME_BASE) {
            remainingTimeString = String.format(getString(R.string.sec_available), remainingTimer);
        } else if (remainingTimer == TIME_BASE) {
            remainingTimeString = String.format(getString(R.string.m_available), remainingTimer
                    / TIME_BASE);
        } else {
            if (remainingTimer % TIME_BASE == 0) {
                remainingTimeString = String.format(getString(R.string.min_available),
                        remainingTimer / TIME_BASE);
            } else if (remainingTimer < TIME_BASE * 2) {
                remainingTimeString = String.format(getString(R.string.t_available),
                        remainingTimer / TIME_BASE, remainingTimer % TIME_BASE);
            } else {
                remainingTimeString = String.format(getString(R.string.time_available),
                        remainingTimer / TIME_BASE, remainingTimer % TIME_BASE);
            }
        }
        mRemainingTimeTextView.setText(remainingTimeString);
        mRemainingTimeTextView.setVisibility(View.VISIBLE);
    }

    /**
     * BOOMKEY_KEYCODE toggles recording like the record button and is consumed; all other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch (keyCode) {
            case BOOMKEY_KEYCODE:
                onClickRecordButton();
                bRet = true;
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }
        return bRet;
    }

    /**
     * Any exception from the default touch handling is swallowed and the event reported as not
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            result = super.onTouchEvent(event);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Registered once in onCreate; the "file" data scheme is needed for the filter to match media
     * broadcasts, which carry file URIs.
     */
    private class StorageUmountReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter receiverIntentFilter = new IntentFilter();
            receiverIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            receiverIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            receiverIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            receiverIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            receiverIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            receiverIntentFilter.addDataScheme("file");
            registerReceiver(this, receiverIntentFilter);
        }

        public void unregister() {
            if (isRegistered) {
                unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Eject or unmount hides the settings item and, if the service is using that storage,
            // stops recording, resets and ends the timer loop; a mount shows settings again, and
            // the other registered actions change nothing here.
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (mMenu != null) {
                    mMenu.findItem(R.id.settings).setVisible(false);
                }

                if (null != mService && mService.isCurrentAccessStorage(intent.getData())) {
                    mService.stopRecord();
                    mService.reset();
                    mHandler.removeCallbacks(mUpdateTimer);
                    SoundRecorderUtils.showTextToast(context, getString(R.string.sd_unmounted));
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if (mMenu != null) {
                    mMenu.findItem(R.id.settings).setVisible(true);
                }
            }
        }
    }
}
