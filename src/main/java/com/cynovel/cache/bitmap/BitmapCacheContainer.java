/*
 * Holds a cached Bitmap with its key, reporting the bitmap's byte count as its cost and recycling
 * the bitmap from get() when recycled.
 */
package com.cynovel.cache.bitmap;

import android.graphics.Bitmap;

import com.cynovel.cache.AbstractCacheContainer;

public class BitmapCacheContainer extends AbstractCacheContainer<Bitmap> {
	final String key;
	
	public BitmapCacheContainer(Bitmap bitmap, String key) {
		super(bitmap);
		this.key = key;
	}

	@Override
	protected long getCost() {
		// A missing bitmap counts as zero cost.
		if(container == null) {
			return 0;
		}
		return container.getByteCount();
	}
	
	@Override
	protected void objectSpecificRecycle() {
		Bitmap map = get();
		if(map != null) {
			map.recycle();
		}
	}

	public String getKey() {
		return key;
	}
}
