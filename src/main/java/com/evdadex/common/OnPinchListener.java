/*
 * Lets an ImageView be panned with one finger and pinch-zoomed with two by editing its image
 * matrix on each touch event. A gesture start stores the current matrix in savedMatrix and its
 * anchor in startPoint. Each move rebuilds the matrix from that snapshot plus the total offset or
 * scale so far, so changes do not compound. AdjustMatrix separately fits the drawable centred in
 * the view, capped at the maximum zoom.
 */
package com.evdadex.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class OnPinchListener implements View.OnTouchListener {

	Matrix savedMatrix = new Matrix();

	int mode = 0;
	static final float maxZoom = 10;
	static final float minZoom = 0.2f;

	final int modeNONE = 0;
	final int modeDRAG = 1;
	final int modeZOOM = 2;

	/**
	 * Holds the drag origin in drag mode and the pinch midpoint, used as the scale pivot, in zoom
	 * mode.
	 */
	PointF startPoint = new PointF();

	/**
	 * Finger spacing at the pinch start; the new spacing divided by it gives the scale step.
	 */
	float oldDist = 1;

	public OnPinchListener(Context context) {

	}

	public static void AdjustMatrix(View v) {
		try {
			// Any failure, such as a view that is not an ImageView or has no drawable, leaves the
			// view unchanged.
			ImageView imageView = (ImageView) v;
			Matrix matrix = new Matrix(imageView.getImageMatrix());

			int w = imageView.getDrawable().getIntrinsicWidth();
			int h = imageView.getDrawable().getIntrinsicHeight();

			RectF drawableRect = new RectF(0, 0, w, h);
			RectF viewRect = new RectF(0, 0, imageView.getWidth(),
					imageView.getHeight());
			// Fit factor for the whole drawable; a 10 by 10 drawable in a 200 by 200 view gives
			// 20.
			float factSC = Math.min(viewRect.width() / drawableRect.width(),
					viewRect.height() / drawableRect.height());

			// Above the cap the target is shrunk: with factor 20, rS is 10 and the view rectangle
			// is inset 50 on each side, leaving 100 by 100, a scale of 10.
			if (factSC > maxZoom) {
				float rS = factSC - maxZoom;
				viewRect.inset((rS * drawableRect.width()) / 2,
						(rS * drawableRect.height()) / 2);
			}

			matrix.setRectToRect(drawableRect, viewRect,
					Matrix.ScaleToFit.CENTER);

			if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
			}

			imageView.setImageMatrix(matrix);
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float scale;
		float[] valsNorm = new float[9];

		ImageView imageView = (ImageView) v;
		Matrix matrix = new Matrix(imageView.getImageMatrix());

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			mode = modeDRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = getSpacing(event);
			// Fingers closer than 10 pixels do not start a zoom, which keeps oldDist away from
			// tiny divisors.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				getMidPoint(startPoint, event);
				mode = modeZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; a remaining finger does not drag until a new
		// first-finger down event.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = modeNONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == modeDRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY()
						- startPoint.y);
			} else if (mode == modeZOOM) {
				float newDist = getSpacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					scale = newDist / oldDist;

					matrix.getValues(valsNorm);
					// The current scale is read from the snapshot, since matrix was just reset to
					// it.
					float cScale = valsNorm[Matrix.MSCALE_X];
					float tScale = scale * cScale;

					// The step is clamped so the total stays within 0.2 to 10; with cScale 8 and
					// scale 1.5, tScale 12 exceeds 10 and scale becomes 1.25.
					if (tScale > maxZoom) {
						scale = maxZoom / cScale;
					} else if (tScale < minZoom) {
						scale = minZoom / cScale;
					}

					matrix.postScale(scale, scale, startPoint.x, startPoint.y);
				}
			}
			break;
		}

		// The image matrix only takes effect in MATRIX scale type, so it is forced on every event.
		if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		}

		imageView.setImageMatrix(matrix);
		// Returning true consumes every event, so the following move events keep arriving.
		return true;
	}

	private float getSpacing(MotionEvent event) {
		// Only pointers 0 and 1 are measured; further fingers are ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void getMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

}
