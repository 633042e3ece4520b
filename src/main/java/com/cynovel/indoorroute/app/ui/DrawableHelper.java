/*
 * Builds a drawable of an anti-aliased filled circle on a transparent 2r by 2r bitmap, centered at
 * (r, r), so radius 10 yields a 20 by 20 image whose circle touches every edge.
 */
package com.cynovel.indoorroute.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cynovel.indoorroute.utils.Tools;

public class DrawableHelper {
	public static Drawable circle(int radius, int fillColor) {
		Bitmap b = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(0);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(fillColor);
		p.setAntiAlias(true);
		Canvas c = new Canvas(b);
		c.drawCircle(radius, radius, radius, p);
		return new BitmapDrawable(Tools.getResources(), b);
	}
}
