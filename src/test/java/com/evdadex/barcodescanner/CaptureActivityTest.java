package com.evdadex.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evdadex.barcodescanner.config.ZXingLibConfig;
import com.evdadex.barcodescanner.integrator.IntentIntegrator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** J24: camera preview frames are decoded into the scan result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	/** Frames come as time passes, so that a screen left animating by an earlier test cannot hold this one's start. */
	@Before
	public void framesComeAsTimePasses() {
		ShadowChoreographer.setPaused(true);
	}


	/** Starts the scanner for a scan intent, with the camera allowed and its surface made. */
	public static CaptureActivity start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		// the device creates the preview surface
		SurfaceView view = c.get().findViewById(R.id.zxinglib_preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(view.getHolder());
		}
		return c.get();
	}

	static CaptureActivity start(ZXingLibConfig config) {
		Activity caller = Robolectric.setupActivity(Activity.class);
		return start(IntentIntegrator.initiateScan(caller, null, null, config, false));
	}

	/** The camera hands the scanner a preview frame. */
	public static void feed(CaptureActivity a, byte[] frame) {
		shadowOf(a.camera).invokePreviewCallback(frame);
	}

	/** A 640x480 NV21 preview frame of a portrait camera holding the barcode. */
	public static byte[] frame(String text, BarcodeFormat format) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 200);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 255);
		for (int i = 0; i < m.getWidth(); i++) {
			for (int j = 0; j < m.getHeight(); j++) {
				nv21[(40 + i) * 640 + 220 + j] = m.get(i, j) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}

	@Test
	public void frameWithUpcGivesResult() throws Exception {
		CaptureActivity a = start(new ZXingLibConfig());
		feed(a, new byte[640 * 480 * 3 / 2]);
		assertEquals(false, a.isFinishing());
		feed(a, frame("036000291452", BarcodeFormat.UPC_A));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("036000291452", shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));
		assertEquals("UPC_A", shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
	}
}
