/*
 * Plays an audio clip when the user's location enters a new area. The constructor starts an
 * authenticated asynchronous request for each area's media URL, and the callback fills m_cache
 * with area ids mapped to URLs. onMyLocationChanged resolves each location to an area through the
 * tracker handler, acts only when the area changes, and plays the cached URL on the player shared
 * by all guides. Until the request returns, the cache is empty and areas reached in that time stay
 * silent: m_lastArea is already updated, so the same area plays only after the user leaves it and
 * comes back.
 */
package com.cynovel.indoorroute.maps;

import android.media.MediaPlayer;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.Area;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media Guide allows user guiding by listening to audio
 */
public class MediaGuide implements MapLocationProvider.IMyLocationListener {


    private final FragmentActivity       m_activity;
    // One player that all map screens' guides share: what a guide starts plays on after its
    // screen is gone, one clip at a time.
    private static MediaPlayer           mediaPlayer;
    /**
     * Playback starts only after prepareAsync completes; the listener is static, so it is tied to
     * no guide instance.
     */
    private static final MediaPlayer.OnPreparedListener START_ON_PREPARED = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };

    public MediaGuide(FragmentActivity activity, PositionTrackerHandler trackerHandler) {

        m_activity = activity;


        m_trackerHandler = trackerHandler;

        // The token belongs to the current object and is sent below as the Authorization header.
        String authToken = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());

        // Asks the server for the mp3 property of every area of the current object.
        String url = "https://" + ClientConfig.getServerIP() + "/api_v1/getAreasMedia?id=" + ClientConfig.getCurrentObjectID() + "&prop=mp3";

        AQuery aq       = new AQuery(activity);
        AjaxCallback<JSONArray> cb2 = new AjaxCallback<JSONArray>() {

            @Override
            public void callback(String apiUrl, JSONArray json, AjaxStatus status) {

                // A null body counts as a failed fetch: the status is invalidated and the cache
                // stays empty.
                if (null != json) {
                    try {

                        // Each entry's "ID" string is parsed to an Integer; a repeated id
                        // overwrites the earlier URL, and a JSONException ends the loop while
                        // keeping the entries already added.
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObject = json.getJSONObject(i);
                            Integer    areaID     = Integer.valueOf(jsonObject.getString("ID"));
                            String     value      = jsonObject.getString("value");

                            m_cache.put(areaID, value);
                            Logger.log("cache filled");
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    status.invalidate();
                }
            }
        };

        cb2.header("Authorization", authToken);


        aq.ajax(url, JSONArray.class, cb2);
    }

    /**
     * -1 means no area has been reached yet.
     */
    int m_lastArea = -1;
    HashMap<Integer, String> m_cache = new HashMap<>();
    PositionTrackerHandler m_trackerHandler;




    /**
     * Runs for every location update; the checks below make sure only a change of area leads to
     * playback.
     */
    @Override
    public void onMyLocationChanged(IRPoint newLocation, boolean routing) {
        // The tracker handler is needed to map a point to an area, so a null handler fails here.
        Preconditions.checkNotNull(m_trackerHandler);
        Area currentArea = m_trackerHandler.getAreaForPoint(newLocation);
        if (null == currentArea){
            return;
        }
        // Staying inside the same area never restarts its clip.
        if (m_lastArea == currentArea.id) {
            return;
        }
        // Set before the cache lookup, so an area with no clip is still remembered and later
        // updates inside it return early.
        m_lastArea = currentArea.id;
        Logger.log("Area reached id[" + currentArea.id + "] ");

        final String mp3 = m_cache.get(m_lastArea);
        // Areas without a clip, or whose clips have not arrived yet, stay silent.
        if (Tools.isEmpty(mp3)){
            return;
        }

        showPopup(mp3);
    }

    /**
     * The parameter holds the clip URL; a new clip cuts off any clip already playing.
     */
    private void showPopup(String integer) {
        try {
            if (null == mediaPlayer) {
                mediaPlayer = new MediaPlayer();
            }
            // reset returns the player to its idle state, which setDataSource requires when it has
            // already played or prepared a clip.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(integer);
            mediaPlayer.setOnPreparedListener(START_ON_PREPARED);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.log(e);
        }
    }


    /**
     * Returns this guide so callers can register it as a location listener.
     */
    public MapLocationProvider.IMyLocationListener getLocationWatcher() {
        return this;
    }

    /**
     * Only area changes matter here, so route updates are ignored.
     */
    @Override
    public void onRouteChanged(ArrayList<IRPoint> irRoute, IRPoint myLoc) {
        //nothing to do
    }

}
