package com.cynovel.indoorroute.utils;

/**
 * Hands a link on for sharing, always on the main thread. No shortening service is set up for the
 * app, so with fallbackToOriginal the link itself is handed on; without it, none (null).
 */
public class UrlShortener
{
	public interface Listener
	{
		void completed(String url);
	}

	public static void shorten(final String url, final boolean fallbackToOriginal, final Listener listener)
	{
		Tools.post(new Runnable() {
			@Override
			public void run() {
				listener.completed(fallbackToOriginal ? url : null);
			}
		});
	}
}
