package com.cynovel.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class CacheUtils {

	/**
	 * Decodes an image file so that its larger side is at most maxSize pixels, keeping the
	 * aspect ratio. Throws if the file is not an image that can be decoded.
	 */
	public static Bitmap decodeFileToBitmap(String path, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("not an image: " + path);
		}

		// Subsampling by powers of two keeps the decoded bitmap small; the exact size is reached
		// by scaling below.
		int largest = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (maxSize > 0 && largest / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("can't decode: " + path);
		}

		largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (maxSize <= 0 || largest <= maxSize) {
			return bitmap;
		}
		int width = Math.max(1, bitmap.getWidth() * maxSize / largest);
		int height = Math.max(1, bitmap.getHeight() * maxSize / largest);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
