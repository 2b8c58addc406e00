/*
 * Lays children out left to right in rows, wraps to a new row when the next child does not fit,
 * and centers each row. onMeasure measures every visible child, puts a MATCH_PARENT child on a row
 * of its own, and sizes the layout from the widest row and the summed row heights. onLayout then
 * works out each row's left offset in one pass and places the children in a second pass. Children
 * are spaced PAD_H apart across and PAD_V apart down.
 */
package com.evdadex.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {
    private static final int PAD_H = 20;
    private static final int PAD_V = 20;

    public FlowLayout (Context context) {
        super(context);
    }

    public FlowLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        List<View> fullRowViews = new ArrayList<View>();
        View view;
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // This is larger than any row width, so after a MATCH_PARENT child the next child always
        // starts a new row.
        int very_big_number = 1 + w;

        int count = getChildCount();
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int s = 0;
        int mw = 0;
        int mh = 0;

        // Under AT_MOST, children may use at most the available height; otherwise their height is
        // left unspecified.
        int mh_childSpec; //measure height
        if ( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST )
            mh_childSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        else
            mh_childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for(int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view.getVisibility() == GONE)
                continue;

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            Boolean fill = false;
            if ( lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT ) // MATCH_PARENT children take a whole row
                fill = true;

            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), mh_childSpec);

            s = view.getMeasuredWidth();

            // To wrap, y moves down by the tallest child of the finished row (mh already includes
            // PAD_V) and x returns to the left padding.
            if ( l + s > w || fill ) {
                l = getPaddingLeft();
                t += mh;
                mh = 0;
            }

            // l is the next x position, so mw ends as the widest row's right edge plus one
            // trailing PAD_H, which is removed after the loop.
            l += s + PAD_H;
            mw = Math.max(mw, l);
            mh = Math.max(mh, view.getMeasuredHeight() + PAD_V);

            // This view is measured again at the final width after the loop.
            if ( fill ) {
                l = very_big_number;
                fullRowViews.add(view);
            }
        }

        if ( mw >= PAD_H )
            mw -= PAD_H;

        // Only the height mode is checked, and it decides both sizes: UNSPECIFIED wraps to the
        // content, AT_MOST shrinks to the content within the limit, and EXACTLY keeps w and h as
        // computed above, without padding.
        if ( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ) {
            h = t + mh;
            w = mw;
        }
        else if ( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ) {
            if ( t + mh < h )
                h = t + mh;
            if ( mw < w )
                w = mw;
        }

        // MATCH_PARENT children are measured again at exactly the final width, so they fill their
        // row.
        for (View v : fullRowViews)
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), mh_childSpec);

        setMeasuredDimension(w, h);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        if (count <= 0)
            return;

        int n = 0;
        int w = right - left - getPaddingLeft() - getPaddingRight();

        // l[n] builds up row n's width and is then replaced by that row's left offset. A wide
        // first child can wrap before any row is filled, so up to count + 1 entries may be used.
        int [] l = new int[count + 1];
        l[0] = getPaddingLeft() + PAD_H;

        View view;
        int s;
        for(int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view.getVisibility() == GONE)
                continue;

            s = view.getMeasuredWidth();

            // If the row is full, the leading and trailing PAD_H are removed to get the row width
            // (which includes the left padding), and half of the free space is stored as the row's
            // offset.
            if ( l[n] + s - PAD_H > w ) {
                l[n] -= 2 * PAD_H;
                l[n] = (w - l[n]) / 2;
                n++;
                l[n] = getPaddingLeft() + PAD_H;
            }

            l[n] += s + PAD_H;

        }

        // Example: w = 300 with two 100-pixel children gives l = 20 + 120 + 120 = 260, a row of
        // 260 - 40 = 220 and an offset of (300 - 220) / 2 = 40.
        l[n] = (w - (l[n] - 2 * PAD_H)) / 2;

        // x starts at row 0's offset, after the left padding.
        int x = getPaddingLeft() + l[0];
        int y = getPaddingTop();
        int mh = 0;
        int nLine = 0;
        for(int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view.getVisibility() == GONE)
                continue;

            final int childw = view.getMeasuredWidth();
            final int childh = view.getMeasuredHeight();

            // On each wrap, y moves down by the previous row's tallest child plus PAD_V, and x
            // starts at the next row's stored offset.
            if ( x + childw > w ) {
                nLine++;
                x = getPaddingLeft() + l[nLine];
                y += mh;
                mh = 0;
            }

            view.layout(x, y, x + childw, y + childh);

            x += childw + PAD_H;
            mh = Math.max(mh, view.getMeasuredHeight() + PAD_V);

        }
    }

}
