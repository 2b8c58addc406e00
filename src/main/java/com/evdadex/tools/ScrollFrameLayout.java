/*
 * Frame layout that can force itself square. When the XML sets both android:minWidth and
 * android:minHeight so that they read "1.0px", onMeasure gives its children a square of the
 * smaller offered side.
 */
package com.evdadex.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrollFrameLayout extends FrameLayout {

	boolean square = false;
	
	public ScrollFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Square Layout
		try {
			// If either attribute is absent, getAttributeValue returns null, equals throws, and
			// square stays false.
			String minWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "minWidth");
			String minHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "minHeight");
			square = (minWidth.equals("1.0px") && minHeight.equals("1.0px")) ? true : false;
		} catch (Exception e) {}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if( !square ) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Adding 0.5 before the int cast changes nothing, so the side is min(width, height);
			// an 800 by 600 offer measures 600 by 600.
			int size = (int)((double)height + 0.5);
			if( width > size ) {
				width = height = size;
			} else {
				height = (int)((double)width + 0.5);
			}
		        super.onMeasure(
		            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Reports that horizontal scrolling is possible in either direction.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return true;
	}
}
