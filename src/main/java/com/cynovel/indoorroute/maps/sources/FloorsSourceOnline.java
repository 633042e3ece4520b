/*
 * Tile source for one floor's map, set up from a TileJSON document that the constructor fetches
 * asynchronously. Once the JSON is loaded into the library's layer by reflection, the Listener
 * receives the source; on a failed request it is never called. Tile URLs are built by filling in
 * the template and prefixing the base URL. When a bundled-asset path is configured,
 * getDrawableFromTile chooses between assets and the network using a set of tile keys, and
 * getDrawableFromResource decodes asset files into the downloader's bitmap cache.
 */
package com.cynovel.indoorroute.maps.sources;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileJsonTileLayer;
import com.mapbox.mapboxsdk.util.BitmapUtils;
import com.mapbox.mapboxsdk.views.util.TileLoadedListener;
import com.mapbox.mapboxsdk.views.util.TilesLoadedListener;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.json.JSONObject;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class FloorsSourceOnline extends TileJsonTileLayer
{
	/**
	 * Keys of tiles last served from assets; created lazily, and only when an asset path is
	 * configured.
	 */
	private HashSet<String> m_setTiles;
	private final String m_pathTiles;
	private final int m_floorId;
	private final String m_baseUrl;

	public FloorsSourceOnline (Context context, final String baseUrl, String name, int id, final Listener listener)
	{
		super(name, baseUrl + name, true); // the served layer turns https into http unless SSL is on
		m_baseUrl = baseUrl;
		m_floorId = id;

		// An empty resource turns asset lookup off; otherwise a trailing slash lets file names be
		// appended.
		String path = Tools.getString(R.string.path_map_tiles_offline);
		if (Tools.isEmpty(path))
		{
			path = null;
		}
		else
		{
			path += "/";
		}
		m_pathTiles = path;
		
		Logger.log("begin json request");
		AQuery q = new AQuery(context);
		q.ajax(mUrl, JSONObject.class, 0, new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback (final String url, JSONObject json, AjaxStatus status)
			{
				Logger.log("json: " + (json == null ? "null" : json.toString()));
				
				// A null JSON means the request or parse failed, and the listener is not told.
				if (json != null)
				{
					// The listener is told only after a successful parse, so the source is never
					// handed out before it is set up.
					// The served layer keeps its TileJSON parser private.
					try {
						Method init = TileJsonTileLayer.class.getDeclaredMethod("initWithTileJSON", JSONObject.class);
						init.setAccessible(true);
						init.invoke(FloorsSourceOnline.this, json);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
					listener.onTileSourceCreated(FloorsSourceOnline.this);
					new AQuery(context).ajax(mUrl, JSONObject.class, -1, new AjaxCallback<JSONObject>());
				}
				else
				{
					status.invalidate();
				}
			}
		});
	}

	@Override
	protected String parseUrlForTile (String pTemplate, final MapTile pTile, final boolean hdpi)
	{
		// The TileJSON template is resolved and then appended to the base URL.
		return m_baseUrl + parseUrl(pTemplate, pTile, hdpi, false);
	}
	
	private String parseUrl(String pTemplate, final MapTile pTile, final boolean hdpi, boolean fname )
	{
		final float minZoomLevel = getMinimumZoomLevel();
		final float maxZoomLevel = getMaximumZoomLevel();
		// The zoom is clamped into the layer's range; with min 16 and max 20, a tile at z 22 uses
		// 20 and one at z 10 uses 16, while x and y stay unchanged.
		final int level = (int) Math.min(Math.max(pTile.getZ(), minZoomLevel), maxZoomLevel);
		
		String result = pTemplate.replace("{z}", String.valueOf(level));
		result = result.replace("{x}", String.valueOf(pTile.getX()));
		result = result.replace("{y}", String.valueOf(pTile.getY()));
		// {2x} is dropped, so the hdpi flag never changes the URL.
		result = result.replace("{2x}", "");
		
		// For file names, only the last segment without its query is kept; for example,
		// ".../tiles/17_5_9.png?v=2" gives "17_5_9.png". With no slash, the whole string is used.
		if (fname)
		{
			int pref = result.lastIndexOf('/');
			pref = pref == -1 ? 0 : pref + 1;
			result = result.substring(pref);
			
			pref = result.lastIndexOf('?');
			result = pref == -1 ? result : result.substring(0, pref);
		}
		
		return result;
	}
	
	@Override
	public CacheableBitmapDrawable getDrawableFromTile (final MapTileDownloader downloader, final MapTile tile, final boolean hdpi)
	{
		final String tile_key = tile.toString();
		
		if (m_pathTiles != null)
		{
			if (m_setTiles == null)
			{
				m_setTiles = new HashSet<String>();
			}
	
			// A key not in the set tries the asset first, and a hit is recorded and skips the
			// network. A key already in the set skips the asset and goes to the network.
			if (!m_setTiles.contains(tile_key))
			{
				final CacheableBitmapDrawable drawable = getDrawableFromResource(downloader, tile, hdpi, tile_key);
				
				if (drawable != null)
				{
					m_setTiles.add(tile_key);
					return drawable;
				}
			}
		}
		
		CacheableBitmapDrawable result = super.getDrawableFromTile(downloader, tile, hdpi);
		
		// When the network gives nothing, the key is dropped and the asset is retried, and a hit
		// re-adds it; this only happens when an asset path is configured.
		if ((result == null)&&(m_setTiles != null))
		{
			m_setTiles.remove(tile_key);
			result = getDrawableFromResource(downloader, tile, hdpi, tile_key);
			
			if (result != null)
			{
				m_setTiles.add(tile_key);
			}
		}
		return result;
	}
	
	private CacheableBitmapDrawable getDrawableFromResource (final MapTileDownloader downloader, final MapTile tile, final boolean hdpi, final String tile_key)
	{
		try
		{
			CacheableBitmapDrawable drawable = downloader.getCache().createCacheableBitmapDrawable(
					downloader.getCache().decodeBitmap(new BitmapLruCache.InputStreamProvider()
					{
						public String path;
						{
							// The initializer builds the asset path once and collapses repeated
							// slashes; for example, "tiles//17_5_9.png" becomes
							// "tiles/17_5_9.png".
							String name = parseUrl(mUrl, tile, hdpi, true);
							path = m_pathTiles + name;
							path = path.replaceAll("/{2,}", "/");
						}

						@Override
						public InputStream getInputStream ()
						{
							try
							{
								// An open failure is logged and gives null instead of a stream.
								return Utils.getApplicationContext().getAssets().open(path);
							}
							catch (Throwable t)
							{
								Logger.logw(path + " loading map tile error");
								return null;
							}
						}
					}, null), tile);
		
			if (drawable == null)
			{
				return null;
			}
			
			// Asset loads finish synchronously, so the start and finish of loading are reported
			// back to back.
			BitmapUtils.setCacheDrawableExpired(drawable);
			TilesLoadedListener tileLoadFinishedListener = downloader.getTilesLoadedListener();
			if (tileLoadFinishedListener != null)
			{
				tileLoadFinishedListener.onTilesLoadStarted();
				tileLoadFinishedListener.onTilesLoaded();
			}
			
			final TileLoadedListener pTileLoadedListener = downloader.getTileLoadedListener();
			if (pTileLoadedListener != null)
			{
				// The tile-loaded listener may replace the drawable that is returned.
				drawable = pTileLoadedListener.onTileLoaded(drawable);
			}
			return drawable;
		}
		catch (Throwable t)
		{
			// Any failure gives null, so getDrawableFromTile falls back to the other source.
			Logger.log(t);
			return null;
		}
	}

	@Override
	protected String getBrandedJSONURL()
	{
		return null;
	}
	
	public int getFloorId()
	{
		return m_floorId;
	}

	public interface Listener
	{
		void onTileSourceCreated(FloorsSourceOnline s);
	}
}
