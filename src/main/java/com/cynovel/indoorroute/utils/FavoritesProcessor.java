/*
 * Sends requests through AQuery that add a goods item to favorites or remove it, and reports each
 * outcome to one listener. The shorter setFavorites overloads lead into the six-argument form.
 * That form builds parameters with makeBaseParams and merges the extra ones. It then sets the
 * stored auth property as the Authorization header and sends to the given URL. A flag refuses a
 * second request until the first one's callback arrives. Subclasses can override makeBaseUrl and
 * makeBaseParams.
 */
package com.cynovel.indoorroute.utils;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class FavoritesProcessor {

    private Context ctx;
    private Listener listener;
    /**
     * Set when a request is sent and cleared only in its response callback; while set,
     * setFavorites returns false and sends nothing.
     */
    private boolean isRequestInProcess;

    public static FavoritesProcessor newInstance(Context ctx, Listener listener) {
        Preconditions.checkNotNull(ctx);
        Preconditions.checkNotNull(listener);
        return new FavoritesProcessor(ctx, listener);
    }

    private FavoritesProcessor(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    public interface Listener {
        void onResultFavorites(boolean isFavorite, boolean success, String data);
    }

    public boolean setFavorites(final boolean nextFavoriteState, String goodsId) {
        // Sends no type or data and uses the default URL.
        return setFavorites(nextFavoriteState, goodsId, null, null);
    }

    /**
     * Sends a request that adds or removes the goods item from favorites.
     * Optional field data is service information passed back to the listener.
     *
     * @return true on sending request to server, false if a request is already in process
     */
    public boolean setFavorites(final boolean nextFavoriteState, String goodsId,
                                final String type, final String data,
                                final String urlNew, Map<String, Object> extraParams) {

        Preconditions.checkNotNull(goodsId);
        Preconditions.checkState(!TextUtils.isEmpty(goodsId));
        // Checked after the goodsId preconditions, so a null or empty id fails even while a
        // request is pending.
        if (isRequestInProcess) return false;

        isRequestInProcess = true;

        String user = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());

        Map<String, Object> paramsMap = makeBaseParams(nextFavoriteState, goodsId, type, data);
        // Extra parameters are put after the base ones, so an extra key such as mode replaces the
        // computed value.
        if (paramsMap !=null && extraParams != null) paramsMap.putAll(extraParams);

        AQuery aq = new AQuery(ctx);
        AjaxCallback aq_response = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                int code = status.getCode();
                Logger.log("code:" + code + " message: " + status.getMessage());

                isRequestInProcess = false;

                // Success depends on the direction: adding counts only on HTTP 201, removing only
                // on 202. For example, a remove answered with 201, or any error code, reports
                // success false; data is passed back either way.
                if (code == 201 && nextFavoriteState || code == 202 && !nextFavoriteState)
                    listener.onResultFavorites(nextFavoriteState, true, data);
                else
                    listener.onResultFavorites(nextFavoriteState, false, data);
            }
        };

        aq_response.header("Authorization", user);

        aq.ajax(urlNew, paramsMap, String.class, aq_response);

        return true;
    }

    public boolean setFavorites(final boolean nextFavoriteState, String goodsId, final String type, final String data) {
        return setFavorites(nextFavoriteState, goodsId, type, data, makeBaseUrl(), null);
    }

    protected String makeBaseUrl() {
        return "https://" + ClientConfig.getServerIP() + "/api_v1/favorites";
    }

    protected Map<String, Object> makeBaseParams(boolean nextFavoriteState, String goodsId, String type, String data) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("id", ClientConfig.getCurrentObjectID());
        // The mode follows the requested state; data and type are added only when non-empty.
        paramsMap.put("mode", nextFavoriteState ? "create" : "remove");
        paramsMap.put("uuid", Tools.myMac());
        paramsMap.put("goodsId", goodsId);
        if (!TextUtils.isEmpty(data)) paramsMap.put("data", data);
        if (!TextUtils.isEmpty(type)) paramsMap.put("type", type);
        return  paramsMap;
    }
}
