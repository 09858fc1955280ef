/*
 * Works by sampling. Each timeRemaining call reads the free space, caps it by the file size limit
 * when one is set, and converts bytes to seconds at the set bit rate. It remembers the last byte
 * count and when that count changed. Between steps of the byte count, the estimate therefore still
 * counts down by wall time.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;

import java.io.File;

/**
 * Seconds of recording left at a bit rate: from the free space of the recording storage and, once
 * a file size limit is set, from what the file may still grow by (the smaller of the two).
 */
public class RemainingTimeCalculator {
    private final Context mContext;
    private int mBitRate;
    private File mFile;
    private long mFileSizeLimit;
    private boolean mPaused;
    private long mLastBytes = -1;
    private long mLastBytesTime;

    public RemainingTimeCalculator(StorageManager storageManager, Context context) {
        mContext = context;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void setFileSizeLimit(File file, long fileSizeLimit) {
        mFile = file;
        mFileSizeLimit = fileSizeLimit;
    }

    /** A pause writes nothing: its time is not counted off at the next timeRemaining. */
    public void setPauseTimeRemaining(boolean paused) {
        mPaused = paused;
    }

    /**
     * The byte count moves in steps (blocks, buffered writes), so the time recorded since it last
     * moved is counted off; restart counts from now.
     */
    public long timeRemaining(boolean restart) {
        StatFs fs = new StatFs(SoundRecorderUtils.getDefaultPath(mContext));
        long bytes = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        if (mFile != null) {
            // For example, a limit of 1000000 bytes with 400000 already written leaves 600000
            // bytes, even when the disk has more free.
            bytes = Math.min(bytes, mFileSizeLimit - mFile.length());
        }
        long now = SystemClock.elapsedRealtime();
        if (restart || mPaused || bytes != mLastBytes) {
            mLastBytes = bytes;
            mLastBytesTime = now;
            mPaused = false;
        }
        // setBitRate has to come first with a nonzero rate. For example, 600000 bytes at 128000
        // bit/s gives 37 s, less 3 if the count last moved 3 s ago, so 34.
        return bytes * 8 / mBitRate - (now - mLastBytesTime) / 1000;
    }
}
