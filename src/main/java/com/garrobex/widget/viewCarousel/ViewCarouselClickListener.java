/*
 * Routes clicks from the carousel overlay to the ViewCarousel passed in. Dots jump to their stored
 * page, the next and previous buttons step, and the two closing buttons end the carousel, each
 * with its own listener code.
 */
package com.garrobex.widget.viewCarousel;

import android.view.View;

/**
 * Handles the clicks on the buttons and dots of a {@link ViewCarouselOverlay}
 */
public class ViewCarouselClickListener implements View.OnClickListener
{
    private ViewCarousel mViewCarousel;

    public ViewCarouselClickListener(ViewCarousel viewCarousel)
    {
        mViewCarousel = viewCarousel;
    }

    @Override
    public void onClick(View view)
    {
        // The dot test comes before the id tests, so an IndexedImageButton is never matched by id.
        // A view whose id is none of these does nothing.
        int id = view.getId();

        // A dot keeps the pager item it stands for, so no RTL mirroring is needed
        if (view instanceof IndexedImageButton)
            mViewCarousel.setPage(((IndexedImageButton) view).getIndex(), ViewCarousel.RTL_DONE);

        else if (id == R.id.slidesOverlayButtonNext)
            mViewCarousel.next();

        else if (id == R.id.slidesOverlayButtonPrevious)
            mViewCarousel.previous();

        else if (id == R.id.slidesOverlayButtonOkGotIt)
            mViewCarousel.close(ViewCarousel.ViewCarouselListener.GOTIT);

        else if (id == R.id.slidesOverlayButtonSkip)
            mViewCarousel.close(ViewCarousel.ViewCarouselListener.SKIP);
    }
}
