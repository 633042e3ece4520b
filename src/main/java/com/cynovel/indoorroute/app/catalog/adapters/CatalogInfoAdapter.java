/*
 * Shows one catalog item's details, loaded as JSON from a server URL built from config values, the
 * item id and an optional property suffix, and read back through the inherited cursor. getView
 * fills whichever parts the inflated layout contains: the title, an HTML description in a WebView,
 * the photo title with a rating, and the photo. It also caches the favorite flag, which isFavorite
 * can read on its own. An optional read interceptor gets first claim on each JSON field, and a
 * listener is told once a view has been filled.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.cache.jsondb.CachedJsonArray;
import com.cynovel.cache.jsondb.JsonCacheDbHelper;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;

public class CatalogInfoAdapter extends AbstractAuthenticatedCachedJsonArrayAdapter
implements IReplaceViewResource
{
	public enum FAV_STATE {
		UNKNOWN, FAV_YES, FAV_NO
	}

	public static interface Listener {
		void onGoodsInfoViewCreated(View the_view);
	}


	PathItem m_pathItem;
	JsonCacheDbHelper.ReadInterceptor jsonInterceptor;
	/**
	 * Cached so isFavorite need not touch the cursor again; getView overwrites it whenever the row
	 * has a "fav" column.
	 */
	private FAV_STATE m_favSate = FAV_STATE.UNKNOWN;		//  set to unknown in onRetrieverStarted()
	private String m_idGood;
	private Listener m_listener;

	/**
	 * Used for positions 0 and 1; setViewResource replaces it, but a recycled view keeps the
	 * layout it was inflated with, so it must be set before views are created.
	 */
	private int layoutPagePhoto = R.layout.fragment_catalog_page_photo;

	protected CatalogInfoAdapter(Context ctx, PathItem pathItem, AbstractCachedJsonArrayAdapter.IRetrieverHandler retriverListener, String propName) {
		// The request URL is the base URL plus the item id and propName, e.g. id 42 with propName
		// "" ends in "goods_id=42".
		super(ctx, "ID", getBaseUrl() + pathItem.getItemId() + propName, retriverListener);
		m_idGood = String.valueOf(pathItem.getItemId());
		m_pathItem = pathItem;
	}

	public static CatalogInfoAdapter newInstance(final Context ctx, final PathItem pathItem, final AbstractCachedJsonArrayAdapter.IRetrieverHandler retriverListener) {
		return newInstance(ctx, pathItem, retriverListener, "");
	}
	public static CatalogInfoAdapter newInstance(final Context ctx, final PathItem pathItem, final AbstractCachedJsonArrayAdapter.IRetrieverHandler retriverListener, String propName) {
		return new CatalogInfoAdapter(ctx, pathItem, retriverListener, propName);
	}

	@Override
	public boolean onReadJsonField (String name, JsonReader jsreader)
	{
		// The interceptor is asked first; the inherited handling runs only when it returns false
		// or no interceptor is set.
		boolean retval = false;
		if(jsonInterceptor!=null) {
			retval = jsonInterceptor.onReadJsonField(name, jsreader);
		}
		if(!retval)
			retval = super.onReadJsonField(name, jsreader);

		return retval;
	}


	public String getTitle() {
		return getTitle(0);
	}
	public String getDescr(boolean isUseShortOnEmpty) {
		String descr = getDescr(0);
		// The short description is used only when the full one is empty and the caller allows the
		// fallback.
		if(Tools.isEmpty(descr) && isUseShortOnEmpty)
			descr = getShortDescr();

		return descr;
	}

	public String getShortDescr() {
		return getShortDescr(0);
	}

	protected static String getBaseUrl()
	{
		// The query carries the server address, the current object id, the localized language
		// string, a fixed ver value and the URL-encoded Tools.myMac() value, and it ends with
		// "goods_id=" so the constructor can append the item id.
		String baseUrl = "https://"+ClientConfig.getServerIP()+"/api_v1/getGoodsInfo?"+
		"id="+ClientConfig.getCurrentObjectID()+"&lang="+Tools.getString(R.string.get_request_lang)+"&"+
		"ver=117040"+"&uuid="+Uri.encode(Tools.myMac())+"&"+
		"goods_id=";

		return baseUrl;
	}

	@Override
	public void onRetrieverStarted(boolean isFirst)
	{
		// Only later retrievals reset the flag, so isFavorite reads the new data instead of a
		// stale cached answer.
		if(!isFirst) {
			m_favSate = FAV_STATE.UNKNOWN;
		}
		super.onRetrieverStarted(isFirst);
	}

	@Override
	public void setUrl(String url, boolean storeData) {
		super.setUrl(url, storeData);
	}

	@Override
	public int getCount() {
		// Reports a single item whatever the cursor holds, since every view is filled from the
		// first row.
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public String getPropertyNameValueKey() {
		return "prop";
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if(view == null) {
			// A fresh layout is inflated only when no recycled view is given; positions 0 and 1
			// share the photo layout and position 2 uses the info layout.
			int res = position==0 ? layoutPagePhoto : position==1 ? layoutPagePhoto : position==2 ? R.layout.fragment_catalog_page_info : 0;
			view = View.inflate(context, res, null);
		}

		if(view!=null) {
			final AQuery query = new AQuery(view);
			// Every position reads the first row, so the photo and info pages show the same item.
			boolean ok = m_cursor != null && m_cursor.moveToPosition(0);
			if(ok) {

				// Each section is filled only if its view exists in the current layout, which lets
				// one method serve both layouts.
				if(query.id(R.id.tv_catalog_item_property_title).isExist()) {
					String title = getTitle();
					String descr = getDescr(true /* isUseShortOnEmpty */);

					if(!Tools.isEmpty(title.trim())) {
						query.id(R.id.tv_catalog_item_property_title).text(title);
					}

					if(!Tools.isEmpty(descr)) {
						// ! set web content (description) and wrap content with style
						WebView webView = query.id(R.id.tv_catalog_item_property_descr).visible().getWebView();
						webView.getSettings().setJavaScriptEnabled(true);
						// The description is inserted into the header.html asset through
						// String.format, so the template's format specifiers decide where it
						// lands.
						webView.loadDataWithBaseURL(null,
								String.format(Tools.loadDataWithAssets("app_goods_info/header.html"), descr.trim()),
								"text/html", "utf-8", null);
					}
				}

				if(query.id(R.id.tv_catalog_page_photo_title).isExist()) {
					final String title = m_cursor.getString(m_cursor.getColumnIndex("name"));
					query.id(R.id.tv_catalog_page_photo_title).text(title).visible();
					if(m_pathItem!=null && m_pathItem.isCommentsAvailable()) {
						// Rating is shown to one decimal, e.g. 4.25 becomes "4.3" in the default
						// locale.
						query.id(R.id.tv_catalog_page_photo_title_star).text(String.format("%.1f", m_pathItem.getRating())).visible();
						query.id(R.id.tv_catalog_page_photo_title_star).visible();
						query.id(R.id.iv_catalog_page_photo_title_star).visible();
					}
					else {
						query.id(R.id.tv_catalog_page_photo_title_star).gone();
						query.id(R.id.iv_catalog_page_photo_title_star).gone();
					}
				}

				final ImageView imgView = query.id(R.id.iv_catalog_page_property_photo).getImageView();
				if(imgView!=null) {
					ImageTagProcessor tagProcessor = ImageTagProcessor.tryCreate(imgView);
					// The size is the smaller screen dimension when the tag asks for it, otherwise
					// the tag's thumbSize; a size of 0 or less sets no width.
					int size = tagProcessor.setHeightAsMinScreenSize ? Utils.minScreenSize() : tagProcessor.thumbSize;
					final String imageUrl = getImageUrl(size);
					imgView.setMinimumHeight(size);
					AQueryHelper helper = new AQueryHelper(query, imgView, imageUrl)
					.failDrawable(R.drawable.placeholder_big);
					if(size>0) {
						helper.width(size);
					}
					if(tagProcessor.scaleType!=null) {
						helper.succScale(tagProcessor.scaleType);
					}
					helper.loadImage();
				}

				int favs = -1;
				int fav_field_idx = m_cursor.getColumnIndex("fav");
				if(fav_field_idx>=0) {
					favs = m_cursor.getInt(fav_field_idx);
					// A value of 1 means favorite and any other value means not; with no "fav"
					// column the cached state is left as it was.
					m_favSate = favs == 1 ? FAV_STATE.FAV_YES : FAV_STATE.FAV_NO;
				}

				if(m_listener!=null) {
					m_listener.onGoodsInfoViewCreated(view);
				}
			}
			else {
				// With no row, a placeholder image stays visible and the text and rating parts are
				// hidden.
				query.id(R.id.iv_catalog_page_property_photo).image(R.drawable.placeholder_big).visible();
				query.id(R.id.tv_catalog_item_property_title).gone();
				query.id(R.id.tv_catalog_item_property_descr).gone();
				query.id(R.id.fr_comment).gone();
				query.id(R.id.tv_catalog_page_photo_title).invisible();
				query.id(R.id.tv_catalog_page_photo_title_star).gone();
				query.id(R.id.iv_catalog_page_photo_title_star).gone();
			}
		}

		return view;
	}

	protected String getImageUrl(int size) {
		// An empty modified string is passed when the column is missing; the cursor must already
		// be on a row.
		String modifiedString ="";
		int modifiedDateIdx = m_cursor.getColumnIndex("modified");
		if(modifiedDateIdx>=0)
			modifiedString = m_cursor.getString(modifiedDateIdx);

		return CatalogListingAdapter.compileImageUrl(m_cursor.getString(m_cursor.getColumnIndex("item_id")), modifiedString, size);
	}

	public FAV_STATE isFavorite() {
		// The cursor is read only while the state is UNKNOWN; with a null or empty cursor, or a
		// read that throws, the result stays UNKNOWN.
		if(m_favSate == FAV_STATE.UNKNOWN) {
			if(m_cursor!=null && m_cursor.moveToPosition(0)) {
				try {
					int row = m_cursor.getColumnIndex("fav");
					int favs = m_cursor.getInt(row);
					m_favSate = favs == 1 ? FAV_STATE.FAV_YES : FAV_STATE.FAV_NO;
				}
				catch(Exception e) {
					Logger.log(e);
				}
			}
		}
		return m_favSate;
	}

	public String getGoodsId() {
		return m_idGood;
	}

	@Override
	public void setViewResource(int res) {
		layoutPagePhoto = res;
	}

	@Override
	public boolean handlePages(CachedJsonArray.PageHandle ph)
	{
		return false;
	}

	public void setJsonInterceptor(JsonCacheDbHelper.ReadInterceptor jsonInterceptor) {
		// Consulted in onReadJsonField before the inherited field handling.
		this.jsonInterceptor = jsonInterceptor;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

}
