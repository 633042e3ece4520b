/*
 * Draws a bitmap with every pixel's color replaced by filterRGB while its alpha is kept, because
 * the lighting filter multiplies RGB by 0 and then adds filterRGB; any later setColorFilter call
 * is ignored.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class ColorFilterDrawable extends BitmapDrawable {

	public ColorFilterDrawable(Resources res, Bitmap b, int filterRGB) {
		super(res, b);
		super.setColorFilter(new LightingColorFilter(0, filterRGB));
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
