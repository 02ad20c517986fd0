package com.lansator.litesub.sidelauncher.cropimage;

import android.graphics.Bitmap;

/**
 * Trims the fully transparent rows and columns around a bitmap.
 */
public class CropUtil {

	/** Returns a NEW bitmap holding the smallest rectangle with every non-transparent pixel. */
	public static Bitmap trimBitmap(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);

		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if ((pixels[y * width + x] >>> 24) != 0) {
					if (x < left) left = x;
					if (x > right) right = x;
					if (y < top) top = y;
					if (y > bottom) bottom = y;
				}
			}
		}
		if (right < 0) {
			// Nothing visible: keep the whole image.
			left = 0;
			top = 0;
			right = width - 1;
			bottom = height - 1;
		}
		int w = right - left + 1;
		int h = bottom - top + 1;
		Bitmap trimmed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		trimmed.setPixels(pixels, top * width + left, width, 0, 0, w, h);
		return trimmed;
	}
}
