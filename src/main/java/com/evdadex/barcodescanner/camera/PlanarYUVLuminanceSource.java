/*
 * Exposes the luminance plane of a camera frame to ZXing as a cropped rectangle, optionally turned
 * by 90, 180 or 270 degrees and inverted. The constructor checks the crop against the frame and
 * then rewrites the data once. The 180-degree turn and inversion work in place; quarter turns fill
 * a new buffer with swapped dimensions. After that, getRow, getMatrix and
 * renderCroppedGreyscaleBitmap all read the crop at top and left, stepping by dataWidth through
 * the transformed buffer.
 */
package com.evdadex.barcodescanner.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class PlanarYUVLuminanceSource extends LuminanceSource {

	/**
	 * Replaced, together with both dimensions, when rotate builds a turned buffer; the 180-degree
	 * and inversion steps write into the array passed to the constructor.
	 */
	private byte[] yuvData;
	private int dataWidth;
	private int dataHeight;
	private final int left;
	private final int top;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth,
			int dataHeight, int left, int top, int width, int height,
			boolean reverseHorizontal, int rotate, boolean invert) {
		super(width, height);

		this.yuvData = yuvData;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;

		try {
			// For quarter turns the crop is given in the turned image's coordinates, so its extent
			// is checked against swapped dimensions.
			if (rotate == 90 || rotate == 270) {
				if (left + width > dataHeight || top + height > dataWidth) {
					throw new Exception();
				}
			} else if (left + width > dataWidth || top + height > dataHeight) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Crop rectangle does not fit within image data.");
		}

		switch (rotate) {
		case 90: {
			rotate(this.getWidth(), this.getHeight(), true);
			break;
		}
		case 180: {
			reverseVerical(this.getWidth(), this.getHeight());
			reverseHorizontal(this.getWidth(), this.getHeight());
			break;
		}
		case 270: {
			rotate(this.getWidth(), this.getHeight(), false);
			break;
		}
		}

		if (invert) {
			inverse(this.getWidth(), this.getHeight());
		}
	}

	public byte[] getYuvData() {
		return yuvData;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException(
					"Requested row is outside the image: " + y);
		}
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}

		// Row y of the crop starts top rows and left columns in; with dataWidth 640, top 10, left
		// 20 and y 0 the copy starts at index 6420.
		int offset = (y + top) * dataWidth + left;
		System.arraycopy(yuvData, offset, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();

		// When the crop covers the whole frame the backing array itself is returned rather than a
		// copy.
		if (width == dataWidth && height == dataHeight) {
			return yuvData;
		}

		int area = width * height;
		byte[] matrix = new byte[area];
		int inputOffset = top * dataWidth + left;

		// If the width matches the full width of the underlying data, perform a
		// single copy.
		if (width == dataWidth) {
			System.arraycopy(yuvData, inputOffset, matrix, 0, area);
			return matrix;
		}

		// Otherwise copy one cropped row at a time.
		byte[] yuv = yuvData;
		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
			inputOffset += dataWidth;
		}
		return matrix;
	}

	@Override
	public boolean isCropSupported() {
		return true;
	}

	public Bitmap renderCroppedGreyscaleBitmap() {

		int width = getWidth();
		int height = getHeight();
		int[] pixels = new int[width * height];

		byte[] yuv = yuvData;
		int inputOffset = top * dataWidth + left;

		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			for (int x = 0; x < width; x++) {
				// Masking with 0xff reads the byte as 0 to 255; a grey of 0x80 yields the pixel
				// 0xFF808080.
				int grey = yuv[inputOffset + x] & 0xff;
				// The grey value goes into all three colour bytes, and alpha is forced opaque.
				pixels[outputOffset + x] = 0xFF000000 | (grey * 0x010101);
			}
			inputOffset += dataWidth;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private void inverse(int width, int height) {
		byte[] yuv = yuvData;
		int pixelsOffset = top * dataWidth + left;

		for (int y = 0; y < height; y++) {
			for (int x = pixelsOffset; x < pixelsOffset + width; x++) {
				// The byte arithmetic wraps to the unsigned inverse: a stored 200 reads as -56,
				// 255 + 56 gives 311, and the cast keeps 55.
				yuv[x] = (byte) (255 - yuv[x]);
			}
			pixelsOffset += dataWidth;
		}
	}

	private void reverseHorizontal(int width, int height) {
		byte[] yuv = yuvData;
		int pixelsOffset = top * dataWidth + left;

		for (int y = 0; y < height; y++) {

			// Only the first half of each row is walked and swapped with its mirror; for width 5,
			// indices 0 and 4 and then 1 and 3 swap, and the middle stays.
			int maxOffset = width / 2 + pixelsOffset;
			int minOffset = pixelsOffset;
			int revOffset = pixelsOffset + width - 1;

			for (int x = minOffset; x < maxOffset; x++) {
				byte pixel = yuv[x];
				yuv[x] = yuv[revOffset];
				yuv[revOffset] = pixel;
				revOffset--;
			}
			pixelsOffset += dataWidth;
		}
	}

	private void reverseVerical(int width, int height) {
		byte[] yuv = yuvData;
		int topOffset = top * dataWidth + left;
		int bottomOffset = (top + height - 1) * dataWidth + left;

		byte[] temp = new byte[width];

		// Rows are swapped in pairs through temp; with an odd height the middle row stays put.
		for (int y = 0; y < height / 2; y++) {
			System.arraycopy(yuv, bottomOffset, temp, 0, width);
			System.arraycopy(yuv, topOffset, yuv, bottomOffset, width);
			System.arraycopy(temp, 0, yuv, topOffset, width);

			topOffset += dataWidth;
			bottomOffset -= dataWidth;
		}

	}

	private void rotate(int width, int height, boolean clockwise) {

		byte[] rotatedData = new byte[yuvData.length];

		if (clockwise) {
			int oldPixelsYOffset = left * dataWidth;
			for (int x = left; x < left + width; x++) {
				// Here x walks source rows and y source columns, and source row x, column y lands
				// at new row y, column dataHeight - 1 - x.
				int newPixelsXOffset = dataHeight - x - 1;
				int newPixelsYOffset = dataHeight * top;
				for (int y = top; y < top + height; y++) {
					rotatedData[newPixelsYOffset + newPixelsXOffset] = yuvData[y
							+ oldPixelsYOffset];
					newPixelsYOffset += dataHeight;
				}
				oldPixelsYOffset += dataWidth;
			}
		} else {
			int oldPixelsYOffset = left * dataWidth;
			for (int x = left; x < left + width; x++) {
				// Source row x, column y lands at new row dataWidth - 1 - y, column x.
				int newPixelsOffset = (dataWidth - 1) * dataHeight + x;
				int newPixelsYOffset = dataHeight * top;
				for (int y = top; y < top + height; y++) {
					rotatedData[newPixelsOffset - newPixelsYOffset] = yuvData[y
							+ oldPixelsYOffset];
					newPixelsYOffset += dataHeight;
				}
				oldPixelsYOffset += dataWidth;
			}
		}

		// Swapping the dimensions lets getRow and getMatrix step through the turned buffer with
		// its new row length.
		int tmp = dataWidth;
		dataWidth = dataHeight;
		dataHeight = tmp;
		yuvData = rotatedData;
	}
}
