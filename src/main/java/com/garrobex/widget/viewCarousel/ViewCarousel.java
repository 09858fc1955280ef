/*
 * Wraps a ViewPager inflated from a layout together with a ViewCarouselOverlay drawn on top of it,
 * and keeps the two in step. Page changes reach ViewCarouselPositionListener, which passes them to
 * both listener lists and then calls notifyCurrentPage so the overlay redraws its buttons and
 * dots. Public page numbers are logical: when the default locale is RTL, setPage, getCurrentPage,
 * next and previous mirror them against the pager's item index, so logical page 0 sits at the
 * pager's last item. Overlap and margin together decide the pager's negative page margin and the
 * adapter's padding. init runs from every constructor and must come first, since it sets up the
 * adapter, pager, overlay and listener lists that every other method uses.
 */
package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Slides Carousel contains a number of views that can be swiped between. An indication of the currently active view is included.
 * <p>
 * The given Views in the Carousel are drawn over a transparent {@link ViewCarouselOverlay}, which you can modify with modal buttons to allow a user to interact with the currently active view.
 */
public class ViewCarousel extends RelativeLayout
{
	/**
	 * Bit flags for setOverlayOptions, combined with |; for example SHOW_NEXT | SHOW_BUTTONS = 0x6
	 * shows the next arrow and the dots and leaves the other controls off.
	 */
	public static final int SHOW_PREVIOUS = 0x1;
	public static final int SHOW_NEXT = 0x2;
	public static final int SHOW_BUTTONS = 0x4;
	public static final int SHOW_OKGOTIT = 0x8;
	public static final int SHOW_SKIP = 0x10;

    /**
     * Passed to {@link #setPage(int, boolean)} to tell whether the position has already been
     * reversed for an RTL locale. If not, and the current locale is RTL, the position is
     * reversed so that the user gets the illusion of the carousel working RTL.
     */
    static final boolean RTL_DONE = true;
    static final boolean RTL_NOT_DONE = false;

	/**
	 * An interface for interacting with a ViewCarousel
	 */
    public interface ViewCarouselListener
    {
    	
    	/**
    	 * Identify which action was taken when calling {@link #close(int)}
    	 */
    	 public static final int GOTIT = 1;
    	 public static final int SKIP = 2;

        /**
         * Positions passed to onPageScrolled and onPageSelected are logical pages, already
         * mirrored in RTL by ViewCarouselPositionListener, while onPageScrollStateChanged receives
         * the pager's state unchanged.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
        public void close(int closeAction);
    }
    /**
     * Bundle keys that onSaveInstanceState uses to store the parent view's state and the pager's
     * current item side by side.
     */
    private static final String SUPER_KEY = "VIEW_CAROUSEL_SUPER";
    private static final String INDEX_KEY = "VIEW_CAROUSEL_INDEX";
    /**
     * The single listener attached to the pager; it forwards every event to both lists below.
     */
    private ViewCarouselPositionListener mPageChangeListener;
    /**
     * Filled only through the deprecated add/remove methods; ViewCarouselPositionListener reads
     * this list directly through getOnPageChangeListeners.
     */
    private List<ViewPager.OnPageChangeListener> mPageChangeListeners;
    private List<ViewCarouselListener> mViewCarouselListeners;
    private ViewPager mViewPager;

    /**
     * Overlap in pixels between neighbouring pages, applied as a negative page margin; half of it
     * also goes into the adapter padding.
     */
    private int mOverlap = 0;
    /**
     * Number of pages kept alive on each side of the current one, handed straight to the pager.
     */
    private int mOffscreenPageLimit = 3;
    /**
     * Extra pixels added to half the overlap when the adapter padding is set.
     */
    private int mMargin = 0;
    private ViewCarouselAdapter mViewCarouselAdapter;
    private GestureDetector mGestureDetector;
    private SwipeListener mSwipeListener;
    private ViewCarouselOverlay mOverlay;
    private ViewCarouselClickListener mViewCarouselClickListener;

    public ViewCarousel(Context context)
    {
        super(context);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Stores the pager's raw item index rather than the logical page, so restoring it needs no RTL
     * mirroring.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle savedState = new Bundle();
        savedState.putParcelable(SUPER_KEY, superState);
        savedState.putInt(INDEX_KEY, mViewPager.getCurrentItem());
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // A state that is not exactly a Bundle did not come from onSaveInstanceState above, so it
        // goes to the parent unchanged.
        if (state.getClass() != Bundle.class)
            super.onRestoreInstanceState(state);

        else
        {
            Bundle savedState = (Bundle)state;
            Parcelable superState = savedState.getParcelable(SUPER_KEY);
            super.onRestoreInstanceState(superState);

            // A missing index falls back to item 0; the overlay is refreshed right after so its
            // buttons and dots match the restored item.
            int index = savedState.getInt(INDEX_KEY, 0);
            mViewPager.setCurrentItem(index);
            notifyCurrentPage();
        }
    }

    /**
     * Wraps the caller's Adapter inside the carousel's own adapter, which is what the pager
     * actually receives.
     */
    public void setAdapter(Adapter adapter) 
    {
    	mViewCarouselAdapter.setAdapter(adapter);
    	mViewPager.setAdapter(mViewCarouselAdapter);

        // Reverse the RTL locales, they work the opposite way
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {setPage(0);}
    	// In RTL, setPage(0) above has already moved the pager to its last item, so the overlay is
    	// told that item and the user first sees logical page 0.
    	mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
    }

    /**
     * Order matters: the adapter exists before its padding is set, the layout is inflated before
     * findViewById, and the overlay is found before setOverlayPadding and setListener use it. With
     * mOverlap and mMargin still 0, the first adapter padding and page margin are both 0.
     */
    private void init(Context context)
    {
    	mViewCarouselAdapter = new ViewCarouselAdapter(this);
    	mViewCarouselAdapter.setPadding(mOverlap / 2 + mMargin);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.view_carousel_layout, mViewPager));

            mViewPager = (ViewPager) findViewById(R.id.slides_pager);
            mPageChangeListener = new ViewCarouselPositionListener(this);
            mViewPager.setOnPageChangeListener(mPageChangeListener);

            mViewPager.setOffscreenPageLimit(mOffscreenPageLimit);
            mViewPager.setPageMargin(mOverlap * (-1));

        mViewCarouselClickListener = new ViewCarouselClickListener(this);
        mOverlay = (ViewCarouselOverlay) findViewById(R.id.slides_overlay);
        // Default overlay padding comes from a dimension resource; the setOverlayPadding methods
        // can replace it later.
        setOverlayPadding(getResources().getDimensionPixelSize(R.dimen.view_carousel_overlay_padding));
        mOverlay.setListener(mViewCarouselClickListener);
        // At start only the dots are on: both arrows are made invisible and Ok Got it and Skip are
        // switched off until setOverlayOptions adds their flags.
        mOverlay.setDisplayOptions(ViewCarousel.SHOW_BUTTONS);

        mSwipeListener = new SwipeListener();
        // The detector only ever receives touchpad events, passed in from onGenericMotionEvent.
        mGestureDetector = new GestureDetector(this.getContext(), mSwipeListener);

        mPageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();
        mViewCarouselListeners = new ArrayList<ViewCarouselListener>();
    }

    /**
     * Moves one item with animation in whichever direction reads as forward: +1 in LTR, -1 in RTL
     * where logical pages are mirrored. What happens past either end is left to the pager.
     */
    void next() 
    {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);}
        else{mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);}
    }

    void previous()
    {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);}
        else{mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);}
    }

    /**
     * Public entry point that takes a logical page, so the overload below applies RTL mirroring.
     */
    public void setPage(int position) {setPage(position,RTL_NOT_DONE );}

    /**
     * Clamps the position into [0, count-1] and mirrors it unless the locale is LTR or rtl is
     * RTL_DONE. With 5 pages in RTL: position 1 selects item 5-1-1 = 3, position -2 selects item 4
     * (the mirror of 0), and position 9 selects item 0 (the mirror of 4).
     */
    void setPage(int position, boolean rtl) {

        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR || rtl == RTL_DONE )
        {
            if (position < 0) {mViewPager.setCurrentItem(0);}
            else if (position >= mViewCarouselAdapter.getCount()){mViewPager.setCurrentItem(mViewCarouselAdapter.getCount()-1);}
            else{mViewPager.setCurrentItem(position);}
        }
        else
        {
            if (position < 0) {mViewPager.setCurrentItem(mViewCarouselAdapter.getCount()-1);}
            else if (position >= mViewCarouselAdapter.getCount()){mViewPager.setCurrentItem(0);}
            else{mViewPager.setCurrentItem(mViewCarouselAdapter.getCount() - position -1);}
        }
    }

    /**
     * Hands the close action, GOTIT or SKIP, to every ViewCarouselListener; the carousel itself
     * hides or removes nothing.
     */
    public void close(int closeAction)
    {
    	for (ViewCarouselListener listener : mViewCarouselListeners)
            listener.close(closeAction);
    }
    
    public int getPageCount() 
    {
    	return mViewCarouselAdapter.getCount();
    }

    /**
     * Converts the pager item to a logical page. In RTL with 5 pages, item 3 reports page 5-3-1 =
     * 1, the inverse of setPage.
     */
    public int getCurrentPage() 
    {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {return mViewPager.getCurrentItem();}
        else{return (mViewCarouselAdapter.getCount()-mViewPager.getCurrentItem()-1);}
    }

    /**
     * Passes the raw pager item, not the logical page, because the overlay does its own RTL
     * handling.
     */
    void notifyCurrentPage()
    {
    	mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
    }

    ViewPager getViewPager() 
	{
		return mViewPager;
	}

	/**
	 * Negative overlap becomes 0. Overlap 40 with margin 10 gives a page margin of -40 and adapter
	 * padding 40/2 + 10 = 30; an odd overlap such as 5 loses its remainder, giving 2 + margin.
	 */
	public void setOverlap(int overLap)
    {
        if (overLap < 0)
        {
            overLap = 0;
        }
        mOverlap = overLap;
        mViewPager.setPageMargin(mOverlap * (-1));
        if (mViewCarouselAdapter != null)
        {
        	mViewCarouselAdapter.setPadding(overLap / 2 + mMargin);
        }
    }

    /**
     * Stores the clamped margin and then reapplies the current overlap, because the adapter
     * padding depends on both values.
     */
    public void setMargin(int margin)
    {
        if (margin < 0)
        {
        	margin = 0;
        }
        mMargin = margin;
        setOverlap(mOverlap);
    }

    public int getMargin() 
	{
		return mMargin;
	}

	/**
	 * Negative flags become 0, which hides every control. The overlay is then refreshed at once,
	 * so per-page rules such as Ok Got it on the last page apply without waiting for a page
	 * change.
	 */
	public void setOverlayOptions(int flags)
    {
    	if (flags < 0)
    	{
    		flags = 0;
    	}
    	mOverlay.setDisplayOptions(flags);
        if (mViewPager != null && mViewCarouselAdapter != null )
        {
            mOverlay.notifyCurrentPage(mViewPager.getCurrentItem(), mViewCarouselAdapter.getCount());
        }
    }

    public void setOverlayPadding(int padding)
    {
    	mOverlay.setPadding(padding);
    }

    public void setOverlayPaddingDp(int padding)
    {
        mOverlay.setPaddingDp(padding);
    }

    public void setOverlayPadding(int left, int top, int right, int bottom)
    {
        mOverlay.setPadding(left, top, right, bottom);
    }

    public void setOverlayPaddingDp(int left, int top, int right, int bottom)
    {
    	mOverlay.setPaddingDp(left, top, right, bottom);
    }

    public int getOverlap() 
	{
		return mOverlap;
	}

	/**
	 * Negative limits become 0 before reaching the pager. getOffscreenPageLimit returns this
	 * stored value even if the pager enforces its own minimum.
	 */
	public void setOffscreenPageLimit(int limit) 
    {
		if (limit < 0)
    	{
    		limit = 0;
    	}
		mOffscreenPageLimit = limit;
        mViewPager.setOffscreenPageLimit(mOffscreenPageLimit);
    }

    public int getOffscreenPageLimit()
    {
        return mOffscreenPageLimit;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Only touchpad events go to the gesture detector. When it reports a gesture, a
        // SwipeListener direction of 3 calls next() and 4 calls previous(). Every generic motion
        // event is reported as handled, whatever its source.
        if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD))
        {
            if (mGestureDetector.onTouchEvent(event))
            {

                if (mSwipeListener.getDirection() == 3)
                {
                    next();
                }
                else if(mSwipeListener.getDirection() == 4)
                {
                    previous();
                }
            }
        }
        return true;
    }

    /**
     * @deprecated Use {@link #addViewCarouselListener(ViewCarouselListener)} instead.
     */
    @Deprecated
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        // Listeners added here get the same callbacks as ViewCarouselListeners, with RTL positions
        // already converted.
        mPageChangeListeners.add(listener);
    }

    /**
     * @deprecated Use {@link #removeViewCarouselListener(ViewCarouselListener)} instead.
     */
    @Deprecated
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mPageChangeListeners.remove(listener);
    }

    /**
     * @deprecated Use {@link #clearViewCarouselListeners()} instead.
     */
    @Deprecated
    public void clearOnPageChangeListeners()
    {
        mPageChangeListeners.clear();
    }

    /**
     * Returns the live list, not a copy, so ViewCarouselPositionListener iterates the same list
     * that add, remove and clear change.
     */
    List<ViewPager.OnPageChangeListener> getOnPageChangeListeners()
    {
        return mPageChangeListeners;
    }

    public void addViewCarouselListener(ViewCarouselListener listener)
    {
        mViewCarouselListeners.add(listener);
    }

    public void removeViewCarouselListener(ViewCarouselListener listener)
    {
    	mViewCarouselListeners.remove(listener);
    }

    public void clearViewCarouselListeners()
    {
    	mViewCarouselListeners.clear();
    }



    List<ViewCarouselListener> getViewCarouselListeners()
    {
    	return mViewCarouselListeners;
    }
}
