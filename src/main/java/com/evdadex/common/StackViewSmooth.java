/*
 * A StackViewAuto that, before each showNext or showPrevious, uses reflection to overwrite two
 * private fields of the platform StackView, mYVelocity with 200 and mSwipeThreshold with 1, and
 * then delegates to the superclass.
 */
package com.evdadex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.StackView;

import java.lang.reflect.Field;

public class StackViewSmooth extends StackViewAuto { 
	public StackViewSmooth(Context context, AttributeSet attr) {
		super(context, attr);  
	} 

	@Override
	public void showNext() {
		clearVelocity();
		setSwipeThreshold();
		super.showNext();
	}

	@Override
	public void showPrevious() {
		clearVelocity();
		setSwipeThreshold();
		super.showPrevious();
	}

	/**
	 * Touch and generic motion events pass straight to the superclass unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return super.onGenericMotionEvent(event);
	}
	
	/**
	 * Any failure to find or set the field is ignored, and the transition proceeds with the
	 * superclass's own values.
	 */
	private void clearVelocity() {
		try {
			Field mYVelocityField = StackView.class.getDeclaredField("mYVelocity");
			mYVelocityField.setAccessible(true);
			mYVelocityField.setInt(this, 200);
		} catch (Exception Error) {
		}
	}

	private void setSwipeThreshold() {
		try {
			Field mSwipeThresholdField = StackView.class.getDeclaredField("mSwipeThreshold");
			mSwipeThresholdField.setAccessible(true);
			mSwipeThresholdField.setInt(this, 1);
		} catch (Exception Error) {
		}
	}
	
}
