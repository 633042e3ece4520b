/*
 * Loads goods points that match a filter for the map and turns list rows into marker hotpoints
 * instead of views. The constructor builds the request URL from the server address, the current
 * object id, the URI-encoded filter and a localized language string. getPoiInfo reads the cursor
 * row and caches one hotpoint per goods id. The start and end of each retrieval are also passed to
 * the refresh menu.
 */
package com.cynovel.indoorroute.utils;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.maps.overlays.MarkerHotpoint;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.indoorroute.redsquare.R;

import java.util.HashMap;
import java.util.HashSet;

public class IRMapPoiAdapter extends AbstractIRGoodsListingAdapter {

	HashMap<String, MarkerHotpoint.Hotpoint> m_cache;
	private final int m_resIcon;

	public IRMapPoiAdapter(Context context, int resIcon, String filter) {
		super(context, makeBaseUrl(filter), null);
		m_cache = new HashMap<String, MarkerHotpoint.Hotpoint>();
		m_resIcon = resIcon;
		// A zero icon resource is rejected.
		Preconditions.checkState(resIcon != 0);
	}

	private static String makeBaseUrl(String filter) {
		return "https://" + ClientConfig.getServerIP() + "/api_v1/getGoodsList?id=" + ClientConfig.getCurrentObjectID() + "&qt=point&q=" + Uri.encode(filter) + "&lang=" + Tools.getString(R.string.get_request_lang);
	}

    @Override
    public void onRetrieverStarted(boolean bStarted)
    {
        super.onRetrieverStarted(bStarted);
        RefreshMenuHandler.notify(bStarted);
    }

    public MarkerHotpoint.Hotpoint getPoiInfo(int pos)
    {
		try {
			if (m_cursor == null) return null;
			String goodsId = getIdForPosition(pos);
			// Rows with an empty goods id skip the cache lookup, so they are rebuilt on every
			// call.
			MarkerHotpoint.Hotpoint hp = Tools.isEmpty(goodsId) ? null : m_cache.get(goodsId);
			if (hp == null) {
				m_cursor.moveToPosition(pos);
				HashSet<Integer> arAreas = getAreas(pos);
				// A row without areas yields no hotpoint and is not cached.
				if (arAreas == null) return null;
				String name = m_cursor.getString(m_cursor.getColumnIndex("name"));
				hp = new MarkerHotpoint.Hotpoint(name, m_resIcon, arAreas, null);
				m_cache.put(goodsId, hp);
			}
			return hp;
		}
		catch (Exception e)
		{
			// Any failure while reading the row is logged and yields null.
			Logger.log(e);
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Serves only as a data source; asking it for views throws.
		throw new IllegalStateException("it is not real adapter");
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
