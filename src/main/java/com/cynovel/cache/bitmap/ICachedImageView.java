package com.cynovel.cache.bitmap;

import android.graphics.drawable.Drawable;

public interface ICachedImageView {
	/**
	 * Shows the bitmap held by the container instead of the default drawable.
	 */
	public void setImageBitmap(BitmapCacheContainer container);
	public void setDefaultDrawable(Drawable drawable);
	public void restoreDefaultDrawable();
	/**
	 * Get maximum image size that can be displayed. Used to abstract image for memory cache to optimise resources usage.
	 * @return the maximum image size
	 */
	public int getMaxImageSize();
}
