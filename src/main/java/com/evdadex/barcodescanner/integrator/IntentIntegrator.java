package com.evdadex.barcodescanner.integrator;

import android.app.Activity;
import android.content.Intent;

import com.evdadex.barcodescanner.CaptureActivity;
import com.evdadex.barcodescanner.CaptureActivityOverlay;
import com.evdadex.barcodescanner.config.ZXingLibConfig;

public final class IntentIntegrator {

	/**
	 * Results are matched against this code in parseActivityResult(int, int, Intent).
	 */
	public static final int REQUEST_CODE = 0x0000c0de;

	private IntentIntegrator() {
	}

	public static void initiateScan(Activity activity) {
		initiateScan(activity, null, null, null);
	}

	public static void initiateScan(Activity activity, ZXingLibConfig config) {
		initiateScan(activity, null, null, config);
	}

	public static void initiateScan(Activity activity, String desiredBarcodeFormats,
			String characterSet, ZXingLibConfig zxingLibConfig) {
		// The short overloads start CaptureActivity right away, with null formats, character set
		// or config where none is given.
		initiateScan(activity, desiredBarcodeFormats, characterSet, zxingLibConfig, true, CaptureActivity.class);
	}

	public static Intent initiateScan(Activity activity, String desiredBarcodeFormats,
			String characterSet, ZXingLibConfig zxingLibConfig, boolean start) {
		return initiateScan(activity, desiredBarcodeFormats, characterSet, zxingLibConfig, start, CaptureActivity.class);
	}

	public static Intent initiateScanOverlay(Activity activity, String desiredBarcodeFormats,
			String characterSet, ZXingLibConfig zxingLibConfig, boolean start) {
		return initiateScan(activity, desiredBarcodeFormats, characterSet, zxingLibConfig, start, CaptureActivityOverlay.class);
	}

	/**
	 * The intent is returned even when start is false, so the caller can launch it later. Any
	 * launch should use REQUEST_CODE so the result can be recognised.
	 */
	public static Intent initiateScan(Activity activity, String desiredBarcodeFormats,
			String characterSet, ZXingLibConfig zxingLibConfig, boolean start, Class<?> activityClass) {
		Intent intentScan = new Intent(activity, activityClass);
		// Null extras are still put into the intent, and their keys are present with null values.
		intentScan.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// set the desired barcode types
		intentScan.putExtra("SCAN_FORMATS", desiredBarcodeFormats);

		// set which characterSet to use
		intentScan.putExtra("CHARACTER_SET", characterSet);
		
		// pass zxing lib settings
		intentScan.putExtra("zxingLibConfig", zxingLibConfig);
		
		// start a new instance of the barcode scanning activity
		if(start){
			activity.startActivityForResult(intentScan, REQUEST_CODE);
		}

		return intentScan;
	}

	/**
	 * <p>
	 * Call this from your {@link Activity}'s
	 * {@link Activity#onActivityResult(int, int, Intent)} method.
	 * </p>
	 * 
	 * @return null if the event handled here was not related to this class, or
	 *         else an {@link IntentResult} containing the result of the scan. If
	 *         the user cancelled scanning, the fields will be null.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == REQUEST_CODE) {
			return parseActivityResult(resultCode, intent);
		}
		return null;
	}

	/**
	 * This version of {@link #parseActivityResult(int, int, Intent)} may be
	 * used instead if the original request code is not available.
	 */
	public static IntentResult parseActivityResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			return parseActivityResult(intent);
		}
		// A cancelled or failed scan gives an IntentResult whose fields are null, not a null
		// result.
		return new IntentResult(null, null);
	}

	/**
	 * This version of {@link #parseActivityResult(int, int, Intent)} may be
	 * used if an {@link Intent} is already available to represent the result.
	 */
	public static IntentResult parseActivityResult(Intent intent) {
		String barcodeFormatName;
		// The result is read from SCAN_RESULT and SCAN_RESULT_FORMAT, and either may be null.
		String contents = intent.getStringExtra("SCAN_RESULT");
		barcodeFormatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
		return new IntentResult(contents, barcodeFormatName);
	}

}
