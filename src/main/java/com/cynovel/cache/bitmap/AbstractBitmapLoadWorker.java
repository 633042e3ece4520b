package com.cynovel.cache.bitmap;

/**
 * A task that loads one bitmap; ImageLoadingHandler is asked about it and handed its result.
 */
public abstract class AbstractBitmapLoadWorker {
}
