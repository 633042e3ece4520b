/*
 * Turns a cached JSON list of actions and events, fetched from the server's getActionsList
 * endpoint, into pager banner views and per-row accessors. The public constructors differ only in
 * the request URL, optionally adding a search term, and all funnel into one private constructor
 * that also turns the TYPE filter into a WHERE clause. Each accessor first moves the shared
 * m_cursor to the requested row and returns null or false when there is no cursor or the row
 * cannot be reached. Rows are ordered by pos, then valid_until.
 */
package com.cynovel.indoorroute.app.actions;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.cache.jsondb.CachedJsonArray;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;

public class ActionsAdapter extends AbstractAuthenticatedCachedJsonArrayAdapter {


    /**
     * fromInt is a linear scan over values(): for example 4 gives MAP, and an unmatched value such
     * as 9 gives ERROR_VALUE rather than null or an exception.
     */
    public static enum FRAGMENT_ID {
        ERROR_VALUE(0),
        MENU(1),
        ACTIONS(2),
        CATALOG(3),
        MAP(4),
        FRIENDS(5),
        SETTINGS(6),
        CENTER(7);

        private final int m_val;

        FRAGMENT_ID(int val) {
            m_val = val;
        }

        public static FRAGMENT_ID fromInt(int val) {
            for (FRAGMENT_ID a : FRAGMENT_ID.values()) {
                if (a.m_val == val) {
                    return a;
                }
            }
            return ERROR_VALUE;
        }

        public int value() {
            return m_val;
        }

    }

    ;


    public static enum TYPE {
        ALL,
        EVENTS,
        ACTIONS;

        /**
         * ACTIONS gets the actions menu label, and ALL and EVENTS share the events label.
         * FragmentActions uses it for the bar title, the empty message and the map title.
         */
        public int getNiceTitle() {
            switch (this) {
                case ACTIONS:
                    return R.string.drawer_menu_actions;
                default:
                    return R.string.drawer_menu_events;
            }
        }

    }


    /**
     * CAST makes pos sort as a number, so "10" follows "2" instead of preceding it as text would.
     * Rows with equal pos are ordered by DATE(valid_until). positionOrderByFields names the same
     * two columns.
     */
    protected static String positionOrderByQuery = "CAST(pos as INTEGER), DATE(valid_until)";
    protected static String[] positionOrderByFields = {"pos", "valid_until"};
    private final String queryWhere;
    private final FragmentActivity m_ctx;


    private static String getBaseUrl() {
        return "https://" + ClientConfig.getServerIP() + "/api_v1/getActionsList?id="
                + ClientConfig.getCurrentObjectID()
                + "&lang=" + Tools.getString(R.string.get_request_lang)
                + "&uuid=" + Uri.encode(Tools.myMac());
    }


    public ActionsAdapter(FragmentActivity fActivity, Integer areaId, FragmentActions h, TYPE type, Fragment fa) {
        this(fActivity,
                h,
                type,
                fa,
                getBaseUrl());
    }


    /**
     * A null search leaves the base URL unchanged; otherwise the term is encoded, so "a b" appends
     * &q=a%20b.
     */
    public ActionsAdapter(FragmentActivity a, String searchReq, AbstractCachedJsonArrayAdapter.IRetrieverHandler h, TYPE type, Fragment fa) {
        this(a,
                h,
                type,
                fa,
                getBaseUrl() + (searchReq == null ? "" : ("&q=" + Uri.encode(searchReq))));
    }


    public ActionsAdapter(FragmentActivity a, AbstractCachedJsonArrayAdapter.IRetrieverHandler h, TYPE type, Fragment fa) {
        this(a,
                h,
                type,
                fa,
                getBaseUrl());
    }


    /**
     * Every public constructor ends here. queryWhere is final and is set once from the type:
     * ACTIONS gives type='action', EVENTS gives type='event', and ALL leaves it null.
     */
    private ActionsAdapter(FragmentActivity a, AbstractCachedJsonArrayAdapter.IRetrieverHandler h, TYPE type, Fragment fa, String url) {
        super(a,
                "ID",
                url,
                h);
        m_ctx = a;
        switch (type) {
            case ACTIONS:
                queryWhere = "type='action'";
                break;
            case EVENTS:
                queryWhere = "type='event'";
                break;
            case ALL:
            default:
                queryWhere = null;
                break;
        }
    }


    @Override
    public boolean handlePages(CachedJsonArray.PageHandle pageHandle) {
        return false;
    }


    /**
     * True only if the cursor reaches the row and the hasBarcode column text is exactly "1";
     * values such as "0" or "true" give false.
     */
    public boolean hasBarcode(int position) {
        return m_cursor != null
                && m_cursor.moveToPosition(position)
                && Tools.equals(m_cursor.getString(m_cursor.getColumnIndex("hasBarcode")), "1");
    }


    public String getBarcodePrefix(int position) {
        if (m_cursor == null || !m_cursor.moveToPosition(position)) {
            return null;
        }
        // getColumnIndex returns -1 for a missing column, and any index of 0 or less makes this
        // return null.
        int colPos = m_cursor.getColumnIndex("barcode_prefix");
        if (colPos <= 0) {
            return null;
        }
        return m_cursor.getString(colPos);
    }


    /**
     * FragmentActions uses item_id as each pager page's identity and as the event id it stores on
     * page selection.
     */
    public String getActionId(int position) {
        return (m_cursor == null || !m_cursor.moveToPosition(position)) ? null : (m_cursor.getString(m_cursor.getColumnIndex("item_id")));
    }


    @Override
    public String getTitle(int pos) {
        return (m_cursor == null || !m_cursor.moveToPosition(pos)) ? null : (m_cursor.getString(m_cursor.getColumnIndex("text")));
    }


    @Override
    public String getDescr(int pos) {
        return (m_cursor == null || !m_cursor.moveToPosition(pos)) ? null : (m_cursor.getString(m_cursor.getColumnIndex("descr")));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (m_cursor == null) {
            return null;
        }
        if (!m_cursor.moveToPosition(position)) {
            return null;
        }
        // Create view if needed
        if (convertView == null) {
            convertView = View.inflate(m_ctx, R.layout.fragment_actions_item, null);
        }

        AQuery aq = new AQuery(convertView);

        // A missing modified column becomes "", so the URL still ends in ?modified= and stays well
        // formed.
        int colPos = m_cursor.getColumnIndex("modified");
        String modified = (colPos >= 0) ? m_cursor.getString(colPos) : "";

        final String id = getActionId(position);

        final String requestImage = "https://" + ClientConfig.getServerIP()
                + "/wk/" + Tools.getString(R.string.get_request_lang)
                + "/" + ClientConfig.getCurrentObjectID() + "/image/Actions/"
                + id + "/" + Utils.maxScreenSize()
                + "?modified=" + Uri.encode(modified);


        Logger.log("action image url[" + requestImage + "] ");

        // On failure tv_actions_error is shown, pb_action_banner tracks progress, and the image
        // view stays hidden until the load finishes, then is scaled to fit within the smaller
        // screen side.
        new AQueryHelper(aq, aq.id(R.id.iv_action_banner).getImageView(), requestImage)
                .failView(R.id.tv_actions_error, true)
                .succScale(ImageView.ScaleType.FIT_CENTER)
                .progress(R.id.pb_action_banner)
                .width(Utils.minScreenSize())
                .hideImageViewBefore(true)
                .useCache(true, false)
                .loadImage();

        return convertView;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Every row reports id 0, consistent with hasStableIds returning false.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public String getQueryOrderBy() {
        return positionOrderByQuery;
    }


    /**
     * null for TYPE.ALL.
     */
    @Override
    public String getQueryWhere() {
        return queryWhere;
    }


    @Override
    public String[] getOrderByField() {
        return positionOrderByFields;
    }


    @Override
    public String getPropertyNameValueKey() {
        return "prop";
    }

}
