/*
 * Checks that the online card screen and the offline card show the signed-in customer's name,
 * account, barcode and tier. The test signs in through the main menu and opens the card from the
 * menu's ID button. It checks both screens with assertCard, which reads the drawn barcode back
 * with ZXing. The offline card is checked last because it shows the account the menu saved; before
 * any sign-in it finishes at once.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdadex.Host;
import com.evdadex.wallet.MainAppMenu;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J25: the card and the offline card show the customer's name, account, barcode and tier. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {

	/** Reads the barcode that an ImageView shows. */
	static Result decode(ImageView view) throws Exception {
		// Copies the bitmap's ARGB pixels for ZXing's luminance source; HybridBinarizer turns them
		// to black and white, and MultiFormatReader tries each format and throws when none is
		// found.
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
	}

	/**
	 * Works for any card activity: it waits for the barcode image, then checks the name, account,
	 * decoded barcode and tier badge.
	 */
	static void assertCard(android.app.Activity card, String name, String account, String barcode, int tierImage) throws Exception {
		ImageView code = card.findViewById(R.id.imageQRBack);
		Host.waitFor(() -> code.getDrawable() != null); // drawn once laid out
		assertEquals(name, ((TextView) card.findViewById(R.id.textQRFront)).getText().toString());
		assertEquals(account, ((TextView) card.findViewById(R.id.textQRText)).getText().toString());
		Result read = decode(code);
		assertEquals(barcode, read.getText());
		// The barcode must be UPC-A, so the 12-digit value checks the format as well as the
		// digits.
		assertEquals("UPC_A", read.getBarcodeFormat().name());
		ImageView tier = card.findViewById(R.id.imageQRFront);
		// The tier badge is compared by the drawable resource it was created from.
		assertEquals(tierImage, shadowOf(tier.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cardsShowTheSignedInCustomer() throws Exception {
		Host.start();
		assertTrue(Robolectric.setupActivity(OfflineID.class).isFinishing()); // nothing saved yet
		Host.saved("4210000001", "1234");
		MainAppMenu menu = Robolectric.setupActivity(MainAppMenu.class);
		TextView caption = menu.findViewById(com.evdadex.wallet.R.id.caption);
		// The Welcome caption is the sign that sign-in has finished.
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));
		menu.findViewById(com.evdadex.wallet.R.id.buttonsLayout).findViewWithTag("ID").findViewById(com.evdadex.wallet.R.id.Button).performClick();
		Intent card;
		// Skips every started activity whose component is not the ID screen.
		do {
			card = shadowOf(menu).getNextStartedActivity(); // after the first-time help
		} while (!ID.class.getName().equals(card.getComponent().getClassName()));
		assertCard(Robolectric.buildActivity(ID.class, card).setup().get(), "Anna Miller", "4210000001", "421000000010", R.drawable.card_tier_gold);
		// the menu saved the account for the offline card
		assertCard(Robolectric.setupActivity(OfflineID.class), "Anna Miller", "4210000001", "421000000010", R.drawable.card_tier_gold);
	}
}
