/*
 * Runs a long-lived Android service that owns one Recorder and one Player and keeps a single state
 * machine in mCurrentState, which both engines drive through their onStateChanged and onError
 * callbacks. Commands arrive as start intents from widgets and other callers, through the local
 * binder or the ISoundRecorderService stub, and as system broadcasts such as storage eject,
 * headset unplug, screen off, shutdown and phone state. A recording is written to a file ending in
 * .tmp; saving strips that suffix, inserts the file into MediaStore and a named playlist, and
 * deleting or moving the watched file resets the service. Every state change passes through
 * setState, which updates the remote control client, the notification, the widgets and the
 * listeners, and stops the service once it is idle and unbound.
 */
package com.ralsalia.soundrecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsalia.soundrecorder.aidl.ISoundRecorderService;
import com.ralsalia.soundrecorder.utils.MediaButtonReceiver;
import com.ralsalia.soundrecorder.utils.PlfUtils;
import com.ralsalia.soundrecorder.utils.PrefUtils;
import com.ralsalia.soundrecorder.utils.ReflectUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;
import com.ralsalia.soundrecorder.utils.TelBroadcastReceiver;
import com.ralsalia.soundrecorder.widget.SoundRecorderWidget;

import java.io.File;

/**
 * Implements both engine listener interfaces, so the Recorder and Player built in onCreate report
 * their state changes and errors straight back into this service.
 */
public class SoundRecorderService extends Service implements Player.PlayerListener,
        Recorder.RecorderListener {
    private static final String TAG = "SoundRecorderService";

    /**
     * Event codes handed to OnEventListener.onEvent after a successful save, after a discard, and
     * when a storage-mounted broadcast arrives.
     */
    public static final int EVENT_SAVE_SUCCESS = 1;
    public static final int EVENT_DISCARD_SUCCESS = 2;
    public static final int EVENT_STORAGE_MOUNTED = 3;
    /**
     * Start-intent action and extra key read by onStartCommand; the CMD extra may be empty,
     * CMDWIDGET, CMDPLAY or CMDPAUSE, and each is mapped onto the current state.
     */
    public static final String CMDACTION = "serviceaction";
    public static final String CMD = "cmd";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String CMDWIDGET = "widgetstart";
    public static final String RECORDINGFILELIST = "recordingfilelist";
    /**
     * Broadcast action that, together with a command extra of pause, makes receiveBroadcast stop
     * recording or playback and save any pending .tmp file.
     */
    public static final String SOUND_POWER_DOWN_MSG = "com.android.music.musicservicecommand";

    /**
     * Delay before a recording left paused with the screen off is stopped and saved: 3 * 60 * 1000
     * = 180000 ms.
     */
    private int STOP_DELAY_TIME = 3 * 60 * 1000;
    /**
     * Main-thread handler that runs the remaining-time loop; the runnable is removed whenever
     * recording pauses, stops or fails.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set when an audio focus loss paused recording or playback, so that regaining focus resumes
     * it; explicit pause, resume, stop and save all clear it.
     */
    private boolean mPausedByTransientLossOfFocus;
    private NotificationManager mNotificationManager;
    /**
     * Values kept in mCurrentState; Recorder and Player report the same numbers through their
     * callbacks, and OnStateChangedListener receives them unchanged.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_PAUSE_RECORDING = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSE_PLAYING = 5;
    public static final int STATE_STOP_PLAYING = 6;

    /**
     * Sentinel returned by getPlaylistId when no playlist with the configured name exists.
     */
    private static final int PLAYLIST_ID_NULL = -1;

    /**
     * Divisor that turns System.currentTimeMillis into seconds for the MediaStore DATE_ADDED
     * column.
     */
    private static final long FACTOR_FOR_SECOND_AND_MINUTE = 1000;
    /**
     * Free-space limit used by isStorageLower: 2 * 1024 * 1024 = 2097152 bytes.
     */
    public static final long LOW_STORAGE_THRESHOLD = 2 * 1024 * 1024;

    /**
     * Activity action that opens the recording list, used by the RECORDINGFILELIST start action
     * and as the target of the notification during playback.
     */
    private static final String RECORDINGGILELIST_ACTION = "com.android.soundrecorder.RecordingFileList";
    /**
     * Widget actions: toggle starts or saves a recording, cancel stops it and deletes the file.
     */
    public static final String ACTION_TOGGLE = "com.ralsalia.soundrecorder.service.ACTION_TOGGLE";
    public static final String ACTION_WIDGET_CANCLE = "SoundRecorderService.ACTION_WIDGET_CANCLE";

    /**
     * Id of the progress notification posted by refreshNotification and cancelled by
     * stopNotification; the foreground notification in onStartCommand uses the start id instead.
     */
    private static final int START_NOTIFICATION_ID = 1;
    /**
     * On Android O and later two low-importance channels are used: one for the foreground-service
     * notification and one for the refreshed progress notification.
     */
    private static final String NOTIFICATION_CHANNEL_SERVICE_ID = "notification_channel_service_id";
    private static final String NOTIFICATION_CHANNEL_SERVICE_NAME = "notification_channel_service_name";
    private static final String NOTIFICATION_CHANNEL_REFRESH_ID = "notification_channel_refresh_id";
    private static final String NOTIFICATION_CHANNEL_REFRESH_NAME = "notification_channel_refresh_name";

    /**
     * Local binder for in-process clients; onBind returns the AIDL stub instead when the bind
     * intent carries the ISoundRecorderService action.
     */
    private SoundRecorderBinder mBinder = new SoundRecorderBinder();
    /**
     * True while a client is bound; setState stops the service on reaching idle only when this is
     * false.
     */
    private boolean mServiceInUse;

    /**
     * Watches the current file for attribute changes, deletion and moves; every setCurrentFilePath
     * call replaces it.
     */
    private RecordingFileObserver mFileObserver;
    /**
     * Main-looper handler created on the first non-null path; a message on it ends playback state
     * and resets the service.
     */
    private Handler mFileObserverHandler;
    private RemoteControlClient mRemoteControlClient;
    private ComponentName mMediaButtonReceiverComponentName;
    private AudioManager mAudioManager;
    /**
     * Duration in ms of the current file, taken from the Player when playback starts and from the
     * Recorder's sample length when recording stops; -1 until first set and 0 after save, discard
     * or reset.
     */
    private long mCurrentFileDuration = -1;
    /**
     * Path of the file being recorded, ending in .tmp until saved, or of the file being played;
     * volatile because binder threads of the AIDL stub read state alongside the main thread.
     */
    private volatile String mCurrentFilePath;
    private volatile int mCurrentState = STATE_IDLE;

    private OnErrorListener mOnErrorListener;
    private OnEventListener mOnEventListener;
    private OnStateChangedListener mOnStateChangedListener;
    private OnSoundRecordBindListener mOnSoundRecordBindListener;
    private OnRecordingFileListBindListener mOnRecordingFileListBindListener;
    private Recorder mRecorder;
    private Player mPlayer;
    /**
     * Recorded length in ms captured when recording stops; reported as the file duration while the
     * path still ends in .tmp and written to MediaStore on save.
     */
    private long mTotalRecordingDuration;
    private StorageManager mStorageManager;
    private String mFileName = "";
    private Uri mUri;
    /**
     * Created afresh for every new recording with the params' remaining-time bit rate, polled by
     * mRemainingTimeCalculateRunnable and told about pauses by pauseRecord.
     */
    private RemainingTimeCalculator mRemainingTimeCalculator;
    /**
     * Last value returned by RemainingTimeCalculator.timeRemaining; zero or less makes the
     * runnable stop and save the recording.
     */
    private long mRemainingTime;
    /**
     * Forces refreshNotification to rebuild even when the timer text has not changed; each rebuild
     * sets it false only while recording is paused, so a paused notification is posted once and
     * then skipped until the text changes or the state moves on.
     */
    private boolean isRecording = true;
    /**
     * Timer text of the last posted notification; stopNotification clears it so the next refresh
     * always posts.
     */
    private String mLastTimeString;

    /**
     * Handler on a dedicated background thread that builds and posts the progress notification;
     * its looper is quit in onDestroy.
     */
    private Handler mNotificationHandler;

    /**
     * Params and size limit of the last record call, reused by defaultStart for widget, command
     * and AIDL starts; record applies the limit only when it is above zero, so -1 means none.
     */
    private RecordParamsSetting.RecordParams mLastRecordParams;
    private long mLastFileSizeLimit = -1L;
    /**
     * Params of the recording in progress; addToMediaDB reads its MIME type, so any save depends
     * on record having run first.
     */
    private RecordParamsSetting.RecordParams mCurrentRecordParams;

    private SoundRecorderWidget mSoundRecorderWidget = SoundRecorderWidget.getInstance();
    /**
     * Repaints the widget controls every 50 ms by re-posting itself before each update, until
     * removeCallbacksAndMessages stops the loop.
     */
    private Handler mUpdateViewHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            sendEmptyMessageDelayed(0, 50);
            initWidgetView();
        };
    };
    /**
     * Updates the widget's VU meter.
     */
    private Handler mUpdateWaveHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Re-posts before updating so the 500 ms loop keeps running until
            // updateWidgetForStoped or updateWidgetForRecording clears it.
            sendEmptyMessageDelayed(0, 500);
            updateWave();
        };
    };


    /**
     * A Player error resets both engines, deletes any unsaved .tmp file and returns to idle before
     * the error listener hears the code.
     */
    @Override
    public void onError(Player player, int error) {
        reset();
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(error);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TCTLogUtils.d(TAG,
                "onStartCommand: "
                        + (intent == null ? "intent is null" : "action is "
                                + intent.getAction()));
        // On Android O and later every start calls startForeground with a low-importance
        // notification whose id is the start id, before any action is handled.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Bundle extras = new Bundle();
            extras.putBoolean("com.bbm.hideable", true);
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_SERVICE_ID, NOTIFICATION_CHANNEL_SERVICE_NAME, NotificationManager.IMPORTANCE_LOW);
            nManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_SERVICE_ID)
                    .setChannelId(NOTIFICATION_CHANNEL_SERVICE_ID)
                    .setContentTitle("SoundRecorder")
                    .setContentText("SoundRecorder service is running")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setOnlyAlertOnce(true)
                    .addExtras(extras)
                    .setAutoCancel(false);
            startForeground(startId, builder.build());
        }
        // A null intent gets only the foreground notification; all actions below need the intent's
        // action string.
        if (intent != null){
            String action = intent.getAction();
            // From idle, paused recording or either playback state, defaultStart begins or resumes
            // a recording, and record stops playback first; from recording it stops and saves with
            // a toast. STATE_STOP_PLAYING matches neither branch and does nothing.
            if (ACTION_TOGGLE.equals(action)) {
                if (mCurrentState == STATE_IDLE || mCurrentState == STATE_PAUSE_RECORDING
                        || mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING) {
                    defaultStart();
                } else if (mCurrentState == STATE_RECORDING) {
                    this.stopRecord();
                    this.saveRecord(true, null);
                }
            } else if (ACTION_WIDGET_CANCLE.equals(action)) {
                this.stopRecord();
                this.discardRecord();
            } else if (RECORDINGFILELIST.equals(action)) {
                // The list is shown through the bound screen when a record listener exists and no
                // list listener does; otherwise an activity is started with NEW_TASK because a
                // service has no task of its own. Either way nothing happens while recording or
                // paused.
                if (mOnSoundRecordBindListener != null
                        && mOnRecordingFileListBindListener == null) {
                    if (mCurrentState != STATE_RECORDING
                            && mCurrentState != STATE_PAUSE_RECORDING) {
                        mOnSoundRecordBindListener.showRecordingFileList();
                    }
                } else {
                    Intent recordingListIntent = new Intent();
                    recordingListIntent.setAction(RECORDINGGILELIST_ACTION);
                    recordingListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (mCurrentState != STATE_RECORDING
                            && mCurrentState != STATE_PAUSE_RECORDING) {
                        startActivity(recordingListIntent);
                    }
                }
            } else if (CMDACTION.equals(action)) {
                // Permissions are checked in order and the first missing one shows its toast and
                // ends the command; phone-state permission is required only when the incoming-call
                // setting is on.
                if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied_write_external_storage, Toast.LENGTH_SHORT).show();
                } else if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied_record_audio, Toast.LENGTH_SHORT).show();
                } else if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED
                        && PlfUtils.getBoolean(this,
                        "def_recorder_saved_incoming_call")) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied_read_phone_state, Toast.LENGTH_SHORT).show();
                } else {
                    String cmd = intent.getStringExtra(CMD);
                    TCTLogUtils.d(TAG, "onStartCommand: serviceaction, "
                            + mCurrentState + ", " + cmd);
                    // With no cmd extra this acts as one button: recording pauses, paused
                    // recording resumes, idle or stopped playback starts a new recording, and any
                    // playback state is toggled by playCurrentFile before the path field is
                    // cleared.
                    if (TextUtils.isEmpty(cmd)) {
                        if (mCurrentState == STATE_RECORDING) {
                            pauseRecord();
                        } else if (mCurrentState == STATE_PAUSE_RECORDING) {
                            // Focus is requested before the Recorder resumes so the resumed
                            // recording holds focus like one started through record.
                            requestAudioFocus();
                            mRecorder.goonRecording();
                        } else if (mCurrentState == STATE_IDLE
                                || mCurrentState == STATE_STOP_PLAYING) {
                            defaultStart();
                        } else {
                            playCurrentFile();
                            mCurrentFilePath = null;
                        }
                    } else if (CMDWIDGET.equals(cmd)) {
                        if (mCurrentState == STATE_RECORDING) {
                            pauseRecord();
                        } else if (mCurrentState == STATE_PAUSE_RECORDING) {
                            requestAudioFocus();
                            mRecorder.goonRecording();
                        } else {
                            defaultStart();
                        }
                    } else if (CMDPLAY.equals(cmd)) {
                        // Play command only starts from idle or resumes a paused recording; every
                        // other state ignores it.
                        if (mCurrentState == STATE_IDLE) {
                            defaultStart();
                        } else if (mCurrentState == STATE_PAUSE_RECORDING) {
                            requestAudioFocus();
                            mRecorder.goonRecording();
                        }
                    } else if (CMDPAUSE.equals(cmd)) {
                        if (mCurrentState == STATE_RECORDING) {
                            pauseRecord();
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Restarts both widget loops; removing pending messages first keeps a repeated call from
     * running two loops side by side.
     */
    private void updateWidgetForRecording() {
        mUpdateViewHandler.removeCallbacksAndMessages(null);
        mUpdateViewHandler.sendEmptyMessage(0);
        mUpdateWaveHandler.removeCallbacksAndMessages(null);
        mUpdateWaveHandler.sendEmptyMessage(0);
    }

    /**
     * Stops both loops and paints the widgets once so they show the stopped state.
     */
    private void updateWidgetForStoped() {
        mUpdateViewHandler.removeCallbacksAndMessages(null);
        initWidgetView();
        mUpdateWaveHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Updates the VU meter of the widgets.
     */
    private void updateWave() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appIDs = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                SoundRecorderWidget.class));
        // When no widget of this provider is placed the id array is empty and no update is sent.
        if (appIDs != null && appIDs.length != 0) {
            mSoundRecorderWidget.WaveUpdate(this, appIDs);
        }
    }

    /**
     * Updates the widgets' controls and texts.
     */
    private void initWidgetView() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appIDs = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                SoundRecorderWidget.class));
        // Same placed-widget check as updateWave, but performUpdate redraws the controls and texts
        // instead of the meter.
        if (appIDs != null && appIDs.length != 0) {
            mSoundRecorderWidget.performUpdate(this, appIDs);
        }
    }

    @Override
    public void onStateChanged(Player player, int state) {
        // Reads the file duration when playback starts so getCurrentFileDurationInMillSecond can
        // report it, then passes the Player state into setState.
        if (state == STATE_PLAYING) {
            mCurrentFileDuration = mPlayer.getFileDuration();
        }
        setState(state);
    }

    @Override
    public void onError(Recorder recorder, int error) {
        // Code 16 only shows the ongoing-call toast and changes no state. Code 15 resets with a
        // save-failed toast when under 1000 ms was recorded, otherwise stops and saves what
        // exists; e.g. 600 ms is dropped, 4000 ms saved. Any other code resets, stops the
        // remaining-time loop and forwards the code to the error listener.
        if (error == 16) {
            SoundRecorderUtils.showTextToast(this,
                    getString(R.string.record_failed_ongoing_call));
        }else if(error == 15){
            if (getCurrentProgressInMillSecond() < 1000) {
                reset();
                SoundRecorderUtils.showTextToast(this, getString(R.string.saving_fail));
            } else{
                this.stopRecord();
                this.saveRecord(true, null);
            }
        } else {
            reset();
            mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(error);
            }
        }
    }

    @Override
    public void onStateChanged(Recorder recorder, int state) {
        // Leaving a recording state for idle means the Recorder stopped: focus is released, then
        // duration and path are copied out of the Recorder before it is reset.
        if ((mCurrentState == STATE_PAUSE_RECORDING || mCurrentState == STATE_RECORDING)
                && state == STATE_IDLE) {
            abandonAudioFocus();
            getRecordInfoAfterStopRecord();
            // A .tmp file under 1000 ms is deleted and the path cleared, so a later saveRecord
            // finds nothing to save; e.g. 800 ms gives duration 800, the file is removed and the
            // duration set to 0.
            if (mCurrentFileDuration < 1000 && mCurrentFilePath != null
                    && mCurrentFilePath.endsWith(".tmp")) {
                String deleteFilePath = mCurrentFilePath;
                setCurrentFilePath(null);
                File file = new File(deleteFilePath);
                file.delete();
                mCurrentFileDuration = 0;
            }
        }
        // Entering recording takes the sample path, which starts the file observer, and starts the
        // remaining-time loop and the widget loops; pausing stops only the remaining-time loop.
        if (state == STATE_RECORDING) {
            setCurrentFilePath(mRecorder.getSampleFilePath());
            mHandler.post(mRemainingTimeCalculateRunnable);
            updateWidgetForRecording();
        } else if (state == STATE_PAUSE_RECORDING) {
            mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
        }
        // setState runs last so listeners called from it already see the updated path and
        // duration.
        setState(state);
    }

    /**
     * Each listener is a single slot; a setter replaces the previous listener and null clears it.
     */
    public void setErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public void setStateChangedListener(OnStateChangedListener listener) {
        TCTLogUtils.d(TAG, "Set state change listener:" + listener);
        mOnStateChangedListener = listener;
    }

    public void setOnSoundRecordBindListener(OnSoundRecordBindListener listener) {
        mOnSoundRecordBindListener = listener;
    }

    public void setOnRecordingFileListBindListener(
            OnRecordingFileListBindListener listener) {
        mOnRecordingFileListBindListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mServiceInUse = true;
        // Callers binding with the ISoundRecorderService action get the AIDL stub; all others get
        // the local binder that exposes the service object.
        if ("com.ralsalia.soundrecorder.ISoundRecorderService".equals(intent.getAction())) {
            return mSoundRecorderServiceStub;
        } else {
            return mBinder;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mServiceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the flag does not stop the service now; it lets the next transition to idle
        // call stopSelf.
        mServiceInUse = false;
        return super.onUnbind(intent);
    }

    /**
     * Replaces error reporting with toasts from the service itself and drops the event, state and
     * record listeners; the file-list listener is left as it was.
     */
    public void setAllListenerSelf() {
        mOnErrorListener = new OnErrorListener() {

            @Override
            public void onError(int error) {
                ErrorHandle.showErrorInfoInToast(getApplicationContext(), error);
            }
        };
        mOnEventListener = null;
        mOnStateChangedListener = null;
        mOnSoundRecordBindListener = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The recording flag in preferences starts false, and setState rewrites it on every
        // change.
        PrefUtils.setRecordingState(this, false);
        mMediaButtonReceiverComponentName = new ComponentName(getPackageName(),
                MediaButtonReceiver.class.getName());
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaButtonReceiverComponentName);
        // Media button presses are delivered to MediaButtonReceiver through this broadcast
        // PendingIntent, which also backs the remote control client.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                mediaButtonIntent, 0);
        mRemoteControlClient = new RemoteControlClient(pi);
        mAudioManager
                .registerMediaButtonEventReceiver(mMediaButtonReceiverComponentName);
        mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        TCTLogUtils.d(TAG, "registerMediaButtonEventReceiver");
        mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Recorder and Player are built with this service as their listener, so their callbacks
        // land in onStateChanged and onError here.
        mRecorder = new Recorder(mStorageManager, this, this);
        mPlayer = new Player(this);
        // The notification thread must exist before anything can change state, because setState
        // and stopNotification use mNotificationHandler.
        HandlerThread notificationHandlerThread = new HandlerThread(
                "notification_handler_thread");
        notificationHandlerThread.start();
        mNotificationHandler = new Handler(notificationHandlerThread.getLooper());
        registerBroadcastReceivcer();
        // Clears leftovers and paints the widgets in the stopped state for a fresh service.
        mUpdateViewHandler.removeCallbacksAndMessages(null);
        stopNotification();
        mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
        updateWidgetForStoped();
    }

    @Override
    public void onDestroy() {
        // An active recording is saved or discarded and playback stopped before receivers and the
        // notification thread go away, since those steps still run setState and notification code.
        closeRecorderState();
        closePlayerState();
        unregisterBroadcastReceivcer();
        stopNotification();
        mNotificationHandler.getLooper().quit();
        mAudioManager
                .unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponentName);
        mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        TCTLogUtils.d(TAG, "unregisterMediaButtonEventReceiver");
        PrefUtils.setRecordingState(this, false);
        super.onDestroy();
    }

    /**
     * Recordings shorter than 2000 ms are discarded and longer ones saved; e.g. 1500 ms is
     * deleted, 2500 ms kept. The duration is read first, while the state still counts as
     * recording, and a SecurityException from saving falls back to discarding.
     */
    public void closeRecorderState() {
        if (mCurrentState == STATE_RECORDING || mCurrentState == STATE_PAUSE_RECORDING) {
            long duration = getCurrentProgressInMillSecond();
            stopRecord();
            if (duration < 2000) {
                discardRecord();
            } else {
                try {
                    saveRecord(true, null);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    discardRecord();
                }
            }
        }
    }

    /**
     * Returns true only when playback was active and stopPlayback was called.
     */
    public boolean closePlayerState() {
        if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSE_PLAYING) {
            return stopPlay();
        }
        return false;
    }

    /**
     * Makes the next defaultStart fall back to the default params and no size limit.
     */
    public void resetLastParams() {
        mLastFileSizeLimit = -1L;
        mLastRecordParams = null;
    }

    public boolean record(final RecordParamsSetting.RecordParams params, long fileSizeLimit) {
        // The params are stored before any state check, so even a call that changes nothing alters
        // what defaultStart later reuses.
        mLastFileSizeLimit = fileSizeLimit;
        mLastRecordParams = params;
        mCurrentRecordParams = params;
        // Already recording counts as success; a paused recording resumes with the new params
        // ignored.
        if (mCurrentState == STATE_RECORDING) {
            return true;
        }
        if (mCurrentState == STATE_PAUSE_RECORDING) {
            if (mRecorder.goonRecording()) {
                requestAudioFocus();
                mPausedByTransientLossOfFocus = false;
            } else {
                return false;
            }
            return true;
        }
        // Playback is stopped so the Player and Recorder never run at once.
        if (mCurrentState == STATE_PAUSE_PLAYING
                || mCurrentState == STATE_PLAYING) {
            stopPlay();
        }

        // A leftover unsaved file is deleted before a new one starts; its observer is stopped
        // first so the deletion does not trigger a reset through DELETE_SELF.
        if (isCurrentFileEndWithTmp()) {
            stopWatching();
            File file = new File(mCurrentFilePath);
            file.delete();
        }

        // Unmounted or full storage resets, returns to idle with a toast and reports failure
        // without touching the Recorder.
        if (!isStorageMounted()) {
            TCTLogUtils.w(TAG, "Record failed due to the unmounted storage.");
            reset();
            setState(STATE_IDLE);
            SoundRecorderUtils.showTextToast(this, getString(R.string.sd_no));
            return false;
        }
        if (isStorageFull(params)) {
            TCTLogUtils.w(TAG, "Record failed due to the full storage.");
            reset();
            setState(STATE_IDLE);
            SoundRecorderUtils.showTextToast(this,
                    getString(R.string.storage_full));
            return false;
        }

        boolean success = true;
        // A fresh calculator uses the params' remaining-time bit rate, while isStorageFull probed
        // with the encoding bit rate.
        mRemainingTimeCalculator = new RemainingTimeCalculator(
                mStorageManager, this);
        mRemainingTimeCalculator
                .setBitRate(params.mRemainingTimeCalculatorBitRate);
        // Focus is requested before starting. An IllegalStateException whose message is
        // phoneIsInUse shows the ongoing-call toast and any other the generic failure; both return
        // false without a reset.
        try {
            requestAudioFocus();
            success = mRecorder.startRecording(params, fileSizeLimit);
            if (!success) {
                TCTLogUtils.w(TAG, "Record failed due to start record");
            }
        } catch (IllegalStateException e) {
            TCTLogUtils.e(TAG, "Record failed due to the exception - " + e);
            e.printStackTrace();
            if (TextUtils.equals(e.getMessage(), "phoneIsInUse")) {
                SoundRecorderUtils.showTextToast(this,
                        getString(R.string.record_failed_ongoing_call));
            } else {
                SoundRecorderUtils.showTextToast(this,
                        getString(R.string.recording_fail));
            }
            return false;
        }
        if (success) {
            // The size limit is applied only for positive values and is tied to the Recorder's
            // sample file.
            if (fileSizeLimit > 0) {
                mRemainingTimeCalculator.setFileSizeLimit(mRecorder.getSampFile(),
                        fileSizeLimit);
                TCTLogUtils.d(TAG, "Set file size limit " + fileSizeLimit);
            }
        }
        if (!success) {
            SoundRecorderUtils.showTextToast(this,
                    getString(R.string.recording_fail));
        }

        return success;
    }

    public boolean pauseRecord() {
        // The calculator is marked paused before the state check, so even a call that returns
        // false from idle sets that flag.
        mPausedByTransientLossOfFocus = false;
        if (mRemainingTimeCalculator != null) {
            mRemainingTimeCalculator.setPauseTimeRemaining(true);
        }
        // Returns true when already paused, the Recorder's result when recording, and false
        // otherwise; the state itself changes through the Recorder's onStateChanged callback, not
        // here.
        if (mCurrentState == STATE_PAUSE_RECORDING) {
            return true;
        } else if (mCurrentState == STATE_RECORDING) {
            if (mRecorder.pauseRecording()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean goonRecord() {
        // Returns true in every state except when resuming a paused recording fails; idle and
        // playback states do nothing and still report true.
        if (mCurrentState == STATE_RECORDING) {
            return true;
        }
        if (mCurrentState == STATE_PAUSE_RECORDING) {
            if (mRecorder.goonRecording()) {
                requestAudioFocus();
                mPausedByTransientLossOfFocus = false;
            } else {
                return false;
            }
            return true;
        }
        return true;
    }

    public boolean stopRecord() {
        // Releases focus and ends the remaining-time loop; the file is left as .tmp, so callers
        // pair this with saveRecord or discardRecord.
        mPausedByTransientLossOfFocus = false;
        if (mCurrentState == STATE_PAUSE_RECORDING
                || mCurrentState == STATE_RECORDING) {
            abandonAudioFocus();
            boolean result = mRecorder.stopRecording();
            mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
            return result;
        }
        return false;
    }

    public boolean saveRecord(boolean displayToast, File saveFile) {
        mPausedByTransientLossOfFocus = false;
        String recordFilePath = null;
        // Works only while the current path ends in .tmp, which stopRecord leaves in place through
        // onStateChanged, so this must follow stopRecord.
        if (!TextUtils.isEmpty(mCurrentFilePath)
                && mCurrentFilePath.endsWith(".tmp")) {
            if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                TCTLogUtils.w(TAG, "No Manifest.permission.WRITE_EXTERNAL_STORAGE " +
                        "permission to save the record");
                return false;
            }
            // Unmounted storage reports code 4 to the error listener and leaves the .tmp file in
            // place.
            if (!this.isStorageMounted()) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(4);
                }
                return false;
            }
            recordFilePath = deleteRecordingFileTmpSuffix();
            // When a target file is given the stripped file is renamed to it; if renaming fails
            // the stripped path is kept.
            if (!TextUtils.isEmpty(recordFilePath) && saveFile != null) {
                boolean result = new File(recordFilePath).renameTo(saveFile);
                if (result) {
                    recordFilePath = saveFile.getAbsolutePath();
                }
            }
            if (!TextUtils.isEmpty(recordFilePath)) {
                // addToMediaDB reads mFileName and mTotalRecordingDuration, so the name is set
                // before it runs and the duration is zeroed only afterwards.
                mFileName = SoundRecorderUtils
                        .getFileNameFromPath(recordFilePath);
                mUri = addToMediaDB(new File(recordFilePath));
                mCurrentFileDuration = 0;
                // The saved path stays current, so the observer now watches the saved file and
                // playback can start from it.
                setCurrentFilePath(recordFilePath);
                mTotalRecordingDuration = 0;
                if (displayToast) {
                    if (mOnEventListener != null) {
                        mOnEventListener.onEvent(EVENT_SAVE_SUCCESS);
                    }
                    String format = getString(R.string.save_record_success,
                                              mFileName);
                    Toast.makeText(getApplicationContext(), format,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return false;
    }

    public boolean discardRecord() {
        // Unmounted storage reports code 4 and deletes nothing; otherwise the call returns true
        // even when no path was set.
        if (!isStorageMounted()) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(4);
            }
            return false;
        }
        // The path is cleared first so the observer stops before the delete; otherwise DELETE_SELF
        // would reset the service. Any current file is removed, saved or not.
        if (!TextUtils.isEmpty(mCurrentFilePath)) {
            String deleteFilePath = mCurrentFilePath;
            setCurrentFilePath(null);
            File file = new File(deleteFilePath);
            file.delete();
            mCurrentFileDuration = 0;
            if (mOnEventListener != null) {
                mOnEventListener.onEvent(EVENT_DISCARD_SUCCESS);
            }
        }
        return true;
    }

    public boolean playCurrentFile() {
        // Acts as a play and pause toggle: refuses during recording, resumes paused playback,
        // pauses active playback and releases focus, and otherwise starts the current path.
        if (mCurrentState == STATE_RECORDING
                || mCurrentState == STATE_PAUSE_RECORDING) {
            return false;
        }
        if (mCurrentState == STATE_PAUSE_PLAYING) {
            requestAudioFocus();
            return mPlayer.goonPlayback();
        }
        if (mCurrentState == STATE_PLAYING) {
            abandonAudioFocus();
            return mPlayer.pausePlayback();
        }
        requestAudioFocus();
        mPlayer.setCurrentFilePath(mCurrentFilePath);
        return mPlayer.startPlayback();
    }

    public void seek(long where) {
        // Seeking outside the two playback states is ignored.
        if (mCurrentState == STATE_PAUSE_PLAYING
                || mCurrentState == STATE_PLAYING) {
            TCTLogUtils.d(TAG, "invoke method - seek");
            mPlayer.seek(where);
        }
    }

    public boolean playFile(String filePath) {
        // An empty path returns false without changing the current file or state.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        setCurrentFilePath(filePath);
        return playCurrentFile();
    }

    private boolean pausePlay() {
        // Unlike playCurrentFile, keeps audio focus when pausing, so the focus listener can resume
        // playback later.
        if (mCurrentState == STATE_PLAYING) {
            mPlayer.pausePlayback();
            return true;
        }
        return false;
    }

    public boolean stopPlay() {
        if (mCurrentState == STATE_PAUSE_PLAYING
                || mCurrentState == STATE_PLAYING) {
            mPlayer.stopPlayback();
            return true;
        }
        return false;
    }

    public Recorder getRecorder() {
        return mRecorder;
    }

    public long getCurrentFileDurationInSecond() {
        long audioDurationTmp = 0;

        // Uses the total recorded length while the file is unsaved and the file duration
        // otherwise, passes it through suitableTime, then truncates to whole seconds; e.g. a
        // suitableTime result of 65400 gives 65.
        if (isCurrentFileEndWithTmp()) {
            audioDurationTmp = SoundRecorderUtils
                    .suitableTime(mTotalRecordingDuration);
        } else {
            audioDurationTmp = SoundRecorderUtils
                    .suitableTime(mCurrentFileDuration);
        }
        return audioDurationTmp / 1000;
    }

    public long getCurrentFileDurationInMillSecond() {
        // Unsaved recordings report the length captured at stop; any other file reports the
        // Player's or saved duration.
        if (isCurrentFileEndWithTmp()) {
            return mTotalRecordingDuration;
        } else {
            return mCurrentFileDuration;
        }
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public Uri getSaveFileUri() {
        return mUri;
    }

    public long getRemainingTime() {
        return mRemainingTime;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getCurrentProgressInSecond() {
        // Integer division truncates; e.g. 59999 ms reports 59.
        return (int) (getCurrentProgressInMillSecond() / 1000);
    }

    public long getCurrentProgressInMillSecond() {
        long currentProgress = 0;
        // Outside the recording and playback states progress is 0.
        if (mCurrentState == STATE_PAUSE_PLAYING
                || mCurrentState == STATE_PLAYING) {
            currentProgress = mPlayer.getCurrentProgress();
        } else if (mCurrentState == STATE_PAUSE_RECORDING
                || mCurrentState == STATE_RECORDING) {
            currentProgress = mRecorder.getCurrentProgress();
        }
        return currentProgress;
    }

    /**
     * Same test as isCurrentFileEndWithTmp, exposed publicly: a path ending in .tmp means a
     * stopped recording not yet saved or discarded.
     */
    public boolean isCurrentFileWaitToSave() {
        if (TextUtils.isEmpty(mCurrentFilePath)) {
            return false;
        } else if (mCurrentFilePath.endsWith(".tmp")) {
            return true;
        }
        return false;
    }

    public boolean isStorageFull(RecordParamsSetting.RecordParams params) {
        // Probes with a throwaway calculator at the encoding bit rate; a remaining value below 5
        // counts as full, e.g. 4 is full and 5 is not.
        RemainingTimeCalculator remainingTimeCalculator = new RemainingTimeCalculator(
                mStorageManager, this);
        remainingTimeCalculator.setBitRate(params.mAudioEncodingBitRate);
        long remaining = remainingTimeCalculator.timeRemaining(false);
        TCTLogUtils.d(TAG, "isStorageFull:" + remaining);
        if (remaining < 5) {
            return true;
        }
        return false;
    }

    public boolean isStorageMounted() {
        // Asks StorageManager through a reflected method for the volume state of the default save
        // path; an empty path, any state other than mounted, or any reflection failure counts as
        // unmounted.
        String defaultPath = SoundRecorderUtils.getDefaultPath(getApplicationContext());
        try {
            if (TextUtils.isEmpty(defaultPath)
                    || !Environment.MEDIA_MOUNTED.equals(ReflectUtils.getVolumeState().
                    invoke(mStorageManager, defaultPath))) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns both engines to rest, deletes an unsaved .tmp file, clears the path and its
     * observer, cancels the notification and goes idle; setState may then stop the service when
     * nothing is bound.
     */
    public void reset() {
        mRecorder.reset();
        mPlayer.reset();
        if (!TextUtils.isEmpty(mCurrentFilePath)
                && mCurrentFilePath.endsWith(".tmp")) {
            File file = new File(mCurrentFilePath);
            file.delete();
        }
        setCurrentFilePath(null);
        mCurrentFileDuration = 0;
        stopNotification();
        setState(STATE_IDLE);
    }

    private Uri addToMediaDB(File file) {
        // Any existing MediaStore row for this path is deleted first so saving over the same path
        // does not leave two rows.
        SoundRecorderUtils.deleteFileFromMediaDB(getApplicationContext(),
                file.getAbsolutePath());
        Uri uri = null;
        Resources res = getResources();
        ContentValues cv = new ContentValues();
        long currentTime = System.currentTimeMillis();
        cv.put(MediaStore.Audio.Media.IS_MUSIC, "0");
        cv.put(MediaStore.Audio.Media.TITLE, mFileName);
        // DATE_ADDED is stored in seconds; e.g. 5500 ms becomes 5.
        cv.put(MediaStore.Audio.Media.DATE_ADDED,
                (int) (currentTime / FACTOR_FOR_SECOND_AND_MINUTE));
        cv.put(MediaStore.Audio.Media.MIME_TYPE, mCurrentRecordParams.mMimeType);
        cv.put(MediaStore.Audio.Media.ARTIST,
                res.getString(R.string.unknown_artist_name));
        cv.put(MediaStore.Audio.Media.ALBUM,
                res.getString(R.string.audio_db_album_name));
        cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        cv.put(MediaStore.Audio.Media.DURATION, mTotalRecordingDuration);

        cv.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        ContentResolver cResolver = getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            uri = cResolver.insert(base, cv);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed insert returns null, skipping the playlist and the scanner broadcast.
        if (uri == null) {
            return uri;
        }

        // The playlist is created when missing and the id looked up again, so a failed creation
        // simply skips adding to it.
        if (getPlaylistId(res) == PLAYLIST_ID_NULL) {
            createPlaylist(res, cResolver);
        }
        // The new row's audio id is the last segment of the returned content URI.
        int audioId = Integer.valueOf(uri.getLastPathSegment());
        if ((getPlaylistId(res) != PLAYLIST_ID_NULL)
                && (base == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            addToPlaylist(cResolver, audioId, getPlaylistId(res));
        }
        // Notify those applications such as Music listening to the
        // scanner events that a recorded audio file just created.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
        return uri;
    }

    private Uri createPlaylist(Resources res, ContentResolver resolver) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Playlists.NAME,
                res.getString(R.string.audio_db_playlist_name));
        Uri uri = null;
        try {
            uri = resolver.insert(
                    MediaStore.Audio.Playlists.getContentUri("external"), cv);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns the id in the first row of playlists with the configured name, or PLAYLIST_ID_NULL
     * when there is no cursor, no row, or an IllegalStateException.
     */
    private int getPlaylistId(Resources res) {
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        final String[] ids = new String[] { MediaStore.Audio.Playlists._ID };
        final String where = MediaStore.Audio.Playlists.NAME + "=?";
        final String[] args = new String[] { res
                .getString(R.string.audio_db_playlist_name) };
        Cursor cursor = SoundRecorderUtils.query(getApplicationContext(), uri, ids, where, args, null);
        int id = PLAYLIST_ID_NULL;
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(0);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    private void addToPlaylist(ContentResolver resolver, int audioId,
            long playlistId) {
        // Play order is the current member count plus the audio id; e.g. 3 members and audio id 42
        // give 45.
        String[] cols = new String[] { "count(*)" };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId);
        Cursor cur = resolver.query(uri, cols, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
            final int base = cur.getInt(0);
            cur.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer
                    .valueOf(base + audioId));
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
            try {
                resolver.insert(uri, values);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies length and path out of the Recorder and only then resets it, so this order must be
     * kept.
     */
    private void getRecordInfoAfterStopRecord() {
        mTotalRecordingDuration = mRecorder.getSampleLength();
        mCurrentFileDuration = mRecorder.getSampleLength();
        setCurrentFilePath(mRecorder.getSampleFilePath());
        mRecorder.reset();
    }

    private boolean isCurrentFileEndWithTmp() {
        return !TextUtils.isEmpty(mCurrentFilePath)
                && mCurrentFilePath.endsWith(".tmp");
    }

    /**
     * Eject and unmount act only when the broadcast's volume path is a prefix of the current file;
     * the listener gets code 1 during recording and 14 otherwise, then reset deletes any unsaved
     * file.
     */
    private void receiveBroadcast(Intent intent) {
        String action = intent.getAction();
        String command = intent.getStringExtra("command");
        if (Intent.ACTION_MEDIA_EJECT.equals(action)
                || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            if (isCurrentAccessStorage(intent.getData())) {
                SoundRecorderUtils.showTextToast(this,
                        getString(R.string.sd_unmounted));
                if (mOnErrorListener != null) {
                    if (mCurrentState == STATE_RECORDING
                            || mCurrentState == STATE_PAUSE_RECORDING) {
                        mOnErrorListener.onError(1);
                    } else {
                        mOnErrorListener.onError(14);
                    }
                }
                reset();
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (mOnEventListener != null) {
                mOnEventListener.onEvent(EVENT_STORAGE_MOUNTED);
            }
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // Rebuilds the notification with resources for the new configuration while anything is
            // active.
            if (mCurrentState != STATE_IDLE) {
                notifyNotification();
            }
        } else if (SOUND_POWER_DOWN_MSG.equals(action)
                && "pause".equals(command)) {
            // Stops recording or active playback, then saves if a .tmp file is waiting; paused
            // playback is left as is.
            if (mCurrentState == STATE_RECORDING
                    || mCurrentState == STATE_PAUSE_RECORDING) {
                stopRecord();
            } else if (mCurrentState == STATE_PLAYING) {
                stopPlay();
            }
            if (isCurrentFileWaitToSave()) {
                saveRecord(true, null);
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Only a headset plug broadcast with state 0 pauses playback; plugging in leaves it
            // alone.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    pausePlay();
                }
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            pausePlay();
        }
    }

    private void registerBroadcastReceivcer() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Storage broadcasts carry file: URIs and match only when the filter declares the file
        // scheme, so they need their own filter.
        iFilter.addDataScheme("file");
        registerReceiver(mStorageReceiver, iFilter);

        iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        iFilter.addAction(SOUND_POWER_DOWN_MSG);
        iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mOtherBroastReceiver, iFilter);

        iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenStateReceiver, iFilter);

        iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutdownRecevier, iFilter);

        // The phone-state receiver is registered only when the incoming-call setting is on, and
        // unregistering checks the same setting, so the two must agree.
        if (PlfUtils.getBoolean(this, "def_recorder_saved_incoming_call")) {
            iFilter = new IntentFilter();
            iFilter.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(mTelReceiver, iFilter);
        }
    }

    private void unregisterBroadcastReceivcer() {
        unregisterReceiver(mStorageReceiver);
        unregisterReceiver(mOtherBroastReceiver);
        unregisterReceiver(mScreenStateReceiver);
        unregisterReceiver(mShutdownRecevier);

        if (PlfUtils.getBoolean(this, "def_recorder_saved_incoming_call")) {
            unregisterReceiver(mTelReceiver);
        }
    }

    private String deleteRecordingFileTmpSuffix() {
        String newFilePath = null;
        // Strips the last .tmp from the path, e.g. /dir/rec.tmp becomes /dir/rec; null when the
        // file is missing or the rename fails.
        if (mCurrentFilePath.endsWith(".tmp")) {
            File file = new File(mCurrentFilePath);
            if (!file.exists()) {
                return null;
            }
            newFilePath = mCurrentFilePath.substring(0, mCurrentFilePath
                    .lastIndexOf(".tmp"));
            // The observer is stopped before renaming, because MOVE_SELF would otherwise reset the
            // service mid-save.
            stopWatching();
            File newFile = new File(newFilePath);
            boolean result = file.renameTo(newFile);
            if (result) {
                return newFile.getAbsolutePath();
            }
        }
        return null;
    }

    private void setState(int state) {
        TCTLogUtils.d(TAG, "setState: " + state);
        mCurrentState = state;
        // The remote control client reports playing only for recording and paused only for paused
        // recording; playback states leave it unchanged.
        if (mCurrentState == STATE_RECORDING) {
            mRemoteControlClient
                    .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (mCurrentState == STATE_PAUSE_RECORDING) {
            mRemoteControlClient
                    .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
        // Idle and stopped playback end the remaining-time loop and the widget loops and release
        // focus.
        if (mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP_PLAYING) {
            mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
            updateWidgetForStoped();
            abandonAudioFocus();
        }
        // The notification is updated before the listener is told, and the preference records
        // whether the state is recording.
        notifyNotification();
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
        PrefUtils.setRecordingState(this, state == STATE_RECORDING);
        // An unbound service stops itself as soon as it reaches idle.
        if (!mServiceInUse && mCurrentState == STATE_IDLE) {
            stopSelf();
        }
    }

    private void notifyNotification() {
        // Active states start the repeating refresh, paused states post one refresh, and idle or
        // stopped playback cancels the notification.
        switch (mCurrentState) {
        case STATE_IDLE:
        case STATE_STOP_PLAYING:
            stopNotification();
            break;

        case STATE_RECORDING:
        case STATE_PLAYING:
            startNotification();
            break;

        case STATE_PAUSE_RECORDING:
        case STATE_PAUSE_PLAYING:
            pauseNotification();
        default:
            break;
        }
    }

    /**
     * Refreshes, clears any other queued work, then re-posts itself every 450 ms, so only one loop
     * ever runs on the notification thread.
     */
    private final Runnable mRefreshNotificationRepeat = new Runnable() {
        @Override
        public void run() {
            refreshNotification(SoundRecorderService.this);
            mNotificationHandler.removeCallbacksAndMessages(null);
            mNotificationHandler.postDelayed(this, WAIT_TIME);
        }
    };

    /**
     * Posts a single refresh and clears the queue so no repeating loop survives it.
     */
    private final Runnable mRefreshNotificationOnly = new Runnable() {

        @Override
        public void run() {
            refreshNotification(SoundRecorderService.this);
            mNotificationHandler.removeCallbacksAndMessages(null);
        }
    };
    private static final long WAIT_TIME = 450;

    /**
     * Runs on the notification thread and returns at once in idle or stopped playback, so a
     * refresh queued before going idle posts nothing.
     */
    private void refreshNotification(Context context) {
        TCTLogUtils.d(TAG, "refreshNotification");
        if (mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP_PLAYING) {
            return;
        }
        Intent intent = new Intent();
        // Tapping the notification opens the recorder screen while recording and the recording
        // list during playback.
        if (mCurrentState == STATE_RECORDING
                || mCurrentState == STATE_PAUSE_RECORDING) {
            intent.setAction("com.android.soundrecorder.SoundRecorder");
        } else if (mCurrentState == STATE_PLAYING
                || mCurrentState == STATE_PAUSE_PLAYING) {
            intent.setAction(RECORDINGGILELIST_ACTION);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        String timerString = SoundRecorderUtils
                .getRecordingTime(getCurrentProgressInSecond());
        TCTLogUtils.d(TAG, "now recoder time = " + timerString);
        try {
            if (!TextUtils.equals(timerString, mLastTimeString) || isRecording) {
                // During playback the title is the file name; otherwise it reads recording or
                // recording paused.
                boolean isPlayingRecordFile = (mCurrentState == STATE_PLAYING
                        || mCurrentState == STATE_PAUSE_PLAYING)
                        && !TextUtils.isEmpty(mCurrentFilePath);
                isRecording = (mCurrentState != STATE_PAUSE_RECORDING);
                String title = isPlayingRecordFile ? SoundRecorderUtils
                        .getFileNameFromPath(mCurrentFilePath) : (isRecording ? getResources()
                        .getString(R.string.recording) : getResources().getString(
                        R.string.recording_paused));
                Notification noti;
                // Android O and later require a channel, created on each rebuild; earlier versions
                // use the old builder with defaults.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_REFRESH_ID, NOTIFICATION_CHANNEL_REFRESH_NAME, NotificationManager.IMPORTANCE_LOW);
                    nManager.createNotificationChannel(notificationChannel);
                    noti = new Notification.Builder(this, NOTIFICATION_CHANNEL_REFRESH_ID)
                            .setChannelId(NOTIFICATION_CHANNEL_REFRESH_ID)
                            .setOngoing(true)
                            .setContentTitle(title)
                            .setContentText(timerString)
                            .setSmallIcon(R.drawable.widget_start_icon)
                            .setContentIntent(pendingIntent)
                            .setOnlyAlertOnce(true)
                            .build();
                } else {
                    noti = new Notification.Builder(this)
                            .setOngoing(true)
                            .setContentTitle(title)
                            .setContentText(timerString)
                            .setSmallIcon(R.drawable.widget_start_icon)
                            .setContentIntent(pendingIntent)
                            .setDefaults(8)
                            .build();
                }
                mNotificationManager.notify(START_NOTIFICATION_ID, noti);
                mLastTimeString = timerString;
                TCTLogUtils.d(TAG, "Refresh notification");
            }
        } catch (NullPointerException e) {
        }
    }

    public void removeNotification() {
        //Nothing to do
    }

    private void startNotification() {
        mNotificationHandler.removeCallbacksAndMessages(null);
        mNotificationHandler.post(mRefreshNotificationRepeat);
    }

    private void pauseNotification() {
        mNotificationHandler.removeCallbacksAndMessages(null);
        mNotificationHandler.post(mRefreshNotificationOnly);
    }

    private void stopNotification() {
        mNotificationManager.cancel(START_NOTIFICATION_ID);
        mNotificationHandler.removeCallbacksAndMessages(null);
        mLastTimeString = null;
    }

    private void setCurrentFilePath(String filePath) {
        TCTLogUtils.d(TAG, "setCurrentFilePath:" + filePath);
        // The old observer and its pending reset message are always torn down before the new path
        // is watched, so stale events cannot reset the service.
        mCurrentFilePath = filePath;
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
            mFileObserverHandler.removeMessages(0);
        }
        // Attribute changes, deletion and moves of the watched file post one message that, on the
        // main thread, ends playback state and resets the service.
        if (mCurrentFilePath != null) {
            mFileObserver = new RecordingFileObserver(mCurrentFilePath,
                    FileObserver.ATTRIB | FileObserver.DELETE_SELF
                            | FileObserver.MOVE_SELF);
            if (mFileObserverHandler == null) {
                mFileObserverHandler = new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (mCurrentState == STATE_PLAYING
                                || mCurrentState == STATE_PAUSE_PLAYING) {
                            setState(STATE_STOP_PLAYING);
                        }
                        reset();
                    }
                };
            }
            mFileObserver.startWatching();
        }
    }

    /**
     * onEvent runs on FileObserver's own thread, so it hands the reset to the main-looper handler;
     * mHasSendMessage limits each observer to one message.
     */
    private class RecordingFileObserver extends FileObserver {

        private boolean mHasSendMessage = false;

        public RecordingFileObserver(String path) {
            super(path);
        }

        public RecordingFileObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            if (!mHasSendMessage
                    && (event == FileObserver.DELETE_SELF
                            || event == FileObserver.ATTRIB
                            || event == FileObserver.MOVE_SELF)) {
                mFileObserverHandler.sendEmptyMessage(0);
                mHandler.removeCallbacks(mRemainingTimeCalculateRunnable);
                mHasSendMessage = true;
            }
        }
    }

    /**
     * Unlike setCurrentFilePath, keeps the path and any pending reset message; used just before
     * the service itself renames or deletes the file.
     */
    private void stopWatching() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
    }

    /**
     * In-process clients call getService to reach the service object directly.
     */
    public class SoundRecorderBinder extends Binder {
        SoundRecorderService getService() {
            return SoundRecorderService.this;
        }
    }

    /**
     * Polls remaining capacity every 450 ms on the main thread; at zero or below it stops and
     * saves the recording.
     */
    private final Runnable mRemainingTimeCalculateRunnable = new Runnable() {
        @Override
        public void run() {
            mRemainingTime = mRemainingTimeCalculator.timeRemaining(false);
            TCTLogUtils.d(TAG, "RemainingTimeCalculateRunnable:"
                    + mRemainingTime);
            if (mRemainingTime <= 0) {
                stopRecord();
                saveRecord(true, null);
            } else {
                mHandler.postDelayed(mRemainingTimeCalculateRunnable, WAIT_TIME);
            }
        }
    };

    private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveBroadcast(intent);
        }
    };

    private BroadcastReceiver mOtherBroastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveBroadcast(intent);
        }
    };

    /**
     * Any phone-state broadcast stops and saves; both calls do nothing unless a recording is
     * active or a .tmp file is waiting.
     */
    private TelBroadcastReceiver mTelReceiver = new TelBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TCTLogUtils.d(TAG, "TR_mTelReceiver action is ---> " + action);
            if (action.equals("android.intent.action.PHONE_STATE")) {
                stopRecord();
                saveRecord(true, null);
            }
        }
    };

    /**
     * Runs mStopRecorderRunnable after STOP_DELAY_TIME when the screen goes off with recording
     * paused.
     */
    Handler mStopRecorderHandler = new Handler();
    Runnable mStopRecorderRunnable = new Runnable() {

        @Override
        public void run() {
            TCTLogUtils.d(TAG, "mStopRecorder !DELAY_TIME ---> " + STOP_DELAY_TIME);
            stopRecord();
            saveRecord(true, null);
            mStopRecorderHandler.removeCallbacks(mStopRecorderRunnable);
        }
    };

    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TCTLogUtils.d(TAG, "Screen state receiver:" + intent.getAction());
            // Screen off: the progress notification drops to one refresh, the widget view loop
            // stops, and a paused recording is scheduled to stop and save after STOP_DELAY_TIME.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (mCurrentState == STATE_RECORDING
                        || mCurrentState == STATE_PLAYING) {
                    pauseNotification();
                }
                mUpdateViewHandler.removeCallbacksAndMessages(null);
                if (mCurrentState == STATE_PAUSE_RECORDING) {
                    mStopRecorderHandler.postDelayed(mStopRecorderRunnable,
                            STOP_DELAY_TIME);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on cancels that pending stop, restores the notification mode for the
                // current state and restarts the widget loops when recording.
                if (mCurrentState == STATE_PAUSE_RECORDING) {
                    mStopRecorderHandler.removeCallbacks(mStopRecorderRunnable);
                }
                notifyNotification();
                if (mCurrentState == STATE_RECORDING) {
                    updateWidgetForRecording();
                }
            }
        }
    };

    private BroadcastReceiver mShutdownRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TCTLogUtils.d(TAG,
                    "ShutDown receiver:" + intent.getAction());
            // On shutdown an active or paused recording is stopped and saved so it is not left as
            // .tmp.
            if (mCurrentState == STATE_PAUSE_RECORDING
                    || mCurrentState == STATE_RECORDING) {
                stopRecord();
                saveRecord(true, null);
            }
        }
    };

    private void requestAudioFocus() {
        // Requests transient focus on the music stream; the result is not checked and recording or
        // playback go ahead either way.
        mAudioManager.requestAudioFocus(mFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mFocusChangeListener);
    }

    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            TCTLogUtils.d(TAG, "onAudioFocusChange:" + focusChange);
            // Regaining focus after a loss that paused work resumes the recorder, and playback too
            // when it is paused, then clears the flag.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mPausedByTransientLossOfFocus) {
                    mRecorder.goonRecording();
                    if (mCurrentState == STATE_PAUSE_PLAYING) {
                        requestAudioFocus();
                        mPlayer.goonPlayback();
                    }
                    mPausedByTransientLossOfFocus = false;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (mCurrentState == STATE_RECORDING) {
                    pauseRecord();
                    mPausedByTransientLossOfFocus = true;
                }
                if (mCurrentState == STATE_PLAYING) {
                    pausePlay();
                    mPausedByTransientLossOfFocus = true;
                }
            }
        }
    };

    public interface OnErrorListener {
        public void onError(int error);
    }

    public interface OnEventListener {
        public void onEvent(int event);
    }

    public interface OnSoundRecordBindListener {
        void showRecordingFileList();
    }

    public interface OnRecordingFileListBindListener {

    }

    public interface OnStateChangedListener {
        public void onStateChanged(int state);
    }

    /**
     * Compares by identity, so a client can tell whether it is still the registered state
     * listener.
     */
    public boolean isListener(OnStateChangedListener listener) {
        return mOnStateChangedListener == listener;
    }

    public boolean isCurrentAccessStorage(Uri uri) {
        if (TextUtils.isEmpty(mCurrentFilePath) || uri == null) {
            return false;
        }
        // A prefix test on paths: a volume path /storage/x matches /storage/x/rec.tmp. Schemes not
        // ending in file never match.
        if (uri.getScheme().endsWith("file")) {
            String path = uri.getPath();
            return mCurrentFilePath.startsWith(path);
        }
        return false;
    }

    public boolean isStorageLower() {
        // Free bytes are available blocks times block size in the current file's directory; e.g.
        // 400 blocks of 4096 bytes give 1638400, below 2097152, so storage is low. No path, an
        // unmounted volume or any exception gives false.
        try {
            if (!TextUtils.isEmpty(mCurrentFilePath)) {
                File currentFile = new File(mCurrentFilePath);
                File currentDir = currentFile.getParentFile();
                String currentDirPath = currentDir.getPath();
                if (!Environment.MEDIA_MOUNTED.equals(ReflectUtils.getVolumeState().invoke(
                        mStorageManager, currentDirPath))) {
                    return false;
                }
                StatFs fs = new StatFs(currentDirPath);
                long sdFreeSize = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
                return sdFreeSize < LOW_STORAGE_THRESHOLD;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private SoundRecorderServiceStub mSoundRecorderServiceStub = new SoundRecorderServiceStub();

    /**
     * AIDL calls run on binder threads and call the service methods directly; the default methods
     * show toasts through mMainHandler so they appear on the main thread.
     */
    private class SoundRecorderServiceStub extends ISoundRecorderService.Stub {

        @Override
        public int getAmplitude() throws RemoteException {
            return mRecorder.getMaxAmplitude();
        }

        @Override
        public boolean isRecording() throws RemoteException {
            return mCurrentState == STATE_RECORDING;
        }

        @Override
        public int getCurrentProgressInSecond() throws RemoteException {
            return SoundRecorderService.this.getCurrentProgressInSecond();
        }

        @Override
        public boolean defaultStart() throws RemoteException {
            return SoundRecorderService.this.defaultStart();
        }

        @Override
        public boolean defaultPause() throws RemoteException {
            return SoundRecorderService.this.defaultPause();
        }

        @Override
        public boolean defaultContinue() throws RemoteException {
            return SoundRecorderService.this.defaultContinue();
        }

        @Override
        public boolean defaultStop() throws RemoteException {
            return SoundRecorderService.this.defaultStop();
        }

        @Override
        public boolean defaultRecording() throws RemoteException {
            return SoundRecorderService.this.defaultRecording();
        }

        @Override
        public int defaultProgress() throws RemoteException {
            return SoundRecorderService.this.defaultProgress();
        }
    }

    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 shows msg.obj as text; 2 and 3 show the write-storage and record-audio
            // denial messages.
            switch (msg.what) {
                case 1:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), R.string.permission_denied_write_external_storage, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), R.string.permission_denied_record_audio, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private boolean defaultStart() {
        // During an AIDL call checkCallingOrSelfPermission checks the calling process, otherwise
        // this one; the first missing permission posts its toast and fails.
        if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Message msg = mMainHandler.obtainMessage(2);
            msg.sendToTarget();
            return false;
        }
        if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Message msg = mMainHandler.obtainMessage(3);
            msg.sendToTarget();
            return false;
        }
        if (PlfUtils.getBoolean(this,
                "def_recorder_saved_incoming_call")) {
            if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Message msg = mMainHandler.obtainMessage(1,
                        getString(R.string.permission_denied_read_phone_state));
                msg.sendToTarget();
                return false;
            }
        }

        if (mLastRecordParams == null) {
            mLastRecordParams = RecordParamsSetting.getRecordParams(
                    "audio/*", 0);
        }
        return record(mLastRecordParams, mLastFileSizeLimit);
    }

    private boolean defaultPause() {
        return pauseRecord();
    }

    private boolean defaultContinue() {
        // Same permission checks as defaultStart, then goonRecord, which also reports true when
        // nothing was paused.
        if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Message msg = mMainHandler.obtainMessage(2);
            msg.sendToTarget();
            return false;
        }
        if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Message msg = mMainHandler.obtainMessage(3);
            msg.sendToTarget();
            return false;
        }
        if (PlfUtils.getBoolean(this,
                "def_recorder_saved_incoming_call")) {
            if (PermissionChecker.checkCallingOrSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Message msg = mMainHandler.obtainMessage(1,
                        getString(R.string.permission_denied_read_phone_state));
                msg.sendToTarget();
                return false;
            }
        }
        return goonRecord();
    }

    private boolean defaultStop() {
        // Saves like saveRecord, but without the permission check or listener event, clears the
        // path rather than keeping it, and shows the toast through mMainHandler. Returns true
        // whenever stopRecord succeeded, even when unmounted storage skipped the save.
        if (stopRecord()) {
            mPausedByTransientLossOfFocus = false;
            if (!TextUtils.isEmpty(mCurrentFilePath)
                    && mCurrentFilePath.endsWith(".tmp")) {
                if (isStorageMounted()) {
                    String recordFilePath = deleteRecordingFileTmpSuffix();
                    if (!TextUtils.isEmpty(recordFilePath)) {
                        mFileName = SoundRecorderUtils
                                .getFileNameFromPath(recordFilePath);
                        mUri = addToMediaDB(new File(recordFilePath));
                        mCurrentFileDuration = 0;
                        setCurrentFilePath(null);
                        mTotalRecordingDuration = 0;
                        String format = getResources().getString(R.string.save_record_success,mFileName);
                        Message msg = mMainHandler.obtainMessage(1);
                        msg.obj = format;
                        msg.sendToTarget();
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean defaultRecording() {
        // True only while actively recording; paused recording reports false.
        return getCurrentState() == SoundRecorderService.STATE_RECORDING;
    }

    private int defaultProgress() {
        return getCurrentProgressInSecond();
    }
}
