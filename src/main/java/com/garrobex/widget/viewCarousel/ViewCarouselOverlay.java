/*
 * Draws the carousel's controls over the pages: next and previous arrows, Ok Got it and Skip text
 * buttons, and a row of dot buttons created on demand. setDisplayOptions records which controls
 * the flags allow. notifyCurrentPage, called by ViewCarousel with the pager item and page count,
 * then sets each allowed control's visibility for that item and calls setDots, which resizes the
 * dot row and moves the selected marker. In an RTL locale the arrow images are swapped, dots are
 * added and removed at the front of the row, and the per-item rules are mirrored. One click
 * listener is shared by all buttons and dots.
 */
package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A Modal Overlay to display a sequence of buttons to interact modally with a {@link ViewCarousel}
 */
public class ViewCarouselOverlay extends LinearLayout
{
    public static final int NO_SELECTION = -1;

    // buttons
    private boolean mShowNext;
    /**
     * Flags written by setDisplayOptions. notifyCurrentPage changes a control's visibility only
     * when that control's flag is true; Skip alone is shown or hidden on every call, straight from
     * its flag.
     */
    private boolean mShowOkGotIt;
    private boolean mShowSkip;
    private boolean mShowPrevious;
    private boolean mShowButtons;

    private ArrayList<Integer> mButtonIds; // ids of the generated dot buttons

    // buttons
    private LinearLayout mDots;
    private ImageButton mNext;
    private ImageButton mPrevious;
    private TextView mOkGotIt;
    private TextView mSkip;

    private ViewCarouselClickListener mListener;

    /**
     * The dot index that setDots last marked as selected, kept so the next call can restore that
     * dot's normal image.
     */
    private int mIndex = 0; // current index

    public ViewCarouselOverlay(Context context)
    {
        super(context);
        init(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * The inflated layout must supply the four buttons and the dots container looked up below.
     * Every control starts enabled here; ViewCarousel narrows this right away with
     * setDisplayOptions.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.view_carousel_overlay, null));

        mButtonIds = new ArrayList<Integer>();

        mNext = (ImageButton) findViewById(R.id.slidesOverlayButtonNext);
        mPrevious = (ImageButton) findViewById(R.id.slidesOverlayButtonPrevious);
        mOkGotIt = (TextView) findViewById(R.id.slidesOverlayButtonOkGotIt);
        mDots = (LinearLayout) findViewById(R.id.slidesOverlayDots);
        mSkip = (TextView) findViewById(R.id.slidesOverlayButtonSkip);

        // listener
        mListener = null;

        // buttons / dots
        mShowButtons = true;

        // buttons
        mShowNext = true;
        mShowPrevious = true;
        mShowOkGotIt = true;
        mShowSkip = true;

        // Locale is RTL. We reverse the button polarity (next button provides a left arrow and vice versa)
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
        {
            mNext.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_left));
            mPrevious.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_right));
        }

        // Ripple backgrounds need API 21 or later; older versions get a transparent background
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	mNext.setBackgroundResource(R.drawable.view_carousel_ripple);
        	mPrevious.setBackgroundResource(R.drawable.view_carousel_ripple);
        	mOkGotIt.setBackgroundResource(R.drawable.view_carousel_ripple);
        	mSkip.setBackgroundResource(R.drawable.view_carousel_ripple);
        }
        else
        {
        	mNext.setBackgroundColor(Color.TRANSPARENT);
        	mPrevious.setBackgroundColor(Color.TRANSPARENT);
        	mOkGotIt.setBackgroundColor(Color.TRANSPARENT);
        	mSkip.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * One listener serves all four fixed buttons and is kept for dots that setDots creates later;
     * dots created before this call keep the listener they were given.
     */
    public void setListener(ViewCarouselClickListener listener)
    {
        mListener = listener;
        mNext.setOnClickListener(listener);
        mPrevious.setOnClickListener(listener);
        mOkGotIt.setOnClickListener(listener);
        mSkip.setOnClickListener(listener);
    }

    public void setPadding(int padding)
    {
        // Applies the same padding on the left and right, keeping top and bottom
    	setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    /**
     * Converts dp to pixels by the display density, rounding to nearest: 16 dp at density 1.5
     * gives (int)(24 + 0.5) = 24 pixels, and 15 dp gives (int)(22.5 + 0.5) = 23.
     */
    public void setPaddingDp(int padding)
    {
    	float scale = getResources().getDisplayMetrics().density;
    	setPadding((int)(padding*scale + 0.5f));
    }

    public void setPaddingDp(int left, int top, int right, int bottom)
    {
        float scale = getResources().getDisplayMetrics().density;
        setPadding((int) (left * scale + 0.5f), (int) (top * scale + 0.5f), (int) (right * scale + 0.5f), (int) (bottom * scale + 0.5f));
    }

    /**
     * Negative flags become 0. Next, previous and the dots change visibility here at once, while
     * Ok Got it and Skip only have their flags recorded and change on the next notifyCurrentPage.
     * For example SHOW_NEXT | SHOW_SKIP (0x12) shows the next arrow, hides previous and the dots,
     * and marks Skip to be shown.
     */
    public void setDisplayOptions(int flags)
    {
        if (flags < 0)
            flags = 0;

        // Show or hide the next button, show and hide Ok Got it and skip
        if ((flags & ViewCarousel.SHOW_NEXT) == ViewCarousel.SHOW_NEXT)
        {
            mShowNext = true;
            mNext.setVisibility(View.VISIBLE);
        }
        else
        {
            mShowNext = false;
            mNext.setVisibility(View.INVISIBLE);
        }

        if ((flags & ViewCarousel.SHOW_OKGOTIT) == ViewCarousel.SHOW_OKGOTIT)
            mShowOkGotIt= true;
        else
        	mShowOkGotIt= false;

        if ((flags & ViewCarousel.SHOW_SKIP) == ViewCarousel.SHOW_SKIP)
            mShowSkip = true;
        else
        	mShowSkip= false;


        // Show or hide the previous button
        if ((flags & ViewCarousel.SHOW_PREVIOUS) == ViewCarousel.SHOW_PREVIOUS)
        {
            mShowPrevious = true;
            mPrevious.setVisibility(View.VISIBLE);
        }
        else
        {
            mShowPrevious = false;
            mPrevious.setVisibility(View.INVISIBLE);
        }

        // Show or hide dots
        if ((flags & ViewCarousel.SHOW_BUTTONS) == ViewCarousel.SHOW_BUTTONS)
        {
            mShowButtons = true;
            mDots.setVisibility(VISIBLE);
        }
        else
        {
        	mShowButtons = false;
        	mDots.setVisibility(View.INVISIBLE);
        }

    }

    // Updates the visibility of the buttons for the current page; Ok Got it is shown only on the last page
    void notifyCurrentPage(int index, int count)
    {
        // The guard lets index equal to count through. In LTR with 4 pages, item 3 hides next and
        // shows Ok Got it, and item 0 hides previous; in RTL the rules mirror, so item 0 hides
        // next and shows Ok Got it, and item 3 hides previous. Next is removed with GONE, whereas
        // previous is only made INVISIBLE and keeps its space.
        if (count >= index && count >=0)
        {
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {

            	if (mShowNext){
                    if ((index >= count - 1))
                        mNext.setVisibility(View.GONE);
                    else
                        mNext.setVisibility(View.VISIBLE);
                }

                if (mShowOkGotIt){
                    if (index >= count - 1)
                        mOkGotIt.setVisibility(View.VISIBLE);
                    else
                        mOkGotIt.setVisibility(View.GONE);
                }

                if (mShowPrevious){
                    if (index == 0)
                        mPrevious.setVisibility(View.INVISIBLE);
                    else
                        mPrevious.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                	if (mShowNext){
                        if (index > 0)
                            mNext.setVisibility(View.VISIBLE);
                        else
                            mNext.setVisibility(View.GONE);}

                    if (mShowOkGotIt){
                        if (index == 0)
                            mOkGotIt.setVisibility(View.VISIBLE);
                        else
                            mOkGotIt.setVisibility(View.GONE);
                    }

                    if (mShowPrevious){
                        if (index >= count - 1)
                            mPrevious.setVisibility(View.INVISIBLE);
                        else
                            mPrevious.setVisibility(View.VISIBLE);
                        }
                }


        // Skip follows its flag alone, whatever the locale or index.
        if (mShowSkip)
            mSkip.setVisibility(View.VISIBLE);
        else
            mSkip.setVisibility(View.GONE);

                setDots(index,count);

        }
    }

    void setDots(int index, int count)
    {

       // Requires index below count, so the index == count case that notifyCurrentPage lets
       // through is ignored here. mIndex is updated before the dots check, so turning dots back on
       // later still marks the right dot. With dots off, all dots and their ids are dropped, and
       // they are rebuilt on the next call with dots on.
       if (index < count && count >= 0)
    	{
    		int oldIndex = mIndex;
            mIndex = index;

            if (!mShowButtons)
    		{
    			if (mDots.getChildCount() != 0)
                {
    				mDots.removeAllViews();
    				mButtonIds.clear();
    			}
    		}
    		else //mShowButtons
            {
            // remove unnecessary indicators
            while (mDots.getChildCount() > count)
            {
                // Trimming removes the last dot of the row in LTR and the first in RTL; in both
                // cases this is the dot with the highest index, since RTL adds new dots at the
                // front.
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
                {
                    mDots.removeViewAt(mDots.getChildCount() - 1);
                    // Runs after removeViewAt, so getChildCount() now equals the position of the
                    // last id.
                    mButtonIds.remove(mDots.getChildCount());
                }
                else
                {
                    mDots.removeViewAt(0);
                    mButtonIds.remove(0);
                }
            }

            // add necessary indicators
            while (mDots.getChildCount() < count)
            {
                // Each new dot's index is the child count before it is added, so growing from 2 to
                // 4 dots assigns 2 and then 3. The content description uses index + 1 so screen
                // readers count from 1.
                IndexedImageButton imageButton = new IndexedImageButton(getContext());
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_dot));
                Integer id = generateViewId();
                mButtonIds.add(id);
                imageButton.setId(id);
                imageButton.setIndex(mDots.getChildCount());
                imageButton.setOnClickListener(mListener);
                imageButton.setContentDescription(getResources().getString(R.string.view_carousel_button_description, imageButton.getIndex()+1));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    imageButton.setBackgroundResource(R.drawable.view_carousel_ripple);
                }
                else
                {
                	imageButton.setBackgroundColor(Color.TRANSPARENT);
                }

                // Padding from dimension resources makes each dot's view, and so its touch area,
                // larger than its image.
                int spacing = getResources().getDimensionPixelOffset(R.dimen.view_carousel_overlay_horizontal_spacing);
                int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.view_carousel_overlay_vertical_spacing);
                imageButton.setPadding(spacing, verticalSpacing, spacing, verticalSpacing);
            // In RTL locales new dots are added at the start
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {mDots.addView(imageButton);}
                else{mDots.addView(imageButton,0);}
            }

            // update button color
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                    // LTR: child position equals the dot index. The old dot is reset only if it
                    // still exists after trimming. The new one is in range because index < count
                    // was checked and the row now holds exactly count dots.
                    if (oldIndex < count && oldIndex >= 0) {
                        IndexedImageButton OldButton = (IndexedImageButton) mDots.getChildAt(oldIndex);
                        OldButton.setImageResource(R.drawable.view_carousel_dot);
                        OldButton.setContentDescription(getResources().getString(R.string.view_carousel_button_description, oldIndex + 1));
                    }

                    if (mIndex >= 0) {
                        IndexedImageButton NewButton = (IndexedImageButton) mDots.getChildAt(mIndex);
                        NewButton.setImageResource(R.drawable.view_carousel_selected_dot);
                        NewButton.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, mIndex + 1));
                    }
                }
                else {
                    // RTL: child position is count - index - 1, so with 4 dots index 0 is the last
                    // child and index 3 the first; descriptions still use index + 1.
                    if (oldIndex < count && oldIndex >= 0) {
                        IndexedImageButton OldButton = (IndexedImageButton) mDots.getChildAt(mDots.getChildCount()-oldIndex-1);
                        OldButton.setImageResource(R.drawable.view_carousel_dot);
                        OldButton.setContentDescription(getResources().getString(R.string.view_carousel_button_description, oldIndex + 1));
                    }

                    if (mIndex >= 0) {
                        IndexedImageButton NewButton = (IndexedImageButton) mDots.getChildAt(mDots.getChildCount()-mIndex-1);
                        NewButton.setImageResource(R.drawable.view_carousel_selected_dot);
                        NewButton.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, mIndex + 1));
                    }

                }

    		}
    	}
    }

    /**
     * Returns the last index passed to setDots, even while dots are hidden.
     */
    int getIndex()
    {
        return mIndex;
    }

    /**
     * Number of dots in the row; this is 0 while dots are off, once setDots has run.
     */
    int getMax()
    {

        return mDots.getChildCount();
    }

    /**
     * position is a child position in the row and must lie in [0, getMax()-1]. In RTL, a caller
     * wanting dot index i passes count - i - 1.
     */
    void clickButton(int position)
    {
        // In RTL the child position in mDots differs from the dot's index.
        mDots.getChildAt(position).performClick();
    }
}
