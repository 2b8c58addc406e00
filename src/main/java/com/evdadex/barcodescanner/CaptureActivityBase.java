package com.evdadex.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.evdadex.barcodescanner.camera.PlanarYUVLuminanceSource;
import com.evdadex.barcodescanner.config.ZXingLibConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the camera on the subclass's surfaceHolder, decodes its preview frames with zxing and hands
 * the text to returnResult. Subclasses set their own layout, the surfaceHolder and the viewfinder.
 */
public abstract class CaptureActivityBase extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	protected SurfaceHolder surfaceHolder;
	protected ZXingLibConfig config;
	protected Camera camera;
	private boolean hasSurface = false;
	private boolean scanning = false;
	private String resultFormat;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		config = (ZXingLibConfig) intent.getSerializableExtra("zxingLibConfig");
		if (config == null) {
			config = new ZXingLibConfig();
		}
		// SCAN_FORMATS: comma separated zxing format names, none for all formats
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		String formats = intent.getStringExtra("SCAN_FORMATS");
		if (formats != null) {
			List<BarcodeFormat> list = new ArrayList<BarcodeFormat>();
			for (String f : formats.split(",")) {
				list.add(BarcodeFormat.valueOf(f.trim()));
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
		}
		String characterSet = intent.getStringExtra("CHARACTER_SET");
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!hasCameraPermission()) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}
		if (hasSurface) {
			openCamera();
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (hasCameraPermission()) {
			if (hasSurface) {
				openCamera();
			}
		} else {
			// No camera, no scan: the caller gets RESULT_CANCELED
			finish();
		}
	}

	private boolean hasCameraPermission() {
		return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera() {
		if (camera != null || !hasCameraPermission()) {
			return;
		}
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			if (config.useFrontLight && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}
			camera.setDisplayOrientation(getRotation());
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
			resetCamera();
		} catch (Exception e) {
			// The camera is missing or taken
			finish();
		}
	}

	// The sensor is landscape: in portrait the preview and the frames are turned by 90 degrees.
	private int getRotation() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
	}

	/** Starts decoding the preview frames again, after a result. */
	public void resetCamera() {
		scanning = true;
		resetStatusView();
		drawViewfinder();
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!scanning) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		int rotation = getRotation();
		int width = rotation == 0 ? size.width : size.height;
		int height = rotation == 0 ? size.height : size.width;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, width, height, false, rotation, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			reader.reset();
		}
		scanning = false;
		resultFormat = result.getBarcodeFormat().name();
		drawResultBitmap(source.renderCroppedGreyscaleBitmap());
		if (!returnResult(result.getText())) {
			resetCamera();
		}
	}

	/**
	 * Handles a decoded text; false goes on scanning. By default hands the text and its format to
	 * the caller and closes.
	 */
	protected boolean returnResult(String text) {
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", text);
		intent.putExtra("SCAN_RESULT_FORMAT", resultFormat);
		setResult(RESULT_OK, intent);
		finish();
		return true;
	}

	public abstract ViewfinderView getViewfinderView();

	public abstract void drawViewfinder();

	/** Shows the frame that gave the result; subclasses draw it on their viewfinder. */
	protected void drawResultBitmap(Bitmap barcode) {
	}

	/** Back to the scanning state; subclasses show their viewfinder again. */
	protected void resetStatusView() {
	}
}
