package com.evdadex.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dimmed border around the framing rectangle and a red line
 * across it while scanning, or the frame that gave the result.
 */
public final class ViewfinderView extends View {
	private static final int MASK_COLOR = 0x60000000;
	private static final int LASER_COLOR = 0xffcc0000;
	private final Paint paint = new Paint();
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Rect frame = new Rect(width / 8, height / 4, width * 7 / 8, height * 3 / 4);
		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		if (resultBitmap != null) {
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {
			paint.setColor(LASER_COLOR);
			int middle = frame.centerY();
			canvas.drawRect(frame.left, middle - 1, frame.right, middle + 2, paint);
		}
	}

	/** Back to scanning: clears the result frame. */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/** Shows the frame that gave the result inside the framing rectangle. */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
