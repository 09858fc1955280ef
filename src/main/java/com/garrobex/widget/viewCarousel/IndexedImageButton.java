/*
 * Lets a dot button carry a plain int, 0 until setIndex is called, which ViewCarouselClickListener
 * reads back on a click to choose the page.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.widget.ImageButton;

/**
 * An {@link ImageButton} that keeps an index, such as the pager item a dot stands for
 */
class IndexedImageButton extends ImageButton
{
    private int mIndex = 0;

    public IndexedImageButton(Context context)
    {
        super(context);
    }

    void setIndex(int index)
    {
        mIndex = index;
    }

    int getIndex()
    {
        return mIndex;
    }
}
