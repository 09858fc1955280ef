/*
 * A FrameLayout that inflates a text layout and sends its own touch and click events to a
 * ButtonEventHandler, which calls back into this view. A press shows a rounded green fill behind
 * the text and a release removes it. A short click is passed on to the listener given to
 * registerOnClickListener.
 */
package com.ralsalia.soundrecorder.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.utils.ButtonEventHandler;

public class FirstUsageTextButton extends FrameLayout implements ButtonEventHandler.TouchStateListener, ButtonEventHandler.ClickEventListener {

    private ButtonEventHandler mButtonEventHandler;

    private TextView mTextView;

    private ShapeDrawable mPressStateBackground;

    private View.OnClickListener mOnClickListener;

    public FirstUsageTextButton(Context context) {
        this(context, null);
    }

    public FirstUsageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUsageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View topLevelView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.first_usage_text_button, this);

        mButtonEventHandler = new ButtonEventHandler();
        mButtonEventHandler.setTouchStateListener(this);
        mButtonEventHandler.setClickEventListener(this);

        // onTouch in the handler returns false, so the framework's normal click detection still
        // runs and reaches the handler's onClick. No long-press listener is set, so the handler
        // never holds a click back.
        setOnTouchListener(mButtonEventHandler);
        setOnClickListener(mButtonEventHandler);

        // Eight radii give an x and a y value for each of the four corners, so every corner gets
        // the same 30 px rounding.
        mPressStateBackground = new ShapeDrawable(new RoundRectShape(new float[] { 30, 30, 30, 30, 30, 30, 30, 30 }, null, null));
        mPressStateBackground.getPaint().setColor(getResources().getColor(R.color.first_experience_green));
        mPressStateBackground.getPaint().setStyle(Paint.Style.FILL);
        mPressStateBackground.getPaint().setAntiAlias(true);

        mTextView = (TextView) topLevelView.findViewById(R.id.first_usage_button_text_view);
    }

    public void setButtonText(int textResID) {
        mTextView.setText(textResID);
    }

    @Override
    public void onPress() {
        // A disabled button gets no highlight on press, but onRelease clears the background
        // whether or not the button is enabled.
        if (isEnabled()) {
            mTextView.setBackground(mPressStateBackground);
        }
    }

    @Override
    public void onRelease() {
        mTextView.setBackground(null);
    }

    @Override
    public void onClick() {
        if (mOnClickListener != null) {
            // This view is passed as the click source, not the inner TextView.
            mOnClickListener.onClick(this);
        }
    }

    /**
     * Holds only one listener, so a later call replaces the earlier one and null turns forwarding
     * off.
     */
    public void registerOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}
