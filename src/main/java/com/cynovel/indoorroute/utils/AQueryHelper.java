package com.cynovel.indoorroute.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;

/**
 * Loads an image into an ImageView through AQuery: a url, or a path of a local file (bookmark
 * photos). What a failure shows is set up beforehand: a drawable, a view with the error text, the
 * image view hidden or not.
 */
public class AQueryHelper
{
	/**
	 * Told of the outcome first. Returning true means the listener has shown the outcome itself;
	 * false lets the helper show it as set up.
	 */
	public static class Listener
	{
		public boolean onSucc(ImageView iv, Bitmap b) { return false; }
		public boolean onFail(ImageView iv) { return false; }
	}

	private final AQuery m_aq;
	private final ImageView m_iv;
	private final String m_url;
	private int m_width;
	private int m_failDrawable;
	private ImageView.ScaleType m_failScale;
	private ImageView.ScaleType m_succScale;
	private int m_failViewId;
	private boolean m_hideImageOnFail;
	private int m_progressId;
	private boolean m_hideImageViewBefore;
	private boolean m_memCache = true;
	private boolean m_fileCache = true;
	private boolean m_delayed;
	private Listener m_listener;

	public AQueryHelper(AQuery aq, ImageView target, String url)
	{
		m_aq = aq;
		m_iv = target;
		m_url = url;
	}

	/** Width the image is scaled down to; 0 keeps its size. */
	public AQueryHelper width(int px) { m_width = px; return this; }
	public AQueryHelper failDrawable(int resId) { m_failDrawable = resId; return this; }
	public AQueryHelper failScale(ImageView.ScaleType scale) { m_failScale = scale; return this; }
	public AQueryHelper succScale(ImageView.ScaleType scale) { m_succScale = scale; return this; }

	/** The view shown when loading fails; hideImageView hides the image view then. */
	public AQueryHelper failView(int viewId, boolean hideImageView)
	{
		m_failViewId = viewId;
		m_hideImageOnFail = hideImageView;
		return this;
	}

	/** The view shown while loading. */
	public AQueryHelper progress(int viewId) { m_progressId = viewId; return this; }
	/** Hides the image view until the image is there. */
	public AQueryHelper hideImageViewBefore(boolean hide) { m_hideImageViewBefore = hide; return this; }
	public AQueryHelper useCache(boolean memory, boolean file) { m_memCache = memory; m_fileCache = file; return this; }
	public AQueryHelper listener(Listener listener) { m_listener = listener; return this; }

	/**
	 * For list rows: while the list flings, an image not in memory is not fetched; AQuery shows the
	 * row again when the list settles.
	 */
	public void shouldConsiderScrolling(int position, View convertView, ViewGroup parent)
	{
		m_delayed = !Tools.isEmpty(m_url) && m_aq.shouldDelay(position, convertView, parent, m_url);
	}

	public void loadImage()
	{
		if (m_iv == null)
			return;
		showFailView(false);
		if (Tools.isEmpty(m_url)) {
			onResult(null);
			return;
		}
		if (m_delayed) {
			m_iv.setImageBitmap(null);
			return;
		}
		if (m_hideImageViewBefore)
			m_iv.setVisibility(View.INVISIBLE);

		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				onResult(bm);
			}
		};
		m_aq.id(m_iv);
		if (m_progressId != 0)
			m_aq.progress(m_progressId);
		if (m_url.startsWith("/"))
			m_aq.image(new File(m_url), m_memCache, m_width, callback);
		else
			m_aq.image(m_url, m_memCache, m_fileCache, m_width, 0, callback);
	}

	private void onResult(Bitmap bm)
	{
		if (bm != null) {
			if (m_listener != null && m_listener.onSucc(m_iv, bm))
				return;
			if (m_succScale != null)
				m_iv.setScaleType(m_succScale);
			m_iv.setImageBitmap(bm);
			m_iv.setVisibility(View.VISIBLE);
			return;
		}
		if (m_listener != null && m_listener.onFail(m_iv))
			return;
		if (m_failDrawable != 0) {
			if (m_failScale != null)
				m_iv.setScaleType(m_failScale);
			m_iv.setImageResource(m_failDrawable);
		} else
			m_iv.setImageBitmap(null);
		m_iv.setVisibility(m_hideImageOnFail ? View.GONE : View.VISIBLE);
		showFailView(true);
	}

	private void showFailView(boolean show)
	{
		if (m_failViewId != 0)
			m_aq.id(m_failViewId).visibility(show ? View.VISIBLE : View.GONE);
	}
}
