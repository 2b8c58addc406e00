package com.evdadex.barcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

/**
 * The scanner that IntentIntegrator starts: camera preview with the viewfinder; the result goes
 * back in SCAN_RESULT and SCAN_RESULT_FORMAT, Back cancels, Options (when asked for) returns 1.
 */
public class CaptureActivity extends CaptureActivityBase {
	private ViewfinderView viewfinderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.zxinglib_preview_view);
		surfaceHolder = surfaceView.getHolder();
		viewfinderView = (ViewfinderView) findViewById(R.id.zxinglib_viewfinder_view);
		findViewById(R.id.zxinglib_options).setVisibility(config.showOptions ? View.VISIBLE : View.GONE);
	}

	/** The Options button: result code 1 tells the caller to show its own menu. */
	public void onOptions(View v) {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	protected void drawResultBitmap(Bitmap barcode) {
		super.drawResultBitmap(barcode);
		viewfinderView.drawResultBitmap(barcode);
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}
}
