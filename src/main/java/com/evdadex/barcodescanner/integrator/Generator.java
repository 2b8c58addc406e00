/*
 * Renders text as barcode bitmaps with ZXing: Encode maps the BitMatrix of any named format to
 * black and white pixels, and EncodeQR draws a QR code at one pixel per module with a white
 * border.
 */
package com.evdadex.barcodescanner.integrator;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public class Generator {

	public static Bitmap Encode(String ins, String outp, int width, int height)
			throws Exception {
		Bitmap bitmap;
		// The name must match a BarcodeFormat constant such as QR_CODE; any other name throws
		// IllegalArgumentException.
		BarcodeFormat format = BarcodeFormat.valueOf(outp);
		MultiFormatWriter writer = new MultiFormatWriter();
		// The text is turned into bytes with the platform default charset, and each byte is reread
		// as one ISO-8859-1 character.
		BitMatrix result = writer.encode(new String(ins.getBytes(),
				"ISO-8859-1"), format, width, height);
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK
						: Color.WHITE;
			}
		}

		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	public static Bitmap EncodeQR(String ins) throws Exception {	
		String barc = new String(ins.getBytes(), "ISO-8859-1");
		// Level L is the lowest error correction, giving the smallest symbol.
		QRCode code = Encoder.encode(barc, ErrorCorrectionLevel.L);

		ByteMatrix byt = code.getMatrix();
		byte[][] p_bit = byt.getArray();

		// Four white modules pad each side, so a 21-module symbol becomes a 29 by 29 bitmap.
		Bitmap qrBitmap = Bitmap.createBitmap(byt.getWidth() + 8,
				byt.getHeight() + 8, Bitmap.Config.ARGB_8888);
		qrBitmap.eraseColor(Color.WHITE);

		for (int j = 0; j < byt.getHeight(); j++) {
			for (int i = 0; i < byt.getWidth(); i++) {

				if (p_bit[j][i] == 0) {
					qrBitmap.setPixel(i+4, j+4, Color.WHITE);
				} else {
					qrBitmap.setPixel(i+4, j+4, Color.BLACK);
				}
			}
		}
		
		return qrBitmap;
	}
}
