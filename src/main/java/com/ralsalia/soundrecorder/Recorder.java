/*
 * Drives one MediaRecorder through a recording. startRecording makes a timestamped temp file and
 * starts capture, and pause and resume switch between the recording and paused states.
 * stopRecording finalises and releases the recorder but keeps the file and its length for the
 * caller. Elapsed time is a stored sum plus the time since the last start, so pauses are left out.
 * Every state change goes through setState, which reports it to the listener, while reset clears
 * everything silently.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records from the microphone into "<name><ext>.tmp" in the recordings folder and reports the
 * SoundRecorderService recording states: 2 recording, 3 paused, 1 idle.
 */
public class Recorder implements MediaRecorder.OnInfoListener {
    /**
     * Reported through onError when MediaRecorder reaches the size limit set in startRecording.
     */
    private static final int ERROR_MAX_FILE_SIZE = 15;

    private final Context mContext;
    private final RecorderListener mListener;
    private MediaRecorder mRecorder;
    private File mSampleFile;
    private int mState = SoundRecorderService.STATE_IDLE;
    /** Milliseconds recorded up to the last pause or stop. */
    private long mSampleLength;
    /** SystemClock.elapsedRealtime() when recording last started or resumed. */
    private long mStartTime;

    public interface RecorderListener {
        void onStateChanged(Recorder recorder, int state);

        void onError(Recorder recorder, int error);
    }

    public Recorder(StorageManager storageManager, Context context, RecorderListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    public boolean startRecording(RecordParamsSetting.RecordParams params, long fileSizeLimit) {
        TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // During a call, recording refuses to start by throwing rather than by returning false as
        // the other failures do, so callers must catch IllegalStateException.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            throw new IllegalStateException("phoneIsInUse");
        }
        File dir = SoundRecorderUtils.getRecordingDir(mContext);
        // Names carry the clock time to the second in US digits, so two starts in the same second
        // share a name. createNewFile then returns false, and recording goes to that same file.
        String name = new SimpleDateFormat("'Record_'yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mSampleFile = new File(dir, name + params.mExtension + ".tmp");
        try {
            // mkdirs returns false when the folder already exists, so its result is not used.
            dir.mkdirs();
            mSampleFile.createNewFile();
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // parameters, then the output file, all before prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(params.mOutputFormat);
            mRecorder.setAudioEncoder(params.mAudioEncoder);
            mRecorder.setAudioChannels(params.mAudioChannels);
            mRecorder.setAudioSamplingRate(params.mAudioSamplingRate);
            mRecorder.setAudioEncodingBitRate(params.mAudioEncodingBitRate);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            if (fileSizeLimit > 0) {
                mRecorder.setMaxFileSize(fileSizeLimit);
            }
            mRecorder.setOnInfoListener(this);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mSampleFile.delete();
            reset();
            return false;
        }
        mStartTime = SystemClock.elapsedRealtime();
        setState(SoundRecorderService.STATE_RECORDING);
        return true;
    }

    public boolean pauseRecording() {
        if (mState != SoundRecorderService.STATE_RECORDING) {
            return false;
        }
        mRecorder.pause();
        // This is read before the state changes, while getCurrentProgress still adds the running
        // interval. For example, 4000 ms stored plus 2500 since the resume makes mSampleLength
        // 6500.
        mSampleLength = getCurrentProgress();
        setState(SoundRecorderService.STATE_PAUSE_RECORDING);
        return true;
    }

    public boolean goonRecording() {
        if (mState != SoundRecorderService.STATE_PAUSE_RECORDING) {
            return false;
        }
        mRecorder.resume();
        // Only the start time moves here; mSampleLength keeps the total up to the pause, so the
        // paused time is never added.
        mStartTime = SystemClock.elapsedRealtime();
        setState(SoundRecorderService.STATE_RECORDING);
        return true;
    }

    /** Ends the recording; the file and its length stay until reset(). */
    public boolean stopRecording() {
        if (mState != SoundRecorderService.STATE_RECORDING
                && mState != SoundRecorderService.STATE_PAUSE_RECORDING) {
            return false;
        }
        // The length is taken before stop, while the state still says recording or paused, so the
        // running interval is included.
        mSampleLength = getCurrentProgress();
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no audio came in yet: the short sample is discarded by the service.
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;
        setState(SoundRecorderService.STATE_IDLE);
        return true;
    }

    /** Milliseconds recorded so far, pauses left out. */
    public long getCurrentProgress() {
        if (mState == SoundRecorderService.STATE_RECORDING) {
            return mSampleLength + SystemClock.elapsedRealtime() - mStartTime;
        }
        return mSampleLength;
    }

    public long getSampleLength() {
        return mSampleLength;
    }

    public String getSampleFilePath() {
        return mSampleFile == null ? null : mSampleFile.getAbsolutePath();
    }

    public File getSampFile() {
        return mSampleFile;
    }

    public int getMaxAmplitude() {
        // Outside the recording state, including pause, this gives 0 without touching mRecorder,
        // which is null when idle.
        return mState == SoundRecorderService.STATE_RECORDING ? mRecorder.getMaxAmplitude() : 0;
    }

    /** Releases the recorder and forgets the sample, without a state report. */
    public void reset() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mSampleFile = null;
        mSampleLength = 0;
        mState = SoundRecorderService.STATE_IDLE;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes, such as a duration limit, are ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            mListener.onError(this, ERROR_MAX_FILE_SIZE);
        }
    }

    private void setState(int state) {
        mState = state;
        mListener.onStateChanged(this, state);
    }
}
