package com.ralsalia.soundrecorder.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.TimerTask;

/**
 * Turns raw touch events into press, release, short-click and long-press callbacks. A click that
 * follows a fired long press is swallowed. The Handler binds to the creating thread's Looper, so
 * this must be built on a thread that has one.
 */
public class ButtonEventHandler implements View.OnTouchListener, View.OnClickListener {
    // current state of the button
    private State mState;

    /**
     * Listener used to determine when the button has been short pushed
     */
    private ClickEventListener mClickEventListener;

    /**
     * Touch states
     */
    private TouchStateListener mTouchStateListener;

    /**
     * Listener used to determine when the button has been long pushed
     */
    private LongPressEventListener mLongPressEventListener;

    /**
     * Long Press Handler
     */
    private final Handler mLongPressHandler;

    /**
     * Duration of a long pushed signal in ms
     */
    private final int mLongPressDuration;

    /**
     * Long Press Timer Task
     */
    private final TimerTask mLongPressTimerTask;

    /**
     * Whether mLongPressEventListener has already been fired.
     */
    private boolean mLongPressFired;

    public ButtonEventHandler() {
        mState = State.NOT_PRESSED;
        mLongPressHandler = new Handler();
        // A press held for 300 ms without being released or leaving the view becomes a long press.
        mLongPressDuration = 300;
        mLongPressTimerTask = new TimerTask() {
            public void run() {
                // The state is checked again because the press may have ended between posting and
                // running.
                if (mState == State.PRESSED) {
                    onLongClick();
                }
            }
        };
    }

    public void setClickEventListener(ClickEventListener clickEventListener) {
        mClickEventListener = clickEventListener;
    }

    public void setLongPressListener(LongPressEventListener longPressListener) {
        mLongPressEventListener = longPressListener;
    }

    /**
     * This method is started after a delay of LongPressDuration ms when the
     * user presses on the button.
     */
    private void onLongClick() {
        if (mState == State.PRESSED) {
            mState = State.LONG_PRESSED;
            if (mLongPressEventListener != null) {
                mLongPressEventListener.onLongPressStarted();
                // This is set only when a long-press listener exists, so without one every release
                // still yields a click.
                mLongPressFired = true;
            }
        }
    }

    /**
     * This method listens to touch events on the button
     *
     * @param view View which is associated to the button
     * @param motionEvent
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int eventAction = motionEvent.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                handlePress();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mState == State.PRESSED ||
                        mState == State.LONG_PRESSED) {
                    endInteraction();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == State.PRESSED ||
                        mState == State.LONG_PRESSED) {
                    // Once the view is no longer pressed (for example, the finger dragged off),
                    // the interaction ends early. onRelease and onLongPressEnded then fire before
                    // the finger lifts.
                    boolean buttonPressed = view.isPressed();
                    if (!buttonPressed) endInteraction();
                }
                break;
        }
        // Returning false lets the view's own handling run, which is what later delivers onClick
        // after ACTION_UP.
        return false;
    }

    /*
     * handle the pressed state of the button
     */
    private void handlePress() {
        mState = State.PRESSED; // Set to pressed state
        // This is cleared only here, not in endInteraction, so the onClick that follows ACTION_UP
        // can still see that the long press fired.
        mLongPressFired = false;
        if (mTouchStateListener != null) {
            mTouchStateListener.onPress();
        }

        // No check is posted without a long-press listener, so the state never reaches
        // LONG_PRESSED.
        if (this.mLongPressEventListener != null) {
            this.mLongPressTimerTask.cancel();
            // Drops any earlier pending run so that only one long-press check is queued per press.
            this.mLongPressHandler.removeCallbacksAndMessages(null);
            mLongPressHandler.postDelayed(this.mLongPressTimerTask,
                    this.mLongPressDuration);
        }
    }

    /*
     *  short-click behaviour
     */
    @Override
    public void onClick(View v) {
        if (mClickEventListener != null && !mLongPressFired) {
            mClickEventListener.onClick();
        }
    }

    /**
     * clean up the long/short click mods
     */
    private void endInteraction() {
        mLongPressTimerTask.cancel();
        mLongPressHandler.removeCallbacksAndMessages(null);
        // onLongPressEnded is only ever paired with an earlier onLongPressStarted.
        if (mState == State.LONG_PRESSED && mLongPressEventListener != null) {
            mLongPressEventListener.onLongPressEnded();
        }
        mState = State.NOT_PRESSED;
        if (mTouchStateListener != null) {
            mTouchStateListener.onRelease();
        }
    }

    public void setTouchStateListener(TouchStateListener touchStateListener) {
        this.mTouchStateListener = touchStateListener;
    }

    /**
     * Used to determine when the button has been short pressed
     */
    public static interface ClickEventListener {
        public void onClick();
    }

    /**
     * Used to determine when the button has been long pressed
     */
    public static interface LongPressEventListener {
        public void onLongPressStarted();

        public void onLongPressEnded();
    }

    public static interface TouchStateListener {
        public void onRelease();

        public void onPress();
    }

    /**
     * States for the button's state machine.
     */
    private enum State {
        NOT_PRESSED, PRESSED, LONG_PRESSED
    }
}
