/*
 * Feeds a ViewPager with the views of a plain Adapter, and reaches the pager through the
 * ViewCarousel given at construction. instantiateItem maps the pager position to an adapter
 * position, pads that view and adds it to the container. destroyItem takes the view out again.
 * isViewFromObject works because the view itself is the key object returned. setAdapter has to
 * come before the pager asks for items, since instantiateItem reads mAdapter directly.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.Locale;

/**
 * A {@link PagerAdapter} showing the items of an {@link Adapter}, which are the page views themselves.
 * In an RTL locale the pages run in reverse: pager item i shows adapter item count-i-1.
 */
class ViewCarouselAdapter extends PagerAdapter
{
    private ViewCarousel mViewCarousel;
    private Adapter mAdapter;
    /**
     * Only left and right are set from this value; applyPadding keeps each view's own top and
     * bottom padding.
     */
    private int mPadding = 0;

    public ViewCarouselAdapter(ViewCarousel viewCarousel)
    {
        mViewCarousel = viewCarousel;
    }

    void setAdapter(Adapter adapter)
    {
        mAdapter = adapter;
    }

    /**
     * Left and right padding of every page; pages already in the pager take it at once.
     */
    void setPadding(int padding)
    {
        mPadding = padding;
        // ViewCarousel.init calls this before its pager exists
        ViewPager pager = mViewCarousel.getViewPager();
        if (pager != null)
        {
            for (int i = 0; i < pager.getChildCount(); i++)
                applyPadding(pager.getChildAt(i));
        }
    }

    private void applyPadding(View page)
    {
        page.setPadding(mPadding, page.getPaddingTop(), mPadding, page.getPaddingBottom());
    }

    @Override
    public int getCount()
    {
        // A null adapter gives an empty pager, so the pager asks for no items before setAdapter.
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // For example, with 5 items in RTL, pager position 0 shows adapter item 4 and position 4
        // shows item 0.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
            position = getCount() - position - 1;

        View page = (View) mAdapter.getItem(position);
        applyPadding(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // A page view can only have one parent, so it leaves the pager before it is shown again
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
