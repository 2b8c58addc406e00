/*
 * Tests the Scan screen's round trip through the barcode scanner. The scan helper grants the
 * camera, starts ScanInfo, takes the activity it launched for a result, runs the scanner on that
 * intent, then either feeds it one synthetic frame or presses its options view, and hands the
 * scanner's result code and intent back to ScanInfo. Each test checks what ScanInfo did with that
 * result: a UPC starts item details, a message QR shows its text, and the options path shows a
 * menu that draws the user's own QR.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdadex.barcodescanner.CaptureActivity;
import com.evdadex.barcodescanner.CaptureActivityTest;
import com.evdadex.common.api.Credentials;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** J23: Scan starts the scanner and acts on what it read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanInfoTest {
	/** Frames come as time passes, so that a screen left animating by an earlier test cannot hold this one's start. */
	@Before
	public void framesComeAsTimePasses() {
		ShadowChoreographer.setPaused(true);
	}


	/** Starts Scan, lets the scanner read a camera frame of the barcode and hands its result back. */
	static ScanInfo scan(String text, BarcodeFormat format) throws Exception {
		// Granted before setup, because ScanInfo starts the scanner during setup and a started
		// activity is read right after.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScanInfo scan = Robolectric.setupActivity(ScanInfo.class);
		// This must be ScanInfo's first start for a result, or the class check on the next line
		// fails.
		ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		CaptureActivity scanner = CaptureActivityTest.start(started.intent);
		// A null text takes the other path: no frame is read, and the scanner's options view is
		// pressed instead.
		if (text != null) {
			CaptureActivityTest.feed(scanner, CaptureActivityTest.frame(text, format));
		} else {
			View options = scanner.findViewById(com.evdadex.barcodescanner.R.id.zxinglib_options);
			assertEquals(View.VISIBLE, options.getVisibility()); // offered in a debug build
			options.performClick();
		}
		// Delivers the scanner's result code and intent to ScanInfo against the original request,
		// as the system would; without it ScanInfo never sees what was read.
		shadowOf(scan).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		return scan;
	}

	@Test
	public void upcOpensItemDetails() throws Exception {
		// A 12-digit UPC-A code comes through unchanged as item_id, with UPC as its type and two
		// caption buttons for the lists.
		ScanInfo scan = scan("036000291452", BarcodeFormat.UPC_A);
		Intent details = shadowOf(scan).getNextStartedActivity();
		assertEquals("com.evdadex.tools.item_details", details.getAction());
		assertEquals("036000291452", details.getStringExtra("call.params.item_id"));
		assertEquals("UPC", details.getStringExtra("call.params.item_type"));
		assertArrayEquals(new String[] { "To Shoplist", "To Wishlist" }, details.getStringArrayExtra("call.params.button_captions"));
	}

	@Test
	public void messageQrShowsTheMessage() throws Exception {
		// The text after the MSG$ marker is the message shown, and the screen stays open to show
		// it.
		ScanInfo scan = scan("EVDADEX://QR?CMD$MSG$Hello shopper", BarcodeFormat.QR_CODE);
		assertEquals("Hello shopper", ((TextView) scan.findViewById(R.id.text)).getText().toString());
		assertFalse(scan.isFinishing());
	}

	@Test
	public void optionsMenuDrawsMyQr() throws Exception {
		Credentials.LoyaltyServer.setUserAccountNo("7001234");
		// The debuggable flag must be set before scan(null, null), since that path asserts the
		// scanner's options view is visible.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ScanInfo scan = scan(null, null);
		assertEquals(View.VISIBLE, scan.findViewById(R.id.menu).getVisibility());
		scan.findViewById(R.id.MyQR).performClick();
		// CardTest.decode reads the drawn QR back from the ImageView; it must hold the QR prefix,
		// a C and the account number set above.
		assertEquals("EVDADEX://QR?C7001234", CardTest.decode((ImageView) scan.findViewById(R.id.image)).getText());
	}
}
