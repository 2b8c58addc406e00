package com.evdadex.barcodescanner;

/**
 * The scanner for quick scans from the shopping lists: the same screen as CaptureActivity, as its
 * own activity.
 */
public class CaptureActivityOverlay extends CaptureActivity {
}
