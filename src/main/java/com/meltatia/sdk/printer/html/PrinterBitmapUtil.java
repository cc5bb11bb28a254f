package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.jniinterface.PrinterInterface;

/**
 * Prints a bitmap on the thermal printer as one ESC/POS raster image (GS v 0).
 */
public class PrinterBitmapUtil {

	/** Dots in one printed line (58 mm paper). */
	public static final int LINE_DOTS = 384;

	private static final byte[] RASTER_IMAGE = { 0x1D, 0x76, 0x30, 0x00 };

	/**
	 * @param bitmap    the image
	 * @param x         dots of blank margin left of the image, when it is not centred
	 * @param y         blank dot rows printed above the image
	 * @param center    true centres the image on the line
	 * @param threshold a pixel prints black when its gray (0.3 R + 0.59 G + 0.11 B) is below this
	 * @return what PrinterInterface.write gives: the bytes written, or a negative error
	 */
	public static int printBitmap(Bitmap bitmap, int x, int y, boolean center, int threshold) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int left = center ? Math.max(0, (LINE_DOTS - width) / 2) : x;
		int rowBytes = (left + width + 7) / 8;
		int rows = y + height;
		byte[] data = new byte[RASTER_IMAGE.length + 4 + rowBytes * rows];
		System.arraycopy(RASTER_IMAGE, 0, data, 0, RASTER_IMAGE.length);
		int pos = RASTER_IMAGE.length;
		data[pos++] = (byte) rowBytes;
		data[pos++] = (byte) (rowBytes >> 8);
		data[pos++] = (byte) rows;
		data[pos++] = (byte) (rows >> 8);
		int[] pixels = new int[width];
		for (int row = 0; row < height; row++) {
			bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
			int start = pos + (y + row) * rowBytes;
			for (int col = 0; col < width; col++) {
				int pixel = pixels[col];
				int gray = (int) (Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59 + Color.blue(pixel) * 0.11);
				if (gray < threshold) {
					int dot = left + col;
					data[start + dot / 8] |= (byte) (0x80 >> (dot % 8));
				}
			}
		}
		return PrinterInterface.write(data, data.length);
	}
}
