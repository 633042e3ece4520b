/*
 * Concrete overlay manager bound to one Mapbox MapView. It builds the overlay object for each
 * layer, wires that overlay to the feed that updates it, and attaches or detaches overlays on the
 * view. The base class decides which layers exist and when to act on them. It calls createOverlay
 * or createPoiOverlay, then addOverlay or removeOverlay here, so the view, activity and tracker
 * handler held in the fields must be set before init runs.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler;
import com.cynovel.indoorroute.maps.overlays.MapOverlayBookmarks;
import com.cynovel.indoorroute.maps.overlays.MapOverlayFriends;
import com.cynovel.indoorroute.maps.overlays.MapOverlayJsonDebug;
import com.cynovel.indoorroute.maps.overlays.MapOverlayMonitors;
import com.cynovel.indoorroute.maps.overlays.MapOverlayNodes;
import com.cynovel.indoorroute.maps.overlays.MapOverlayPOI;
import com.cynovel.indoorroute.maps.overlays.MapOverlayWifiFiltered;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.IRMapPoiAdapter;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.views.MapView;

public class MapOverlayManager extends MapOverlayManagerAbstract
{
    private final MapView mv;
    private final FragmentActivity activity;
    private final PositionTrackerHandler trackerHandler;

    public MapOverlayManager(final MapView mv, final FragmentActivity activity, final PositionTrackerHandler trackerHandler)
    {
        this.mv = mv;
        this.activity = activity;
        this.trackerHandler = trackerHandler;
        // init is called only after the three fields are assigned, because it immediately builds
        // overlays through createOverlay, which reads mv, activity and trackerHandler.
        init();
        LAYER.tuneTracker(trackerHandler);
    }

    @Override
    public void addOverlay(final ItemizedIconOverlay overlay)
    {
        // The contains check keeps the same overlay from being added twice; invalidate redraws
        // the map so the change shows at once. Overlays without an index of their own take the POI one.
        overlay.setOverlayIndex(FragmentMap.MAP_LAYER_INDEX_POI);
        if (!mv.getOverlays().contains(overlay))
            mv.addItemizedOverlay(overlay);
        mv.invalidate();
    }

    @Override
    public void removeOverlay(final ItemizedIconOverlay overlay)
    {
        // invalidate triggers a redraw so the detached overlay's markers leave the screen.
        mv.removeOverlay(overlay);
        mv.invalidate();
    }

    @Override
    public ItemizedIconOverlay createPoiOverlay(final IRMapPoiAdapter adapter, final LAYER layer)
    {
        return new MapOverlayPOI(mv, adapter, layer, trackerHandler);
    }

    @Override
    public ItemizedIconOverlay createOverlay(final LAYER layer)
    {
        // Each layer's overlay is registered as a listener with the source that feeds it: node,
        // Wi-Fi station and monitor updates come from the tracker handler, and bookmarks come from
        // the bookmarks singleton. POINTS gets no listener. Any other value, such as a POI layer
        // reaching here without an adapter, ends in IllegalStateException, and a null layer throws
        // NullPointerException from the switch.
        switch (layer)
        {
            case NODES:
                MapOverlayNodes nodes = new MapOverlayNodes(mv);
                trackerHandler.addNodesListener(nodes.getTrackerListener());
                return nodes;

            case BOOKMARKS:
                MapOverlayBookmarks bms = new MapOverlayBookmarks(mv);
                MapBookmarksHandler.getInstance().addListener(bms.getListener());
                return bms;

            case FRIENDS:
                MapOverlayFriends friends = new MapOverlayFriends(activity, mv);
                // FRIENDS and WIFI both listen to Wi-Fi station updates, and each overlay is
                // registered separately, so both receive the same events.
                trackerHandler.addWifiStationListener(friends.getTrackerListener());
                return friends;

            case WIFI:
                MapOverlayWifiFiltered wifi = new MapOverlayWifiFiltered(activity, mv);
                trackerHandler.addWifiStationListener(wifi.getTrackerListener());
                return wifi;

            case MONITORS:
                MapOverlayMonitors monitors = new MapOverlayMonitors(mv);
                trackerHandler.addMonitorsListener(monitors.getTrackerListener());
                return monitors;

            case POINTS:
                return new MapOverlayJsonDebug(mv);

            default:
                throw new IllegalStateException("unknown overlay layer");
        }
    }

    @Override
    public FragmentActivity getActivity()
    {
        return activity;
    }

}
