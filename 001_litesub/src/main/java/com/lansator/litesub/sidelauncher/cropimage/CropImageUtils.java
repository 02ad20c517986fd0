package com.lansator.litesub.sidelauncher.cropimage;

import java.io.Closeable;
import java.io.IOException;

import android.graphics.Bitmap;

/**
 * Bitmap and stream helpers of the crop screens and the icon pickers.
 * The icon methods get an adaptive icon flattened at its layers' full size (108dp), of which
 * only the middle 72dp are shown as the icon; each returns a NEW bitmap of that part, since the
 * callers recycle the input at once.
 */
public class CropImageUtils {

	// AdaptiveIconDrawable: the layers are 1 + 2 * 0.25 times the visible icon.
	private static final float ADAPTIVE_ICON_SCALE = 1.5f;

	public static Bitmap cropBitmap(Bitmap source) {
		int w = Math.max(1, Math.round(source.getWidth() / ADAPTIVE_ICON_SCALE));
		int h = Math.max(1, Math.round(source.getHeight() / ADAPTIVE_ICON_SCALE));
		int x = (source.getWidth() - w) / 2;
		int y = (source.getHeight() - h) / 2;
		Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, x, y, w, h);
		cropped.setPixels(pixels, 0, w, 0, 0, w, h);
		return cropped;
	}

	public static Bitmap cropIcon(Bitmap source) {
		return cropBitmap(source);
	}

	public static Bitmap processIconBitmap(Bitmap source) {
		return cropBitmap(source);
	}

	public static Bitmap transformBitmap(Bitmap source) {
		return cropBitmap(source);
	}

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	public static void closeStream(Closeable c) {
		closeSilently(c);
	}
}
