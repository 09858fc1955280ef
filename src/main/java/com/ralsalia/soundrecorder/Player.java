/*
 * Wraps one MediaPlayer per playback. startPlayback releases any old player, prepares a new one
 * synchronously on the set path and starts it. Each call reports its resulting state to the
 * listener. Pause, resume, seek and the progress getters act on the live player, so they need a
 * successful startPlayback with no stop or completion since. Both stop and completion release the
 * player and report STATE_STOP_PLAYING.
 */
package com.ralsalia.soundrecorder;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one recording on a MediaPlayer and reports the SoundRecorderService play states.
 */
public class Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The same code that ErrorHandle maps to its playback error string.
     */
    private static final int ERROR_PLAYBACK = 10;

    private final PlayerListener mListener;
    private MediaPlayer mPlayer;
    private String mCurrentFilePath;

    public interface PlayerListener {
        void onStateChanged(Player player, int state);

        void onError(Player player, int error);
    }

    public Player(PlayerListener listener) {
        mListener = listener;
    }

    public void setCurrentFilePath(String filePath) {
        mCurrentFilePath = filePath;
    }

    public boolean startPlayback() {
        reset();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            // An IOException reports ERROR_PLAYBACK and returns false without a state report, so
            // listeners keep the previous state.
            mPlayer.setDataSource(mCurrentFilePath);
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onError(this, ERROR_PLAYBACK);
            return false;
        }
        mPlayer.start();
        mListener.onStateChanged(this, SoundRecorderService.STATE_PLAYING);
        return true;
    }

    public boolean pausePlayback() {
        mPlayer.pause();
        mListener.onStateChanged(this, SoundRecorderService.STATE_PAUSE_PLAYING);
        return true;
    }

    public boolean goonPlayback() {
        mPlayer.start();
        mListener.onStateChanged(this, SoundRecorderService.STATE_PLAYING);
        return true;
    }

    public void stopPlayback() {
        mPlayer.stop();
        reset();
        mListener.onStateChanged(this, SoundRecorderService.STATE_STOP_PLAYING);
    }

    public void seek(long where) {
        // MediaPlayer.seekTo takes an int of milliseconds, so the long is narrowed. Values up to
        // Integer.MAX_VALUE, about 24.8 days, pass unchanged.
        mPlayer.seekTo((int) where);
    }

    /** Position in ms. */
    public long getCurrentProgress() {
        return mPlayer.getCurrentPosition();
    }

    /** Duration in ms. */
    public long getFileDuration() {
        return mPlayer.getDuration();
    }

    /** Releases the MediaPlayer. */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reset();
        mListener.onStateChanged(this, SoundRecorderService.STATE_STOP_PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well. The player is not released here.
        mListener.onError(this, ERROR_PLAYBACK);
        return true;
    }
}
