/*
 * Hosts the indoor map by placing a nested FragmentMapImpl into the map_stub container. On Android
 * 13 and later it does this right away; on older versions it first asks for the external-storage
 * write permission. The host passes key events, marker popups and bookmark requests on to
 * whichever nested fragment is current. The nested fragment's tracker listener runs its floor load
 * once. It takes the floor from the hotpoint or NODE_FLOOR arguments, then the last location, then
 * the first configured floor. It builds an online tile source, and its callback sets up the
 * MapView, overlays, floor chooser and queued markers. A floor change replaces the nested fragment
 * with a new one whose arguments carry the target floor.
 */
package com.cynovel.indoorroute.maps;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.DeviceSensor;
import com.cynovel.indoorroute.DeviceSensorUtil;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.maps.bookmarks.FragmentBookmarkList;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler;
import com.cynovel.indoorroute.maps.overlays.IRPointAction;
import com.cynovel.indoorroute.maps.overlays.MapMarkerAbstract;
import com.cynovel.indoorroute.maps.overlays.MapOverlayJsonDebug;
import com.cynovel.indoorroute.maps.overlays.MapOverlayPath;
import com.cynovel.indoorroute.maps.overlays.MarkerHotpoint;
import com.cynovel.indoorroute.maps.overlays.MarkerTap;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.overlays.manager.MapLayersFragment;
import com.cynovel.indoorroute.maps.overlays.manager.MapOverlayManager;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapOverlayMyLocation;
import com.cynovel.indoorroute.maps.sources.FloorsSourceOnline;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.PermissionsHandler;
import com.cynovel.utilslib.Preconditions;
import com.google.common.base.Supplier;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.util.constants.UtilConstants;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FragmentMap extends FragmentBase {


    /**
     * Each constant's toString() is used as a Bundle key for one fragment argument. switchFloor
     * writes NODE_FLOOR and ENABLE_TRACKING. The first run of the tracker listener reads them.
     * HOTPOINT is removed from the arguments once its markers are built.
     */
    enum ARG {
        NODE_FLOOR, // argument for a case when user changes floor
        HOTPOINT, // shall contains reference to hotpoint being trigger this particular map session
        ENABLE_TRACKING
    }


    /**
     * Fixed layer indices in ascending order, from nodes at 10 up to the user's own marker at 80.
     */
    public static final int MAP_LAYER_INDEX_NODES = 10;
    public static final int MAP_LAYER_INDEX_POINTS = 15;
    public static final int MAP_LAYER_INDEX_PATH = 20;
    public static final int MAP_LAYER_INDEX_FRIENDS = 30;
    public static final int MAP_LAYER_INDEX_MONITORS = 40;
    public static final int MAP_LAYER_INDEX_BOOKMARKS = 50;
    public static final int MAP_LAYER_INDEX_POI = 60;
    public static final int MAP_LAYER_INDEX_WIFI = 70;
    public static final int MAP_LAYER_INDEX_ME = 80;

    /**
     * Enables map debug mode if the debug map setting is on.
     */
    public FragmentMap() {
        // UtilConstants keeps the flag statically, so once it is switched on it stays on for later
        // map fragments; this constructor only ever sets it to true.
        if (Tools.getSettingBoolean(R.string.prefs_dbg_debug_map, false)) {
            UtilConstants.setDebugMode(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub layout holds the R.id.map_stub container that the nested map fragment is placed
        // into.
        View view = inflater.inflate(R.layout.fragment_map_stub, container, false);

        // Android 13 (33) and later: create the nested map fragment right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            FragmentMapImpl impl = new FragmentMapImpl();
            // The host's own arguments are handed on unchanged, so hotpoint and floor arguments
            // reach the nested fragment.
            impl.setArguments(getArguments());
            FragmentManager fm = getChildFragmentManager();
            // When the view is recreated and the child manager has already restored a nested
            // fragment, nothing is replaced and the newly built instance is discarded.
            if (fm.findFragmentById(R.id.map_stub) == null) {
                fm.beginTransaction().replace(R.id.map_stub, impl).commit();
            }
        }
        // older android version demands WRITE_EXTERNAL_STORAGE permission.
        // check and request if not granted before creating nested fragment
        else {
            FragmentActivity act = getActivity();
            PermissionsHandler.Listener listener = new PermissionsHandler.Listener() {
                @Override
                public void onPermissionsReqResult(boolean isGranted) {
                    // If the permission is refused the stub stays empty and no map fragment is
                    // created; only a toast is shown.
                    if (!isGranted) {
                        Tools.toast(R.string.permission_denied_map_write_external);
                        return;
                    }
                    FragmentMapImpl impl = new FragmentMapImpl();
                    impl.setArguments(getArguments());
                    FragmentManager fm = getChildFragmentManager();
                    if (fm.findFragmentById(R.id.map_stub) == null) {
                        fm.beginTransaction().replace(R.id.map_stub, impl).commit();
                    }
                }
            };
            // The activity is cast to PermissionsHandler.Provider, so the hosting activity must
            // implement that interface or a ClassCastException is thrown.
            PermissionsHandler.check(act, (PermissionsHandler.Provider) act, Manifest.permission.WRITE_EXTERNAL_STORAGE, listener);
        }

        return view;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FragmentMapImpl impl = getCurrentImpl();
        // Short-circuit order: the nested fragment gets the key first, and the base class sees it
        // only when there is no nested fragment or it returns false.
        return (impl != null && impl.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public int getBackgroundColor() {
        // Same transparent value as the nested fragment returns.
        return Color.TRANSPARENT;
    }

    public void popupMarker(MapMarkerAbstract mma) {
        // When no nested fragment is attached yet, for example while the permission request is
        // pending, the marker is silently dropped.
        FragmentMapImpl impl = getCurrentImpl();
        if (impl != null) {
            impl.popupMarker(mma);
        }
    }

    /**
     * Passes -1 as marker id, which stands for no marker, and no area set.
     */
    public static FragmentMap launchWithHotpoint(
            Fragment sourceFragment, String hotpointName, IRPoint enterIRPoint
    ) {
        return _launchWithHotpoint(sourceFragment, hotpointName, null, enterIRPoint, -1);
    }

    public static FragmentMap launchWithHotpoint(
            Fragment sourceFragment, String hotpointName, IRPoint enterIRPoint, int markerId
    ) {
        return _launchWithHotpoint(sourceFragment, hotpointName, null, enterIRPoint, markerId);
    }

    /**
     * Variant that identifies the hotpoint by a set of area ids instead of an entry point.
     */
    public static FragmentMap launchWithHotpoint(
            Fragment sourceFragment, String hotpointName, HashSet<Integer> areas, int markerId
    ) {
        return _launchWithHotpoint(sourceFragment, hotpointName, areas, null, markerId);
    }

    /**
     * All overloads end here. A null hotpointName throws, and a marker id of 0 fails the state
     * check. The Hotpoint goes into a new Bundle under the HOTPOINT key. That bundle becomes the
     * fragment's arguments and is also passed to MainActivity.fragmentTransaction.
     */
    private static FragmentMap _launchWithHotpoint(
            Fragment sourceFragment, String hotpointName, HashSet<Integer> areas
            , IRPoint enterIRPoint, int markerId) {
        Preconditions.checkNotNull(hotpointName);
        // -1 means no marker, so 0 is rejected here as a marker id.
        Preconditions.checkState(markerId != 0);

        // Either areas or enterIRPoint is null depending on the overload used.
        MarkerHotpoint.Hotpoint hp = new MarkerHotpoint.Hotpoint(hotpointName, markerId, areas, enterIRPoint);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG.HOTPOINT.toString(), hp);
        FragmentMap fragment = new FragmentMap();
        fragment.setArguments(bundle);
        MainActivity.fragmentTransaction(sourceFragment, fragment, bundle, null);
        return fragment;
    }

    public boolean createBookmark(IRPoint irPoint) {
        FragmentMapImpl impl = getCurrentImpl();
        // Returns false when no nested fragment exists; otherwise the nested fragment's result is
        // returned.
        return impl != null && impl.createBookmark(irPoint);
    }


    //------------------------------------------------------------------------------------------------------------------
    // fragmentMapImpl

    private FragmentMapImpl getCurrentImpl() {
        // Fragment transactions commit asynchronously, so this can still return null just after
        // onCreateView has queued the replace.
        return (FragmentMapImpl) getChildFragmentManager().findFragmentById(R.id.map_stub);
    }


    /**
     * Runs on a new background thread so the network calls stay off the UI thread. It connects to
     * a fixed host and port 5777, with 15-second timeouts for both connecting and reading. It
     * sends one command line for the given phone id, collects the reply, and shows both in a
     * toast.
     */
    private void enableDebugOnPoint(String phoneId, IRPoint point, boolean enable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.setSoTimeout(15000);
                    SocketAddress sockaddr = new InetSocketAddress("172.16.0.2", 5777);
                    socket.connect(sockaddr, 15000);

                    // Reply lines are concatenated with no separator between them.
                    String sends, readString = "";
                    if (socket.isConnected()) {
                        BufferedReader is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        PrintWriter os = new PrintWriter(socket.getOutputStream(), true);
                        // Coordinates are scaled from the 0-1 range by coordinateMaxValue and
                        // truncated. For example, x = 0.25 with coordinateMaxValue = 1000 becomes
                        // 250. z is sent as the integer floor.
                        if (enable) {
                            // 0x56786403 110 277 1 0
                            sends = phoneId + " "
                                    + ((int) (point.x * Config.getConfig().coordinateMaxValue)) + " "
                                    + ((int) (point.y * Config.getConfig().coordinateMaxValue)) + " "
                                    + ((int) point.z) + " 0\n";
                        } else {
                            // 0x56786403 stop
                            sends = phoneId + " stop\n";
                        }
                        os.println(sends);
                        String readLine;
                        // The loop ends only when the server closes its side. A silent server
                        // instead trips the 15-second read timeout, which lands in the IOException
                        // handler below.
                        while ((readLine = is.readLine()) != null) {
                            readString += readLine;
                        }
                        if (!enable) {
                            // After a stop command, the debug points layer is reloaded; the reload
                            // itself is posted to the UI thread.
                            _debug_reloadSomeLayers();
                        }

                        Tools.toast("Sent '" + sends + "'\n Server returns: " + readString);
                        is.close();
                        os.close();
                    }
                    socket.close();
                } catch (IOException e) {
                    // Connect, timeout and read failures all end here and are reported with the
                    // exception message.
                    e.printStackTrace();
                    Tools.toast("enableDebugOnPoint failed : " + e.getMessage());
                }

            }
        });
        thread.start();
    }


    /**
     * Starts the position override for this phone at the given point, on a background thread.
     */
    public void _debug_imHere_start(IRPoint point, String phoneId) {
        enableDebugOnPoint(phoneId, point, true);
    }

    /**
     * Sends the stop command for this phone; only the phone id goes into the message.
     */
    public void _debug_imHere_stop(IRPoint point, String phoneId) {
        enableDebugOnPoint(phoneId, point, false);
    }


    public void _debug_reloadSomeLayers() {
        // The lookup chain runs on the UI thread. It stops quietly if any link is null: nested
        // fragment, overlay manager, or POINTS layer.
        Tools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentMapImpl impl = getCurrentImpl();
                MapOverlayManager manager = impl == null ? null : impl.m_overlayManager;
                ItemizedIconOverlay layer = manager == null ? null : manager.getOverlay(LAYER.POINTS);

                // Only a POINTS layer of the JSON debug type can be reloaded; any other layer type
                // is left as it is.
                if (!(layer instanceof MapOverlayJsonDebug)) {
                    return;
                }

                ((MapOverlayJsonDebug) layer).reload();
            }
        });
    }


    /**
     * Nested fragment that owns the MapView. Each floor shown gets a fresh instance through
     * switchFloor. It also receives sensor events and stores them in DeviceSensor.
     */
    public static class FragmentMapImpl extends FragmentBase implements SensorEventListener {

        /**
         * Set in onCreateView and cleared in onDestroyView, so it refers to the instance whose
         * view currently exists.
         */
        private static FragmentMapImpl s_fragmentMapImpl = null;

        /**
         * Controls what switchFloor writes as ENABLE_TRACKING. PRESERVE copies the current
         * tracking state, FORCE_ON writes true and FORCE_OFF writes false. IGNORE leaves whatever
         * value the arguments already hold.
         */
        enum SWITCH_TRACK_MODE {
            PRESERVE,
            FORCE_ON,
            FORCE_OFF,
            IGNORE,
        }

        /**
         * Nulled in onDestroy; the floor id shown is stored on it as a view tag once a floor has
         * loaded.
         */
        MapView m_mapView;
        MapOverlayMyLocation m_myLocation; // the user's pin, added once the floor is loaded
        /**
         * Builds the location overlay with a tracking listener that mirrors the tracking state on
         * the track-me button; it is used only when m_myLocation is still null.
         */
        private Supplier<MapOverlayMyLocation> m_myLocationFactory;
        /**
         * Created only when the tile source is ready, so it is null before the first floor loads
         * and after onDestroy.
         */
        private MapOverlayManager m_overlayManager;
        /**
         * The tap handler reads actionPointList from this overlay to find floor-change buttons.
         */
        private MapOverlayPath m_overlayPath;

        /**
         * Nulled in onDestroy; the tracker and tile callbacks check it for null to tell that the
         * fragment has been destroyed.
         */
        protected PositionTrackerHandler m_trackerHandler = PositionTrackerHandler.getInstance();

        protected SensorManager m_sensorManager = null;

        /**
         * Set to true at the end of the tile-source callback; until then _safeAddMarker queues
         * markers instead of drawing them.
         */
        private boolean m_bInitialized = false; // not initialized at creation
        /**
         * The Boolean in each pair tells whether that marker should be focused when it is drawn.
         */
        private LinkedList<Pair<MapMarkerAbstract, Boolean>> m_lstCustomItems; // markers queued until the map is initialized

        private Runnable m_trackerChangeListener; // listener responsible for loading floor based on hotpoint event.
        private View m_floorChooserRoot; // action bar custom view holding the floor chooser
        private MediaGuide m_guidePlayer; // keep link for guide media player


        private boolean mStopped = false;
        private MapLocationProvider.IMyLocationListener m_positionListener;
        private MapLocationProvider.UiListener uiListener;
        /**
         * Nulled in onDestroy; the getter below builds a new one when needed.
         */
        private UserPositioningHelper userPositioningHelper = new UserPositioningHelper(this);

        /**
         * Lazily rebuilds the helper after onDestroy has cleared it, so callers always receive an
         * instance.
         */
        public UserPositioningHelper getUserPositioningHelper() {
            if (userPositioningHelper == null) {
                userPositioningHelper = new UserPositioningHelper(this);
            }
            return userPositioningHelper;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            s_fragmentMapImpl = this;

            // Without this flag onCreateOptionsMenu would not be called for this fragment.
            setHasOptionsMenu(true);

            resetAbTitle(R.string.drawer_menu_map);

            inflater.getContext();
            View parentView = inflater.inflate(R.layout.fragment_map, container, false);

            ////////////////////////////////////////////////////////////////
            // DEFAULT location showing
            m_mapView = (MapView) parentView.findViewById(R.id.mapview);
            // Final because both the overlay factory and the click listener capture it.
            final ImageButton bt = (ImageButton) parentView.findViewById(R.id.bt_track_me);

            // to react on enabling/disable tracking
            m_myLocationFactory = new Supplier<MapOverlayMyLocation>() {
                @Override
                public MapOverlayMyLocation get() {
                    MapOverlayMyLocation userLocationOverlay = new MapOverlayMyLocation(m_mapView);
                    userLocationOverlay.setTrackingListener(
                            new MapOverlayMyLocation.Listener() {
                                @Override
                                public void onTrackingSwitched(boolean isEnabled) {
                                    // Keeps the button's selected state matching the overlay's
                                    // tracking state.
                                    bt.setSelected(isEnabled);
                                }
                            }
                    );
                    return userLocationOverlay;
                }
            };

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press posts an analytics event before tracking is attempted.
                    Tools.gaTrackerPostEvent("map", "find me pressed", null);

                    // The callback shows the tip for 2000 ms whatever the result. The button is
                    // marked selected only when it is visible, so a hidden button keeps its state.
                    getUserPositioningHelper().tryEnableTracking(new UserPositioningHelper.EnableTrackingCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Tip: A short message above the ImageButton
                            showPopUpMessage(R.string.help_message_track_me, 2000);
                            // reflect the tracking state on the button
                            if (bt.getVisibility() == View.VISIBLE) {
                                bt.setSelected(success);
                            }
                        }
                    });
                }
            });

            // The track-me button is shown only when navigation is enabled.
            if (Tools.isNavigationEnabled()) Tools.showv(bt);
            else Tools.hidev(bt);
            // DEFAULT location showing
            ////////////////////////////////////////////////////////////////
            final FragmentActivity activity = getActivity();
            // Callbacks through which MapLocationProvider drives this map: switching floors,
            // focusing the user, checking the floor and redrawing.
            uiListener = new MapLocationProvider.UiListener() {

                @Override
                public void requestSwitchFloor(final int floorId) {
                    // Posted to the UI thread, so the switch runs after the pending work for the current floor.
                    Tools.post(new Runnable() {
                        @Override
                        public void run() {
                            // FORCE_ON makes the new fragment start with tracking enabled, because
                            // this switch follows the user's position.
                            switchFloor(floorId, SWITCH_TRACK_MODE.FORCE_ON);
                        }
                    });
                }

                @Override
                public void requestFocusUser() {
                    getUserPositioningHelper().tryFocusUserMarker();
                }

                @Override
                public boolean isWrongFloor(int floorId) {
                    // we can't get floor id from MapView directly
                    int mapFloorId = MapTools.getFloorId(m_mapView);
                    // A value of -1 means no floor is loaded yet, and that case is not treated as
                    // a wrong floor. For example, map floor 2 and location floor 3 give true,
                    // while map floor -1 and location floor 3 give false.
                    return mapFloorId != -1 && mapFloorId != floorId;
                }

                @Override
                public boolean isAutoFloorSwitchAllowed() {
                    // this UI device may auto switch active floor only if auto mode tracking on
                    return m_myLocation != null && m_myLocation.getTrackingMode() != UserLocationOverlay.TrackingMode.NONE;
                }

                @Override
                public void invalidateMapView() {
                    m_mapView.invalidate();
                }

                @Override
                public FragmentActivity getActivity() {
                    return activity;
                }
            };
            MapLocationProvider mlp = MapLocationProvider.getInstance();
            // Resetting with this fragment's listener replaces the listener left by an earlier
            // instance, which matters because every floor switch creates a new nested fragment.
            mlp.reset(uiListener);
            m_guidePlayer = new MediaGuide(activity, m_trackerHandler);
            // The guide's watcher is removed again in onDestroyView.
            mlp.addUserLocationListener(m_guidePlayer.getLocationWatcher());

            ////////////////////////////////////////////////////////////////
            // TRACKER loading
            _initTracker(inflater, activity, parentView);

            Logger.log("Map fragment created");
            return parentView;
        }


        /**
         * Does nothing if the view or the help TextView is missing. It shows the text, then a
         * background thread sleeps for delay milliseconds and hides the view on the UI thread.
         */
        private void showPopUpMessage(int messageId, final int delay) {
            View view = getView();
            if (view == null) {
                return;
            }
            final TextView textView = (TextView) view.findViewById(R.id.tv_help_message);
            if (textView == null) {
                return;
            }
            textView.setText(getString(messageId));
            textView.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                        Tools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setVisibility(View.GONE);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }


        /**
         * Builds the one-shot tracker listener, registers it with the tracker handler and then
         * unpauses the tracker. The listener is in place before the tracker resumes.
         */
        private void _initTracker(final LayoutInflater inflater, final FragmentActivity activity, final View root) {
            // --- Hook tracker and any changes: whole graph or part of it
            m_trackerChangeListener = new Runnable() {
                // Counts listener calls. The first call increments it from -1 to 0 and passes the
                // guard; a second call makes it 1 and returns at once.
                int m_nCounter = -1;

                @Override
                public void run() {
                    // The null checks also stop the work after the load has started, when the
                    // field is cleared, and after onDestroy, when the handler is cleared.
                    if (++m_nCounter != 0 || m_trackerChangeListener == null || m_trackerHandler == null) {
                        return;
                    }

                    // The listener may be called from any thread, but initializing MapView MUST happen on Main thread
                    Tools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Asserts the UI thread, because the MapView and fragment views are
                            // touched below.
                            Tools.checkUiThread();

                            //----------------------------------------------------------------------------------
                            // fix possible delay on UI thread and ensure all clients still exists.
                            if (isStopped()) {
                                return; // already destroyed on UI-POST
                            }

                            Bundle args = getArguments();
                            boolean bFocusUser = args != null && args.getBoolean(ARG.ENABLE_TRACKING.toString(), false);
                            // Hotpoint markers are queued here. The returned floor is the first
                            // marker's floor, or -1 when there is no hotpoint.
                            int floorId = _processHotPoints(args);
                            int nodeFloor = args == null ? -1 : args.getInt(ARG.NODE_FLOOR.toString(), -1); // in case of hotpoint is different with pinpoint floor
                            // An explicit NODE_FLOOR takes precedence. For example, a hotpoint on
                            // floor 1 with NODE_FLOOR 2 loads floor 2; with NODE_FLOOR absent
                            // (-1), floor 1 is used.
                            floorId = nodeFloor >= 0 ? nodeFloor : floorId;
                            Config conf = Config.getConfig();
                            if (floorId < 0) {
                                // no floor requested: use the floor of the last known location if possible,
                                // otherwise the first configured floor
                                Set<Integer> fs = conf.floors.keySet();
                                if (fs != null && !fs.isEmpty()) {
                                    IRPoint irPoint = MapLocationProvider.getInstance().getLastLocation();
                                    // The last location's z is truncated to an integer floor; with
                                    // no last location the value is -1, which matches only if -1
                                    // is a configured floor.
                                    int defaultFloor = irPoint == null ? -1 : (int) irPoint.z;
                                    if (fs.contains(defaultFloor)) {
                                        floorId = defaultFloor;
                                    } else {
                                        // The fallback is the first key in the floors map's own
                                        // iteration order.
                                        floorId = fs.iterator().next();
                                    }
                                }
                            }
                            // If not all requirements satisfied, we must not to incorrectly cancel waiting or miss some steps.
                            if (floorId < 0 || !conf.floors.containsKey(floorId)) {
                                // The counter is read on the UI thread after the post. If the
                                // tracker fired again in the meantime it is above 0 and the error
                                // layout is not shown.
                                if (m_nCounter != 0) {
                                    // nothing to do at this moment
                                    return;
                                }

                                _onMapPrepared(root, false);
                                return;
                            }

                            // Clearing the field makes the guard at the top return for every later
                            // tracker event, so the floor is loaded only once per fragment.
                            m_trackerChangeListener = null;

                            final int finalFloorId = floorId;

                            //----------------------------------------------------------------------------------
                            FloorsSourceOnline.Listener listener = new FloorsSourceOnline.Listener() {
                                @Override
                                public void onTileSourceCreated(FloorsSourceOnline tileSource) {
                                    Tools.checkUiThread();

                                    // m_trackerHandler is null only after onDestroy.
                                    if (m_trackerHandler == null) {
                                        // fragment was destroyed while the floor was loading
                                        _onMapPrepared(root, false);
                                        return;
                                    }

                                    // Builds the floor chooser, or just the title for a single
                                    // floor, before the action bar is tuned below.
                                    FloorChooserTuner tuner = new FloorChooserTuner(inflater, finalFloorId);
                                    tuner.run();

                                    _onMapPrepared(root, true);

                                    // The floor id is kept as a tag on the MapView under
                                    // map_fragment_floor_id.
                                    m_mapView.setTag(R.id.map_fragment_floor_id, finalFloorId);
                                    m_mapView.setDiskCacheEnabled(true);

                                    float minZoomLevel = tileSource.getMinimumZoomLevel();
                                    float maxZoomlevel = tileSource.getMaximumZoomLevel();
                                    m_mapView.setMaxZoomLevel(maxZoomlevel);
                                    m_mapView.setMinZoomLevel(minZoomLevel);
                                    Gson gson = new GsonBuilder().create();
                                    // The last center is stored as JSON; when nothing is saved the
                                    // result is null and the tile provider's center is used
                                    // instead.
                                    final LatLng prevCenter = gson.fromJson(Tools.getSettingString(R.string.prefs_map_last_center, null), LatLng.class);
                                    // The saved zoom is clamped to the source's range. For
                                    // example, with min 14 and max 18 a saved "20" gives 18, and
                                    // an unset value gives 14. A stored value that is not a number
                                    // makes Float.valueOf throw.
                                    final float prevZoom = Math.max(minZoomLevel
                                            , Math.min(maxZoomlevel
                                                    , Float.valueOf(Tools.getSettingString(R.string.prefs_map_last_zoom, String.valueOf(minZoomLevel))))
                                    );
                                    // Scrolling is limited to the tile source's bounding box
                                    // before the source, zoom and center are applied.
                                    m_mapView.setScrollableAreaLimit(tileSource.getBoundingBox());
                                    m_mapView.getTileProvider().setTileSource(tileSource);
                                    m_mapView.setZoom(prevZoom);
                                    m_mapView.setCenter(prevCenter == null ? m_mapView.getTileProvider().getCenterCoordinate() : prevCenter);

                                    m_overlayManager = new MapOverlayManager(m_mapView, activity, m_trackerHandler);

                                    m_overlayPath = new MapOverlayPath(m_mapView);
                                    m_mapView.addOverlay(m_overlayPath);

                                    // The location overlay is created and added only once per
                                    // fragment; later loads reuse it.
                                    if (m_myLocation == null)
                                        m_mapView.addOverlay(m_myLocation = m_myLocationFactory.get());
                                    m_myLocation.enableMyLocation();

                                    m_mapView.setMapViewListener(_getMapViewListener());

                                    // Called again because the tuner above may have just set
                                    // m_floorChooserRoot.
                                    tuneActionBar(); // tune action bar again, the floor chooser may be set by now
                                    // Must be set before the call below; otherwise _safeAddMarker
                                    // would queue rather than draw the pending markers.
                                    m_bInitialized = true;

                                    // A null marker only flushes the queue; _addMarker ignores the
                                    // null itself.
                                    _safeAddMarker(null, false); // show markers queued before initialization

                                    if (bFocusUser) {
                                        // Uses the ENABLE_TRACKING value read before the tile
                                        // source was requested.
                                        getUserPositioningHelper().tryFocusUserMarker();
                                    }

                                }
                            };
                            // When the floor has no plan URL, _createTileSource returns without
                            // ever calling the listener.
                            _createTileSource(floorId, listener);
                        }

                        // Markers are built from the HOTPOINT argument, and the argument is then
                        // removed. switchFloor reuses this same Bundle, so the removal stops the
                        // next fragment from adding the markers again.
                        private int _processHotPoints(Bundle args) {
                            List<MarkerHotpoint> lstMarkers;
                            MarkerHotpoint.Hotpoint hp = args == null ? null : (MarkerHotpoint.Hotpoint) args.getParcelable(ARG.HOTPOINT.toString());

                            if (hp == null) {
                                lstMarkers = null;
                            } else {
                                lstMarkers = hp.createMarkers(m_mapView, m_trackerHandler);
                            }
                            if (args != null) {
                                args.remove(ARG.HOTPOINT.toString());
                            }
                            if (lstMarkers != null) {
                                int nCnt = -1;
                                for (MarkerHotpoint item : lstMarkers) {
                                    // Only the first marker is queued with focus (nCnt becomes 0
                                    // only once). Markers are queued rather than drawn because
                                    // m_bInitialized is still false at this point.
                                    _safeAddMarker(item, ++nCnt == 0);
                                }
                            }

                            return lstMarkers == null || lstMarkers.isEmpty() ? -1 : (int) lstMarkers.get(0).getIRPoint().z;
                        }

                        private void _createTileSource(int floorId, FloorsSourceOnline.Listener listener) {
                            Logger.log("floorId[" + floorId + "]");

                            // The caller has already checked that floorId is a key of floors, so
                            // the get returns an entry here.
                            String planUrl = Config.getConfig().floors.isEmpty() ? null : Config.getConfig().floors.get(floorId).floorPlanUrl;

                            if (planUrl == null || planUrl.isEmpty()) {
                                Logger.log("floor out of index");
                                return;
                            }

                            // Tiles are fetched over HTTPS from the configured server address.
                            String mapUrl = "https://" + ClientConfig.getServerIP() + "/";
                            // The instance is not kept here; the result arrives through the
                            // listener.
                            new FloorsSourceOnline(activity, mapUrl, planUrl, floorId, listener);
                        }

                    });
                }
            };

            m_trackerHandler.setTrackerChangeListener(m_trackerChangeListener);
            m_trackerHandler.pause(false);
        }

        /**
         * On success it hides the error view and shows the map. The first time the map opens, a
         * tip is shown (if navigation is enabled) and the first-open flag is cleared. On later
         * opens the track-me tip appears when the arguments request tracking. On failure it logs
         * an analytics event, hides progress and map, and shows the error views.
         */
        private void _onMapPrepared(final View root, boolean fMapLoaded) {
            View loadTv = root.findViewById(R.id.tv_map_loading_error);
            View progressView = root.findViewById(R.id.fr_loading);
            View errorView = root.findViewById(R.id.fr_map_error);
            View mapView = root.findViewById(R.id.fr_map);

            if (fMapLoaded) {
                Tools.gonev(errorView);
                Tools.showv(mapView);
                if (Tools.isFirstOpenMap()) {
                    if (Tools.isNavigationEnabled()) {
                        showPopUpMessage(R.string.help_message_first_launch_map, 3000);
                    }
                    Tools.setFirstOpenMap(false);
                } else {
                    Bundle args = getArguments();
                    if (args != null && args.getBoolean(ARG.ENABLE_TRACKING.toString(), false)) {
                        showPopUpMessage(R.string.help_message_track_me, 2000);
                    }
                }
            } else {
                Tools.gaTrackerPostEvent("map", "Loading error. Floor not found.", null);
                Tools.gonev(progressView);
                Tools.gonev(mapView);
                Tools.showv(errorView);
                Tools.showv(loadTv);
            }
        }

        /**
         * Must run on the UI thread. Before initialization non-null markers are queued with their
         * focus flag and nothing is drawn. After initialization the queue is flushed first and
         * then the given marker is added.
         */
        private void _safeAddMarker(MapMarkerAbstract marker, boolean fFocus) {
            Tools.checkUiThread();

            if (!m_bInitialized) {
                if (marker == null) {
                    return;
                }

                // save markers to draw them later
                if (m_lstCustomItems == null) {
                    m_lstCustomItems = new LinkedList<>();
                }
                m_lstCustomItems.add(new Pair<>(marker, fFocus));

                return;
            }

            int floorId = MapTools.getFloorId(m_mapView);
            // The local copy is only tested for null; the loop reads the same list through the
            // field.
            LinkedList<Pair<MapMarkerAbstract, Boolean>> customItems = m_lstCustomItems;

            // check for saved markers and draw them
            if (customItems != null)

            {
                // Only the first queued marker that asks for focus gets it. For example, a queue
                // of (A, true), (B, true) focuses A, and B is added without focus.
                boolean fClosestFocused = false;
                for (Pair<MapMarkerAbstract, Boolean> item : m_lstCustomItems) {
                    _addMarker(item.first, floorId, fClosestFocused ? false : item.second);
                    if (item.second) {
                        fClosestFocused = true;
                    }
                }
                // The queue is dropped once flushed, so later calls draw directly.
                m_lstCustomItems = null;
            }

            // marker to be .(pop)-up added
            _addMarker(marker, floorId, fFocus);
        }

        /**
         * Adds the marker only when it is non-null, has a point, and lies on the floor shown. A
         * queued marker for another floor is therefore dropped at flush time. Focusing centers the
         * map on the marker and then selects it.
         */
        private void _addMarker(MapMarkerAbstract marker, int floorId, boolean fFocus) {
            IRPoint irPoint = marker == null ? null : marker.getIRPoint();
            if (irPoint == null || irPoint.z != floorId) {
                return;
            }
            m_mapView.addMarker(marker);

            if (fFocus) {
                // The map is centered first and the marker selected second.
                m_mapView.getController().setCenter(marker.getPoint());
                // popup marker on focus
                m_mapView.selectMarker(marker);
            }
        }

        public boolean createBookmark(IRPoint irPoint) {
            // A null result from the bookmarks handler means no bookmark was created, and the
            // layer is left unchanged.
            if (MapBookmarksHandler.getInstance().createBookmark(getActivity(), irPoint) == null) {
                return false;
            }

            // show the bookmarks layer
            m_overlayManager.switchLayer(LAYER.BOOKMARKS, true);
            return true;
        }

        /**
         * Only two callbacks do anything: tap on a marker, which handles floor-change hit tests,
         * and tap on the map, which creates a tap marker. The rest are left empty.
         */
        private MapViewListener _getMapViewListener() {
            MapViewListener listener = new MapViewListener() {
                @Override
                public void onShowMarker(MapView mapView, Marker marker) {

                }

                @Override
                public void onTapMarker(MapView mapView, Marker marker) {
                    // Only taps on MarkerTap are tested. Each action point on the path is checked
                    // for a hit in the normalized 0-1 map coordinates, and the first hit switches
                    // floor with tracking off.
                    if (marker instanceof MarkerTap) {
                        IRPoint irPoint = ((MarkerTap) marker).getIRPoint();
                        MapTools.pixelForDrawing(mapView, irPoint, new PointF());
                        int floorId = MapTools.getFloorId(mapView);
                        List<IRPointAction> lst = m_overlayPath.actionPointList;

                        for (int l = 0; l < lst.size(); ++l) {
                            IRPointAction irPointAction = lst.get(l);
                            float tapX = (float) irPoint.x; // 0-1 range
                            float tapY = (float) irPoint.y;

                            // tap on arrow move user to next floor
                            if (irPointAction.next != null && irPointAction.next.z != floorId) {
                                // The offset grows as the zoom shrinks: zoom 3 gives 0.02, zoom 5
                                // gives 0, and zoom 7 gives -0.02, which narrows the box.
                                float tOffset = (5f - mapView.getZoomLevel(false)) / 100;
                                // At zoom 3 the arrow box is x ± 0.055 horizontally and runs from
                                // y - 0.06 to y + 0.028 vertically.
                                float tL = (float) irPointAction.x - 2f * tOffset - (0.015f);
                                float tR = (float) irPointAction.x + 2f * tOffset + (0.015f);
                                float tT = (float) irPointAction.y + tOffset + (0.008f);
                                float tB = (float) irPointAction.y - 2f * tOffset - (0.020f);
                                if (tapX >= tL && tapX <= tR
                                        && tapY >= tB && tapY <= tT) {
                                    // Jumps to the floor of the next path point.
                                    switchFloor((int) irPointAction.next.z, SWITCH_TRACK_MODE.FORCE_OFF);
                                    return;
                                }
                            }

                            // otherwise check the button of the action point itself
                            else {
                                // At zoom 3 (offset 0.02) the rectangle runs from x - 0.05 to x -
                                // 0.005 horizontally and from y - 0.08 to y - 0.02 vertically.
                                float tOffset = (5f - mapView.getZoomLevel(false)) / 100;
                                float tL = (float) irPointAction.x - tOffset - (0.03f);
                                float tR = tL + tOffset + 0.025f;
                                float tT = (float) irPointAction.y - (0.02f);
                                float tB = tT - 2f * tOffset - (0.02f);

                                // tap on the round button above the action point
                                double abs = Math.pow(tapX - ((float) irPointAction.x), 2.0d) + Math.pow(tapY - (((float) irPointAction.y) - 0.0086f - 2f * tOffset), 2.0d);
                                double abs2 = Math.pow(((double) (0.0090f + 2f * tOffset)), 2.0d);
                                if (abs <= abs2) {
                                    // Both the round and the rectangular part switch to the action
                                    // point's own floor.
                                    switchFloor((int) irPointAction.z, SWITCH_TRACK_MODE.FORCE_OFF);
                                    return;
                                }

                                // tap on the rectangular part of the button
                                else if (tapX >= tL && tapX <= tR
                                        && tapY >= tB && tapY <= tT) {
                                    switchFloor((int) irPointAction.z, SWITCH_TRACK_MODE.FORCE_OFF);
                                    return;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onHideMarker(MapView mapView, Marker marker) {

                }

                @Override
                public void onLongPressMap(MapView view, ILatLng latLng) {

                }

                @Override
                public void onLongPressMarker(MapView mapView, Marker marker) {

                }

                @Override
                public void onTapMap(MapView view, ILatLng latLng) {
                    // Ignore if tooltip opened
                    if (view.getCurrentTooltip() == null && m_trackerHandler != null) {
                        IRPoint irPoint = MapTools.geo2irxy(m_mapView, latLng);
                        // A failed coordinate conversion throws here instead of reaching the
                        // tracker.
                        Preconditions.checkNotNull(irPoint);
                        // A tap on a valid point pops up a tap marker with its area; any other tap
                        // shows a "nothing here" toast.
                        if (m_trackerHandler.isPointValid(irPoint)) {
                            MapArea area = m_trackerHandler.getAreaForPoint(irPoint);
                            MarkerTap tap = new MarkerTap(m_mapView, m_trackerHandler, irPoint, area);
                            popupMarker(tap);
                        } else {
                            Tools.toast(R.string.map_nothing_here);
                        }
                    }
                }

            };
            return listener;
        }

        public void popupMarker(MapMarkerAbstract marker) {
            // Goes through _safeAddMarker, so before initialization the marker is queued; once
            // added it is drawn only if it lies on the floor shown.
            _safeAddMarker(marker, false);
            m_mapView.selectMarker(marker);
        }


        @Override
        public boolean onBackPressed() {
            // The first back press only closes an open tooltip and consumes the event.
            Object tooltip = m_mapView.getCurrentTooltip();
            if (tooltip != null) {
                m_mapView.closeCurrentTooltip();
                return true;
            }
            return super.onBackPressed();
        }

        @Override
        public int getBackgroundColor() {
            return Color.TRANSPARENT;
        }

        @Override
        public void tuneActionBar() {
            // While the fragment is visible and has a floor chooser, the chooser replaces the
            // default action bar setup.
            if (isVisible() && m_floorChooserRoot != null) {
                setupAvCustomView(m_floorChooserRoot);
            } else {
                super.tuneActionBar();
            }
        }


        @Override
        public void onResume() {
            super.onResume();
            Activity context = getActivity();
            if (context == null) return; // not attached to an activity

            // The sensor manager is fetched once and reused across resumes until onDestroy clears
            // it.
            if (m_sensorManager == null) {
                m_sensorManager = (SensorManager) context.getSystemService(Activity.SENSOR_SERVICE);
            }

            Sensor orientationSensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

            // Only the orientation sensor is registered here, at the fastest delivery rate.
            m_sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            // resume the tracker
            m_trackerHandler.pause(false);

        }


        @Override
        public void onPause() {
            super.onPause();

            // suspend the tracker
            m_trackerHandler.pause(true);
            if (m_sensorManager != null) {
                m_sensorManager.unregisterListener(this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Location-provider state, bookmarks and the map's center and zoom are all saved
            // whenever the fragment stops.
            MapLocationProvider.getInstance().saveState();
            MapBookmarksHandler.getInstance().saveState();
            _savePosition();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Writes the center as JSON and the zoom as a string. The tile-source callback reads both
         * back, and switchFloor calls this first so the new fragment restores the same view.
         */
        private void _savePosition() {
            Gson gson = new GsonBuilder().create();
            Tools.setSetting(R.string.prefs_map_last_center, gson.toJson(m_mapView.getCenter()));
            Tools.setSetting(R.string.prefs_map_last_zoom, String.valueOf(m_mapView.getZoomLevel()));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clearing m_trackerHandler makes a tile callback that is still pending show the error
            // layout and return.
            m_bInitialized = false;
            m_mapView = null;
            m_overlayPath = null;
            m_overlayManager = null;

            m_trackerHandler = null;
            m_sensorManager = null;
            m_lstCustomItems = null;
            m_trackerChangeListener = null;

            m_floorChooserRoot = null;
            m_guidePlayer = null;

            m_positionListener = null;
            uiListener = null;
            userPositioningHelper = null;

            Logger.log("destroyed");
        }

        @Override
        public void onDestroyView() {
            // Cleared here, matching the assignment in onCreateView.
            s_fragmentMapImpl = null;
            // The guide made in onCreateView hears no more positions; what it started plays on.
            MapLocationProvider.getInstance().removeUserLocationListener(m_guidePlayer.getLocationWatcher());
            super.onDestroyView();
        }


        /**
         * Sets the action bar for the loaded floor. With one floor or none it shows a single-floor
         * title. Otherwise it inflates a floor chooser into m_floorChooserRoot, which
         * tuneActionBar then installs.
         */
        private class FloorChooserTuner implements Runnable {
            private final LayoutInflater inflater;
            private int m_floorIdRequested;

            public FloorChooserTuner(LayoutInflater inflater, int floorRequested) {
                this.inflater = inflater;
                m_floorIdRequested = floorRequested;
            }

            @Override
            public void run() {
                Tools.checkUiThread();

                // setting or removing floor chooser view
                if (FloorChooserView.getFloorsCount() <= 1) {
                    resetAbTitle(FloorChooserView.getSingleFloorTitle());
                } else {
                    m_floorChooserRoot = inflater.inflate(R.layout.fragment_map_floorchooser, null);
                    FloorChooserView floorChooser = (FloorChooserView) m_floorChooserRoot.findViewById(R.id.floor_chooser);
                    // The chooser is filled with the floors and given the floor that was loaded.
                    floorChooser.resetFloors(m_floorIdRequested);
                    floorChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            Logger.log("selected floor: " + pos);
                            int floorId = ((FloorChooserView) parent).getFloorId(pos);
                            // The first selection event reports the floor already shown and is
                            // ignored; any other choice switches floor with tracking off.
                            if (floorId == m_floorIdRequested) {
                                // nothing to do, initial event
                                return;
                            }

                            switchFloor(floorId, SWITCH_TRACK_MODE.FORCE_OFF);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            // The values are copied because the system may reuse the SensorEvent arrays.
            float[] values = DeviceSensorUtil.copyArray(event.values);
            if (type == Sensor.TYPE_ACCELEROMETER) {
                DeviceSensor.setDevA(values);
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                DeviceSensor.setDevM(values);
                // The earth-frame conversion runs only after a magnetic reading has been stored.
                DeviceSensor.toEarthCS();
            } else if (type == Sensor.TYPE_ORIENTATION) {
                DeviceSensor.setDevO(values);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Both menu entries open another fragment through MainActivity.fragmentTransaction:
            // the bookmark list and the map layers screen.
            inflater.inflate(R.menu.fragment_map_menu, menu);
            menu.findItem(R.id.ab_menu_show_bookmarks_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    FragmentBookmarkList fragmentBookmarkList = new FragmentBookmarkList();
                    MainActivity.fragmentTransaction(FragmentMapImpl.this, fragmentBookmarkList, null, null);
                    return true;
                }
            });

            menu.findItem(R.id.ab_menu_dialog_overlays).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    MainActivity.fragmentTransaction(FragmentMapImpl.this, new MapLayersFragment(), null, null);
                    return true;
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Does nothing when the floor is already shown or the fragment is stopped. Otherwise it
         * saves the position and writes the target floor and tracking flag into the arguments. It
         * then replaces this fragment with a new one that runs the whole load sequence again.
         */
        void switchFloor(int floorId, SWITCH_TRACK_MODE nTrackingMode) {
            // we can't get floor id from MapView directly
            int mapFloorId = MapTools.getFloorId(m_mapView);
            if (mapFloorId == floorId || isStopped()) {
                return;
            }

            _savePosition();

            Bundle args = getArguments();
            // When there are no arguments, a new Bundle is used for the new fragment only and is
            // not attached to this one.
            if (args == null) args = new Bundle();

            args.putInt(ARG.NODE_FLOOR.toString(), floorId);

            // for the case of changing floor via UI or path-aware change floor
            // by default we keep tracking mode on
            if (nTrackingMode != SWITCH_TRACK_MODE.IGNORE) {
                // FORCE_ON keeps this default of true; only PRESERVE and FORCE_OFF change it.
                boolean fEnableTracking = true;
                switch (nTrackingMode) {
                    case PRESERVE:
                        // Tracking counts as on only when the location overlay exists and its mode
                        // is not NONE.
                        fEnableTracking = m_myLocation != null && m_myLocation.getTrackingMode() != UserLocationOverlay.TrackingMode.NONE;
                        break;
                    case FORCE_ON:
                        break;
                    case FORCE_OFF:
                        fEnableTracking = false;
                        break;
                }

                args.putBoolean(ARG.ENABLE_TRACKING.toString(), fEnableTracking);
            }

            FragmentMapImpl fragment = new FragmentMapImpl();
            fragment.setArguments(args);

            Fragment parentFragment = getParentFragment();
            // The parent must be the FragmentMap host, whose child manager owns map_stub; any
            // other parent fails this state check.
            Preconditions.checkState(parentFragment instanceof FragmentMap);
            FragmentManager manager = parentFragment.getChildFragmentManager();
            manager.beginTransaction().replace(R.id.map_stub, fragment).commit();
        }

    }
}
