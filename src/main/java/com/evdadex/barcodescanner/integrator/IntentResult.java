package com.evdadex.barcodescanner.integrator;

/**
 * The text and the zxing format name (e.g. "QR_CODE", "UPC_A") of a scan; both null when the scan
 * was cancelled.
 */
public final class IntentResult {

	private final String contents;
	private final String formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}

	public String getFormatName() {
		return formatName;
	}
}
