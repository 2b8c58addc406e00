package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.MdxPreference;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J25: the card and the offline card show the customer's name, account, barcode and tier. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {

	/** Reads the barcode that an ImageView shows. */
	static Result decode(ImageView view) throws Exception {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
	}

	static void assertCard(android.app.Activity card, String name, String account, String barcode, int tierImage) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(name, ((TextView) card.findViewById(R.id.textQRFront)).getText().toString());
		assertEquals(account, ((TextView) card.findViewById(R.id.textQRText)).getText().toString());
		Result code = decode((ImageView) card.findViewById(R.id.imageQRBack));
		assertEquals(barcode, code.getText());
		assertEquals("UPC_A", code.getBarcodeFormat().name());
		ImageView tier = card.findViewById(R.id.imageQRFront);
		assertEquals(tierImage, shadowOf(tier.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cardShowsSignedInCustomer() throws Exception {
		Credentials.LoyaltyServer.setUserRealName("Ann Lee");
		Credentials.LoyaltyServer.setUserAccountNo("7001234");
		Credentials.LoyaltyServer.setUserBarcode("036000291452");
		Credentials.LoyaltyServer.setUserTier("Gold");
		assertCard(Robolectric.setupActivity(ID.class), "Ann Lee", "7001234", "036000291452", R.drawable.card_tier_gold);
	}

	@Test
	public void offlineCardShowsSavedAccount() throws Exception {
		assertTrue(Robolectric.setupActivity(OfflineID.class).isFinishing());
		MdxPreference.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources().getXml(R.xml.preferences_properties))
				.edit().putString("last_account", "7005678").putString("last_barcode", "04210000526")
				.putString("last_tier", "Platinum").putString("last_real_name", "Bob Ray").commit();
		assertCard(Robolectric.setupActivity(OfflineID.class), "Bob Ray", "7005678", "042100005264", R.drawable.card_front);
	}
}
