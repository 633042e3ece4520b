package com.cynovel.cache.bitmap;

/**
 * Callback pair through which a worker asks whether to keep going and then delivers its loaded
 * bitmap container.
 */
public interface ImageLoadingHandler {
	/**
	 * Used to notify if loading task in progress. Must return true if you need to cancel or ignore the result
	 * @param worker the worker that holds task
	 * @return true if the task is canceled or its result should be ignored
	 */
	boolean isCanceled(AbstractBitmapLoadWorker worker);
	/**
	 * Sent when loading is ready and result will be returned.
	 * @param worker  the worker that holds task
	 * @param container the result
	 */
	void onLoadComplete(AbstractBitmapLoadWorker worker, BitmapCacheContainer container);
}
