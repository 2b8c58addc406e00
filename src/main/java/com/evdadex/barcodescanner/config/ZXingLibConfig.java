package com.evdadex.barcodescanner.config;

import java.io.Serializable;

/**
 * Scanner settings passed to the capture activity in the "zxingLibConfig" extra.
 */
public class ZXingLibConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	// Turn the camera torch on while scanning, where the camera has one.
	public boolean useFrontLight = false;

	// Show the Options button, which returns result code 1 to the caller.
	public boolean showOptions = false;
}
