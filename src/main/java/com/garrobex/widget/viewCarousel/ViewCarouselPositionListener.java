package com.garrobex.widget.viewCarousel;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * A {@link ViewPager.OnPageChangeListener} to reflect current page changes to a {@link ViewCarouselOverlay}
 */
class ViewCarouselPositionListener implements ViewPager.OnPageChangeListener
{
    /**
     * Forwards pager events to the deprecated OnPageChangeListeners first and then to the
     * ViewCarouselListeners.
     */
    private ViewCarousel mViewCarousel;

    public ViewCarouselPositionListener(ViewCarousel viewCarousel)
    {
        mViewCarousel = viewCarousel;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // notify registered listeners (deprecated OnPageChangeListeners)

        // Report the carousel's page instead of the pager position when locale is RTL
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) { position = mViewCarousel.getCurrentPage();}

        // In RTL the position was replaced above by the carousel's current logical page, while
        // positionOffset and positionOffsetPixels stay in pager direction.
        List<ViewPager.OnPageChangeListener> listeners = mViewCarousel.getOnPageChangeListeners();
        for (ViewPager.OnPageChangeListener listener : listeners)
        	listener.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // notify registered listeners (ViewCarouselListeners)
        List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getViewCarouselListeners();
        for (ViewCarousel.ViewCarouselListener viewCarouselListener : viewCarouselListeners)
            viewCarouselListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        // notify registered listeners (deprecated OnPageChangeListeners)
        // Invert position if locale is RTL
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) { position = mViewCarousel.getCurrentPage();}

        // In RTL the position comes from getCurrentPage, not from the argument, so both listener
        // kinds see logical pages.
        List<ViewPager.OnPageChangeListener> listeners = mViewCarousel.getOnPageChangeListeners();
        for (ViewPager.OnPageChangeListener listener : listeners)
        	listener.onPageSelected(position);

        // notify registered listeners (ViewCarouselListeners)
        List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getViewCarouselListeners();
        for (ViewCarousel.ViewCarouselListener viewCarouselListener : viewCarouselListeners)
            viewCarouselListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // notify registered listeners (deprecated OnPageChangeListeners)
        List<ViewPager.OnPageChangeListener> listeners = mViewCarousel.getOnPageChangeListeners();
        for (ViewPager.OnPageChangeListener listener : listeners)
        	listener.onPageScrollStateChanged(state);

        // notify registered listeners (ViewCarouselListeners)
        List<ViewCarousel.ViewCarouselListener> viewCarouselListeners = mViewCarousel.getViewCarouselListeners();
        for (ViewCarousel.ViewCarouselListener viewCarouselListener : viewCarouselListeners)
            viewCarouselListener.onPageScrollStateChanged(state);

        // This is the only place the position listener refreshes the overlay. It runs after every
        // listener, so buttons and dots change when the scroll state changes, not on each
        // selection.
        mViewCarousel.notifyCurrentPage();
    }
}
