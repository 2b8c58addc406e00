package com.evdadex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.StackView;

/**
 * A StackView that steps to its next card by itself every few seconds while it is shown.
 */
public class StackViewAuto extends StackView {
	private static final long STEP_DELAY = 4000;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 1)
				showNext();
			postDelayed(this, STEP_DELAY);
		}
	};

	public StackViewAuto(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(step, STEP_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(step);
		super.onDetachedFromWindow();
	}
}
