/*
 * A ViewPager whose swiping can be locked. While it is locked and holds fewer than three child
 * views, touch handling, touch interception and horizontal scroll checks all return false.
 * Otherwise the normal ViewPager behaviour applies.
 */
package com.evdadex.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ResrictedViewPager extends ViewPager {
    public ResrictedViewPager(Context context) { super(context); }
    public ResrictedViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Locked from construction; with three or more children the lock has no effect.
     */
    private boolean swipeLocked = true;
    public boolean getSwipeLocked() { return this.swipeLocked; }
    public void setSwipeLocked(boolean locked) { this.swipeLocked = locked; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (this.swipeLocked && getChildCount() < 3) ? false : super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (this.swipeLocked && getChildCount() < 3) ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return (this.swipeLocked && getChildCount() < 3) ? false : super.canScrollHorizontally(direction);
    }
}
