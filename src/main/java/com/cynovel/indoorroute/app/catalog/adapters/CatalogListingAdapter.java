/*
 * Backs a catalog list with goods rows from a cursor and builds the server URLs that fill it. The
 * factories pick one request kind (area, catalog node, text search, tag or favorites), and
 * makeBaseUrl turns it into a getGoodsList URL for the inherited loader. The sort flag in that URL
 * later chooses the cursor ordering in getQueryOrderBy and getOrderByField. getView moves the
 * shared m_cursor to a row and binds thumbnail, texts, rating and corner icon into a cached
 * ViewHolder. getPathItem turns a row into a PathItem whose URL lists that item's children.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.AbstractIRGoodsListingAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public class CatalogListingAdapter extends AbstractIRGoodsListingAdapter implements IReplaceViewResource {

	/**
	 * Besides going into URLs, the "&s=pos" suffix is searched for in m_lastUrl to choose the
	 * local ordering.
	 */
	private static String SORT_URL_ADDON_NAME = "&s=name";
	private static String SORT_URL_ADDON_POS = "&s=pos";
	protected static String DEFAULT_SORT_TYPE = "name";

	protected static String positionOrderByQuery = "CAST(pos as INTEGER), name";
	protected static String[] positionOrderByFields = { "name", "pos" };

	protected static String searchOrderByQuery = "CAST(pos as INTEGER), CAST(has_childs as INTEGER), name";

	protected static String[] searchOrderByFields = { "name", "pos", "has_childs" };

	public static CatalogListingAdapter newInstanceForAreaId(Activity activity, int areaId, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		return new CatalogListingAdapter(activity, areaId, jsonRetrieverHandler);
	}

	public static CatalogListingAdapter newInstanceForPathItem(Activity activity, PathItem pathItem, boolean bFavoritesOnly, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		return new CatalogListingAdapter(activity, pathItem, bFavoritesOnly, jsonRetrieverHandler);
	}

	public static CatalogListingAdapter newInstanceForSearch(Activity activity, String search, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		return new CatalogListingAdapter(activity, search, null, jsonRetrieverHandler);
	}

	public static CatalogListingAdapter newInstanceForTag(Activity activity, String tag, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		return new CatalogListingAdapter(activity, null, tag, jsonRetrieverHandler);
	}

	/**
	 * Favorites use a root URL: itemId is null, so the sort is "pos", the device uuid is added,
	 * and the addon is appended as given.
	 */
	public static CatalogListingAdapter newInstanceFav(Activity activity, String favorutesUrlAddon, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		return new CatalogListingAdapter(activity, makeBaseUrl(null, null, null, -1, true) + favorutesUrlAddon, jsonRetrieverHandler);
	}

	protected CatalogListingAdapter(Activity activity, String url, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		super(activity, url, jsonRetrieverHandler);
	}

	/**
	 * m_searchRequest is set to the search text, which is null for tag lists, so tag lists still
	 * get corner icons in getView.
	 */
	protected CatalogListingAdapter(Activity activity, String searchString, String searchTag, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		super(activity, makeBaseUrl(null, searchString, searchTag, -1, false), jsonRetrieverHandler);
		m_searchRequest = searchString;
	}

	protected CatalogListingAdapter(Activity activity, int areaId, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		super(activity, makeBaseUrl(null, null, null, areaId, false), jsonRetrieverHandler);
		// Any non-null m_searchRequest turns off corner icons, so area lists never show them.
		m_searchRequest = "area: " + areaId;
	}

	protected CatalogListingAdapter(Activity activity, PathItem pathItem, boolean bFavoritesOnly, AbstractCachedJsonArrayAdapter.IRetrieverHandler jsonRetrieverHandler) {
		super(activity, makeBaseUrl(pathItem, null, null, -1, bFavoritesOnly), jsonRetrieverHandler);
		this.m_bFavoritesOnly = bFavoritesOnly;
	}

	/**
	 * The sort is taken from the node's childrenSortType only for a non-root node without a
	 * search. Any search, or no node, gives "pos". A non-root node with sort "name" gives
	 * "&cat=<id>&s=name", while the root gives "&s=pos".
	 */
	protected static String makeBaseUrl(PathItem pathItem, String searchString, String searchTag, int areaId, boolean bFavoritesOnly) {

		String itemId = null;
		String sort = DEFAULT_SORT_TYPE;

		if (pathItem != null && ! pathItem.isRoot()) {
			itemId = String.valueOf(pathItem.getItemId());
			sort = DEFAULT_SORT_TYPE.equals(pathItem.getChildrenSortType()) ? DEFAULT_SORT_TYPE : pathItem.getChildrenSortType();
		}

		// searches and the root level are always sorted by position
		sort = searchString == null && itemId != null ? sort : "pos";
		return makeBaseUrl(itemId, sort, searchString, searchTag, areaId, bFavoritesOnly);
	}

	/**
	 * Text search and tag are mutually exclusive; passing both fails the precondition. Only one
	 * query is appended, in the order text, then tag, then area (when areaId >= 0). Input is
	 * trimmed first, so a blank search string falls through to the tag. Area 5 with no node yields
	 * "...getGoodsList?id=<object>&lang=<lang>&s=pos&qt=area&q=5".
	 */
	private static String makeBaseUrl(String itemId, String sort, String searchString, String searchTag, int areaId, boolean bFavoritesOnly) {

		Preconditions.checkArgument(searchString == null || searchTag == null);
		StringBuilder sb = new StringBuilder();

		sb.append("https://");
		sb.append(ClientConfig.getServerIP());
		sb.append("/api_v1/getGoodsList?id=");
		sb.append(ClientConfig.getCurrentObjectID());

		sb.append("&lang=");
		sb.append(Tools.getString(R.string.get_request_lang));

		if (bFavoritesOnly) {
			String mac = Tools.myMac();
			sb.append("&uuid=");
			sb.append(Uri.encode(mac));
		}
		if (itemId != null) {
			sb.append("&cat=");
			sb.append(itemId);
		}

		// Any sort other than exactly "pos", including null, is sent as a name sort.
		if("pos".equals(sort)) {
			sb.append(SORT_URL_ADDON_POS);
		} else {
			sb.append(SORT_URL_ADDON_NAME);
		}

		searchString = searchString == null ? null : searchString.trim();
		searchTag = searchTag == null ? null : searchTag.trim();

		if (!TextUtils.isEmpty(searchString)) {
			sb.append("&q=");
			sb.append(Uri.encode(searchString));
		} else if (! TextUtils.isEmpty(searchTag)) {
			sb.append("&qt=tag&q=");
			sb.append(Uri.encode(searchTag));
		} else if (areaId >= 0) {
			sb.append("&qt=area&q=");
			sb.append(areaId);
		}

		return sb.toString();
	}

	protected String m_orderByQuery = null;
	protected String[] m_orderByFields = null;
	private String m_searchRequest;

	/**
	 * A null url or "/" is replaced by the root URL, keeping the favorites flag this adapter was
	 * built with.
	 */
	@Override
	public void setUrl(String url, boolean bForce) {

		String baseUrl = null;

		if (url != null) {
			baseUrl = url;
		} else {
			baseUrl = makeBaseUrl(null, null, null, -1, m_bFavoritesOnly);
		}

		if (url != null && url.equals("/")) {
			baseUrl = makeBaseUrl(null, null, null, -1, m_bFavoritesOnly);
		}

		super.setUrl(baseUrl, bForce);
	}

	@Override
	public Object getItem(int pos) {
		return getPathItem(pos);
	}

	@Override
	public View getView(int position, View viewInstance, ViewGroup parent) {

		// The cursor must already hold this row; callers only ask for positions the cursor can
		// reach.
		if (m_cursor == null || !m_cursor.moveToPosition(position)) {
			throw new IllegalStateException("adapter shited up a little");
		}

		// Only the plain view tag is checked here; the ViewHolder itself is stored under a keyed
		// tag, so a view without a ViewHolder plain tag is inflated anew.
		if (viewInstance == null || viewInstance.getTag() == null || !(viewInstance.getTag() instanceof ViewHolder)) {
			viewInstance = inflateListItem(position);
		}

		ViewHolder vh = ViewHolder.getTag(viewInstance);

		String modified = null;
		int modifiedIndex = m_cursor.getColumnIndex("modified");
		if (modifiedIndex >= 0) {
			modified = m_cursor.getString(modifiedIndex);
		}

		String goodItemId = m_cursor.getString(m_cursor.getColumnIndex("item_id"));

		// The larger of the dimension resource and the icon tag's size wins, e.g. 96 px against
		// 128 px requests a 128 px image.
		int thumbSize = Math.max(Tools.getResources().getDimensionPixelSize(R.dimen.thumb_catalog_list_item), vh.iconTagProc.thumbSize);

		AQuery aq = new AQuery(viewInstance);
		String requestUrl = getImageUrl(position, thumbSize);
		AQueryHelper aqh = new AQueryHelper(aq, vh.icon, requestUrl);
		aqh.shouldConsiderScrolling(position, viewInstance, parent);

		aqh.width(thumbSize);


		if (vh.iconTagProc.scaleType != null) {
			aqh.succScale(vh.iconTagProc.scaleType);
		}

		aqh.loadImage();

		int hasChilds = 0;

		// A missing or non-numeric has_childs is logged and leaves 0, so no category corner is
		// drawn.
		try {
			hasChilds = Integer.valueOf(m_cursor.getString(m_cursor.getColumnIndex("has_childs")));
		} catch (Exception e) {
			Logger.log(e);
		}

		boolean bCommentsActivated = isCommentsActivated(position);
		// INVISIBLE keeps the rating views' space, so rows line up whether or not comments are on.
		int commentsVisibility = bCommentsActivated ? View.VISIBLE : View.INVISIBLE;

		if (vh.ratingbar != null) vh.ratingbar.setVisibility(commentsVisibility);
		if (vh.reviewsCount != null) vh.reviewsCount.setVisibility(commentsVisibility);

		String curGoodsName = getTitle(position);
		String curGoodsDescription = getShortDescr(position);

		if (vh.name != null) {
			vh.name.setText(Tools.isEmpty(curGoodsName) ? "" : curGoodsName);
		}

		if (vh.description != null) {
			vh.description.setText(Tools.isEmpty(curGoodsDescription) ? "" : curGoodsDescription);
		}

		if (commentsVisibility == View.VISIBLE) {
			_updateRatingBar(vh, m_cursor);
		}

		if (vh.ivType != null) {

			int icon = 0;
			// Reads propAccess from the row the cursor was moved to above; it does not reposition
			// the cursor itself.
			boolean bShop = isPropertiesForced();

			if (m_searchRequest == null) {

				// The category and shop branches exclude each other via bShop, and each also needs
				// its boolean resource switched on.
				if (!bShop && hasChilds != 0 && Tools.getBoolean(R.bool.bo_catalog_corner_picture_category)) {
					icon = R.drawable.cornercategory;
				}

				if (bShop && Tools.getBoolean(R.bool.bo_catalog_corner_picture_shop)) {
					icon = R.drawable.cornershop;
				}
			}

			if (icon == 0) {
				vh.ivType.setVisibility(View.INVISIBLE);
			} else {

				vh.ivType.setImageResource(icon);
				vh.ivType.setVisibility(View.VISIBLE);
			}
		}

		if (mListener != null) {
			mListener.onGoodsInfoViewCreated(viewInstance, position, getItemId(position));
		}

		return viewInstance;
	}

	/**
	 * Uses the current m_itemResource, so a layout set through setViewResource applies only to
	 * rows inflated afterwards.
	 */
	private View inflateListItem(int position) {

		return View.inflate(context, m_itemResource, null);
	}

    /**
     * Returns null when the row cannot be reached. A missing "modified" column becomes an empty
     * value, which still goes into the URL's modified parameter.
     */
    public String getImageUrl(int position, int dimen){

        String url = null;
        if(m_cursor != null && m_cursor.moveToPosition(position)){

            String modified = "";
            int modifiedIndex = m_cursor.getColumnIndex("modified");

            if(modifiedIndex >= 0){
                modified = m_cursor.getString(modifiedIndex);
            }

            String goodItemId = m_cursor.getString(m_cursor.getColumnIndex("item_id"));

            url = compileImageUrl(goodItemId,modified,dimen);
        }
        return url;
    }

	public static String compileImageUrl(String goodItemId, String modified, int thumbSize) {
        return "https://" + ClientConfig.getServerIP() + "/wk/" + Tools.getString(R.string.get_request_lang) + "/" + ClientConfig.getCurrentObjectID() + "/image/Goods/" + goodItemId + "/" + thumbSize + "?modified=" + Uri.encode(modified);
	}

	/**
	 * Only the PathItem constructor sets this; all other construction paths leave it false.
	 */
	private boolean m_bFavoritesOnly;

	/**
	 * Any missing column or unparsable id or has_childs is logged and gives null instead of a
	 * PathItem. The child URL uses this row's own childSort, so a child that sorts by position
	 * requests "&cat=<id>&s=pos".
	 */
	public PathItem getPathItem(final int position) {
		if(m_cursor == null) return null;
		if(!m_cursor.moveToPosition(position))
			return null;

		PathItem item = null;
		try{
			PathItem.Data data = new PathItem.Data();
			data.m_niceName = m_cursor.getString(m_cursor.getColumnIndex("name"));
			data.m_sortType = m_cursor.getString(m_cursor.getColumnIndex("childSort"));
			data.m_id = Long.valueOf(m_cursor.getString(m_cursor.getColumnIndex("item_id")));
			data.m_hasChildren = Integer.valueOf(m_cursor.getString(m_cursor.getColumnIndex("has_childs"))) != 0 ? true : false;
			data.m_propertiesAvailable = isPropertiesForced(position);
            data.m_url = makeBaseUrl(String.valueOf(data.m_id), data.m_sortType, null, null,-1, m_bFavoritesOnly);
			data.listType = parseListType(m_cursor);
			data.tags = parseTags();
			boolean comentsOn = isCommentsActivated(position);
			int ratingColumn = m_cursor.getColumnIndex("avg_rating");

			// The rating is filled only when comments are on and the column exists; a malformed
			// value keeps the Data default.
			if(comentsOn && ratingColumn >= 0) {
				try {
					data.rating = Float.valueOf(m_cursor.getString(ratingColumn));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			item = PathItem.createPath(data);
		}
		catch(Exception e){
			Logger.log(e);
		}
		return item;
	}

	/**
	 * Gives null when the column is absent or its value is null; otherwise the text is split on
	 * commas into a set, so "a,b,a" becomes {a, b}.
	 */
	private Set<String> parseTags() {
		int tagsIndex = m_cursor.getColumnIndex("tags");

		if (tagsIndex < 0) {
			return null;
		} else {
			String tags = m_cursor.getString(tagsIndex);
			return tags == null ? null : Sets.newHashSet(TextUtils.split(tags, ","));
		}
	}

	/**
	 * Both an absent column and a null value give "", so callers never get null.
	 */
	public static String parseListType(Cursor cursor) {

		int index = cursor.getColumnIndex("listType");

		if (index < 0) return "";

		String res = cursor.getString(index);
		return res == null ? "" : res;
	}

	/**
	 * Only the exact value "1" enables comments. An absent column makes getString fail; that is
	 * caught and logged and returns false.
	 */
	public boolean isCommentsActivated(int position) {

		if (m_cursor == null) return false;
		if (!m_cursor.moveToPosition(position)) return false;

		try {
			String iss = m_cursor.getString(m_cursor.getColumnIndex("starsComments"));
			return !Tools.isEmpty(iss) && iss.equals("1");
		} catch(Exception e) {
			Logger.log(e);
			return false;
		}

	}

	/**
	 * Relies on the caller having positioned m_cursor; the overload below does that first.
	 */
	public boolean isPropertiesForced() {

		int index = m_cursor.getColumnIndex("propAccess");

		if (index < 0) return false;

		String accessControllled = m_cursor.getString(index);
		return accessControllled != null && accessControllled.equals("1");
	}

	public boolean isPropertiesForced(int position) {

		if (m_cursor == null || !m_cursor.moveToPosition(position))
			return false;
		return isPropertiesForced();
	}

	/**
	 * The ordering is fixed the first time it is asked for, using whichever URL was loaded then;
	 * later setUrl calls do not recompute it.
	 */
	@Override
	public String getQueryOrderBy() {

		synchronized (this) {
			if (m_orderByQuery == null) {
				if (m_lastUrl.contains(SORT_URL_ADDON_POS)) {
					m_orderByQuery = positionOrderByQuery;
				} else {
					m_orderByQuery = defaultOrderByStrings;
				}
			}
			return m_orderByQuery;
		}
	}

	@Override
	public String[] getOrderByField() {

		synchronized (this) {

			if (m_orderByFields == null) {
				if (m_lastUrl.contains(SORT_URL_ADDON_POS)) {
					m_orderByFields = positionOrderByFields;
				} else {
					m_orderByFields = defaultOrderByFields;
				}
			}
			return m_orderByFields;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Skips rows without both views or both columns. Parsing stops at the first failure, so a good
	 * rating with a bad count shows the rating with "(0)". Values "4.5" and "12" give 4.5 stars
	 * and "(12)".
	 */
	public static void _updateRatingBar(ViewHolder vh, Cursor cursor) {
		if (cursor == null || vh.ratingbar == null || vh.reviewsCount == null) {
			return;
		}

		int ratingColumnIndex = cursor.getColumnIndex("avg_rating");
		int reviewsCountIndex = cursor.getColumnIndex("n_reviews");

		if (ratingColumnIndex < 0 || reviewsCountIndex < 0) return;

		float rating = 0;
		int reviewsCount = 0;

		try {
			rating = Float.valueOf(cursor.getString(ratingColumnIndex));
			reviewsCount = Integer.valueOf(cursor.getString(reviewsCountIndex));
		} catch (Exception e) {
			Logger.log(e);
		}

		vh.ratingbar.setRating(rating);
		vh.reviewsCount.setText("(" + reviewsCount + ")");
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	/**
	 * Holds the row's child views, looked up once per inflated view; any view may be null when the
	 * layout lacks it.
	 */
	private static class ViewHolder {
		TextView name;
		TextView description;
		ImageView ivType;
		ImageView icon;

		RatingBar ratingbar;
		TextView reviewsCount;
		ImageTagProcessor iconTagProc;

		ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.iv_item_icon);
			name = (TextView) view.findViewById(R.id.tv_good_item_title);
			description = (TextView) view.findViewById(R.id.tv_good_item_descr);
			ratingbar = (RatingBar) view.findViewById(R.id.rb_stars);
			reviewsCount = (TextView) view.findViewById(R.id.tv_reviews_count);
			ivType = (ImageView) view.findViewById(R.id.iv_item_type);
			iconTagProc = ImageTagProcessor.tryCreate(icon);
		}

		/**
		 * Creates the holder on first use and stores it under a keyed tag, so later binds skip
		 * findViewById.
		 */
		public static ViewHolder getTag(final View view) {

			Object vhObj = view.getTag(R.id.tag_key_catalog_list_view_item);

			if (vhObj == null) {
				vhObj = new ViewHolder(view);
				view.setTag(R.id.tag_key_catalog_list_view_item, vhObj);
			}

			return (ViewHolder) vhObj;
		}
	}

	/**
	 * Called at the end of every getView, after the row is fully bound.
	 */
	Listener mListener;

	public static interface Listener {
		void onGoodsInfoViewCreated(View viewInstance, int position, long id);
	}

	private int m_itemResource = R.layout.fragment_catalog_page_list_item;

	/**
	 * Swaps the row layout used for future inflation; rows already on screen keep their old layout
	 * until they are inflated again.
	 */
	@Override
	public void setViewResource(int resource) {
		m_itemResource = resource;
	}
}
