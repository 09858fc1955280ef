/*
 * Turns one touch gesture into a page move for the carousel. onDown clears the direction, and
 * onFling sets it from the horizontal velocity and the locale's layout direction. The caller reads
 * getDirection after the gesture. The value stays until the next down event, so it has to be read
 * before another gesture begins.
 */
package com.garrobex.widget.viewCarousel;

import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Reads horizontal flings for {@link ViewCarousel}: {@link #getDirection()} gives 3 for a swipe
 * towards the next page, 4 towards the previous one and 0 otherwise.
 */
class SwipeListener extends GestureDetector.SimpleOnGestureListener
{
    private int mDirection = 0;

    int getDirection()
    {
        return mDirection;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // A new gesture starts without a direction, so the down event moves no page
        mDirection = 0;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A fling counts as a swipe only when its horizontal speed is strictly larger. A tie such
        // as 500 and -500 falls here and moves no page.
        if (Math.abs(velocityX) <= Math.abs(velocityY))
        {
            mDirection = 0;
            return false;
        }

        // The content follows the finger: a fling to the left shows the pager item on the right,
        // which is the next page in LTR and the previous one in RTL (pages run in reverse there)
        boolean toRightItem = velocityX < 0;
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
            toRightItem = !toRightItem;
        mDirection = toRightItem ? 3 : 4;
        return true;
    }
}
