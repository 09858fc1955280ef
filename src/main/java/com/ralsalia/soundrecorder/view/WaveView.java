/*
 * Draws forty vertical bars whose heights follow the amplitude last given to setAmplitude. After
 * playShadow, each draw shifts the sine pattern by one bar and schedules the next frame, until
 * stopShadow.
 */
package com.ralsalia.soundrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalia.soundrecorder.R;

/**
 * A row of bars as tall as the last amplitude (MediaRecorder's 0..32767) allows, in a wave shape
 * that moves along while the shadow plays.
 */
public class WaveView extends View {
    private static final int BARS = 40;
    private static final int MAX_AMPLITUDE = 32767;
    /**
     * Milliseconds between animation frames, about 20 frames a second.
     */
    private static final long FRAME_DELAY = 50;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAmplitude;
    private boolean mMoving;
    private int mOffset;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(getResources().getColor(R.color.timer_Color));
    }

    public void setAmplitude(int amplitude) {
        mAmplitude = amplitude;
        invalidate();
    }

    public void playShadow() {
        mMoving = true;
        invalidate();
    }

    public void stopShadow() {
        mMoving = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) BARS;
        // A tenth of the height stays visible at silence.
        float level = getHeight() * (0.1f + 0.9f * Math.min(mAmplitude, MAX_AMPLITUDE) / MAX_AMPLITUDE);
        mPaint.setStrokeWidth(step / 2);
        for (int i = 0; i < BARS; i++) {
            // Each bar is 30 to 100 percent of level, following |sin| along the row, and is
            // centred vertically.
            float bar = level * (0.3f + 0.7f * (float) Math.abs(Math.sin((i + mOffset) * 0.3)));
            float x = step * (i + 0.5f);
            canvas.drawLine(x, (getHeight() - bar) / 2, x, (getHeight() + bar) / 2, mPaint);
        }
        // Only the flag set by playShadow reposts, so after stopShadow the next draw schedules
        // nothing.
        if (mMoving) {
            mOffset++;
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
