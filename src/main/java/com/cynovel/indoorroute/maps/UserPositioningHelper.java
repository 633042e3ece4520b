/*
 * Turns on user-location tracking on the map once the device's Wi-Fi connection has been checked
 * against the configured target network. tryEnableTracking runs the guard checks, then lets
 * determineExplType decide whether to explain the connection state with a toast (and carry on) or
 * a dialog (and stop). It then shows a cancelable progress dialog while MapLocationProvider
 * collects filtered points. The resulting point goes to _processEnableTracker, which either
 * switches to the user's floor or, if already there, hands off to tryFocusUserMarker to centre the
 * map. All map state is read from the FragmentMapImpl given to the constructor.
 */
package com.cynovel.indoorroute.maps;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.app.MainActivityBase;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapOverlayMyLocation;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.indoorroute.utils.WlanUtils;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;

public class UserPositioningHelper {
    /**
     * How the user is told about the Wi-Fi state: TOAST lets the positioning attempt continue,
     * DIALOG ends it.
     */
    enum EXPLANATION_TYPE {DIALOG, TOAST}

    /**
     * Gates only the verbose Logger calls in tryEnableTracking; the other log calls run
     * regardless.
     */
    private static final boolean DEBUG = true;

    //GA keys
    public static final String GA_KEY = "map";
    /**
     * GA_KEY and this action are the category and action of the analytics events posted here;
     * tryFocusUserMarker appends " succeeded" to the action.
     */
    public static final String GA_ACTION = "user positioning";

    /**
     * Source of the map view, location overlay, stopped state and floor switching; the helper
     * keeps no other state.
     */
    private FragmentMap.FragmentMapImpl fragmentMap;

    public UserPositioningHelper(FragmentMap.FragmentMapImpl fragmentMap) {
        this.fragmentMap = fragmentMap;
    }

    /**
     * Every call in tryEnableTracking passes false for abort.
     */
    interface EnableTrackingCallback {
        void onResult(boolean abort);
    }

    void tryEnableTracking(final EnableTrackingCallback callback) {
        if (DEBUG) Logger.log("tryEnableTracking() called with: ");

        // Each early exit still calls the callback, so the caller always hears back on these
        // paths.
        if (!Tools.isNavigationEnabled()) {
            Tools.toast(R.string.map_autopos_unavailable);
            callback.onResult(false);
            return;
        }

        final MapLocationProvider mapLocationProvider = MapLocationProvider.getInstance();

        // A stopped fragment gets no toast, dialog or point collection; the attempt ends here.
        if (fragmentMap.isStopped()) {
            Logger.logWrongState();
            callback.onResult(false);
            return;
        }

        Config config = Config.getConfig();
        final String targetWlan = config == null ? null : config.targetWlan;

        // Without a target network name neither explanation can be built, so the attempt is
        // abandoned and an analytics event records why.
        if (TextUtils.isEmpty(targetWlan)) {
            Tools.gaTrackerPostEvent(GA_KEY, GA_ACTION, "target wlan is empty");
            callback.onResult(false);
            return;
        }
        Toast toast = null;
        final EXPLANATION_TYPE explType = determineExplType();
        if (DEBUG) Logger.log("EXPLANATION_TYPE explType[" + explType + "]");
        // Null means no explanation is shown, either because the phone is on the target network
        // and channel or because the configuration was incomplete.
        if (explType != null) {
            switch (explType) {
                case TOAST:
                    toast = Tools
                            .toastImmediately(fragmentMap
                                    .getString(R.string.map_user_positioning_expl_toast, targetWlan));
                    break;
                // In the dialog case the explanation names the target network and positioning is
                // not started at all.
                case DIALOG:
                    new DialogSimple()
                            .title(R.string.map_user_positioning_expl_dialog_title)
                            .descr(fragmentMap
                                    .getString(R.string.map_user_positioning_expl_dialog_text, targetWlan))
                            .justClose()
                            .show(fragmentMap);
                    callback.onResult(false);
                    return;
            }
        }

        // Cancelling the progress dialog aborts point collection; onCancel is the only link
        // between the two.
        final DialogProgress dialogProgress = new DialogProgress();
        dialogProgress
                .cancelable(true)
                .listen(new DialogProgress.Listener() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onCancel() {
                        mapLocationProvider.abortCollectFilteredPoints();
                    }
                })
                .show(fragmentMap.getParentFragment());

        // The toast is copied to a final local so the anonymous callback can cancel it once a
        // result arrives.
        final Toast finalToast = toast;

        mapLocationProvider.collectFilteredPoints(new MapLocationProvider.FilteredCallback() {
            @Override
            public void onResult(IRPoint point, final boolean quiet) {
                if (finalToast != null) {
                    finalToast.cancel();
                }

                // The toast and progress dialog are removed before the stopped check, so they go
                // away even if the fragment stopped meanwhile.
                dialogProgress.dismiss();

                // If the fragment has stopped, the result is discarded and the callback is not
                // called.
                if (fragmentMap.isStopped()) {
                    return;
                }

                _processEnableTracker(point, quiet);

                callback.onResult(false);
            }
        });
    }

    /**
     * Compares the connected Wi-Fi with the configured target. Example with target "X" on channel
     * 6: no connection or an empty SSID gives DIALOG; "X" on channel 11 posts a misconfiguration
     * event and gives DIALOG; "Y" on channel 6 gives TOAST; "X" on channel 6 gives null. An empty
     * target name or a channel below 1 also gives null.
     */
    private EXPLANATION_TYPE determineExplType() {
        Config config = Config.getConfig();
        final String targetWlan = config == null ? null : config.targetWlan;
        final int targetChannel = config == null ? -1 : config.targetWlanChannel;
        if (TextUtils.isEmpty(targetWlan) || targetChannel < 1) {
            Logger.logWrongState();
            return null;
        }

        final Pair<String, Integer> connectedSSIDAndChannel = WlanUtils
                .getConnectedSSIDAndChannel(fragmentMap.getActivity());

        Logger.log(new StringBuilder(30)
                .append(" targetWlan[")
                .append(targetWlan)
                .append("] targetChannel[")
                .append(targetChannel)
                .append("] connectedSSIDAndChannel.first[")
                .append(connectedSSIDAndChannel == null ? null : connectedSSIDAndChannel.first)
                .append("] connectedSSIDAndChannel.second[")
                .append(connectedSSIDAndChannel == null ? null : connectedSSIDAndChannel.second)
                .append("]")
                .toString());

        MainActivityBase.logDebug(new StringBuilder(20)
                .append("connected wifi:")
                .append(connectedSSIDAndChannel == null ? "<null>" : connectedSSIDAndChannel.first)
                .append("channel:")
                .append(connectedSSIDAndChannel == null ? "-1" : connectedSSIDAndChannel.second)
                .toString(),
                0, true);

        if (connectedSSIDAndChannel == null || TextUtils.isEmpty(connectedSSIDAndChannel.first)) {
            return EXPLANATION_TYPE.DIALOG;
        } else if (connectedSSIDAndChannel.second != targetChannel) {
            // The right name on a different channel points at a wrongly configured target channel,
            // so it is reported to analytics before the dialog is returned.
            if (targetWlan.equals(connectedSSIDAndChannel.first)) {
                Tools.gaTrackerPostEvent(GA_KEY, GA_ACTION, new StringBuilder()
                        .append(" targetWlan \"")
                        .append(targetWlan)
                        .append("\" is wrong configured ")
                        .append(" targetChannel[")
                        .append(targetChannel)
                        .append("] connectedSSIDAndChannel.first[")
                        .append(connectedSSIDAndChannel.first)
                        .append("] connectedSSIDAndChannel.second[")
                        .append(connectedSSIDAndChannel.second)
                        .append("]")
                        .toString());
            }
            return EXPLANATION_TYPE.DIALOG;
        } else if (!targetWlan.equals(connectedSSIDAndChannel.first)) {
            return EXPLANATION_TYPE.TOAST;
        }

        return null;
    }

    /**
     * tryEnableTracking ignores the return value. A null point means collection failed, and quiet
     * suppresses the failure toast and event. The floor is point.z rounded, so z 2.4 gives floor 2
     * and z 2.5 gives floor 3. If that differs from the shown floor, the map switches floor with
     * tracking forced on and false is returned; otherwise the marker is focused.
     */
    private boolean _processEnableTracker(IRPoint point, boolean quiet) {
        int floorId = MapTools.getFloorId(fragmentMap.m_mapView);

        if (point == null) {
            if (!quiet) {
                Tools.gaTrackerPostEvent(GA_KEY, "user positioning failed", null);
                Tools.toast(R.string.map_autopos_fail);
            }
            return false;
        }

        // нашли пользователя
        // скорректируем номер этажа, нашли по Z c фикированием 0.5
        int floor = (int) Math.round(point.z);
        // установим правильный этаж
        if (floor != floorId) {
            // установить правильный этаж
            if (fragmentMap.m_myLocation != null) fragmentMap.m_myLocation.setTrackingMode(UserLocationOverlay.TrackingMode.FOLLOW);
            fragmentMap.switchFloor(floor, FragmentMap.FragmentMapImpl.SWITCH_TRACK_MODE.FORCE_ON);
            return false;
        }

        // нашли пользователя, можно его маркер показать
        return tryFocusUserMarker();
    }

    /**
     * Returns false when the map view or location overlay is missing or no location is known yet.
     * True only means the work was queued through Tools.post: it refreshes the scroll limit, keeps
     * the current zoom as the required zoom and moves the map to the user's position.
     */
    boolean tryFocusUserMarker() {
        final MapView mapView = fragmentMap.m_mapView;
        if (mapView == null) {
            return false;
        }

        final MapOverlayMyLocation myLocation = fragmentMap.m_myLocation;
        if (myLocation == null || myLocation.getMyLocation() == null) {
            return false;
        }

        Tools.post(new Runnable() {
            @Override
            public void run() {
                Tools.gaTrackerPostEvent(GA_KEY, GA_ACTION + " succeeded", null);

                mapView.updateScrollableAreaLimit();
                myLocation.setRequiredZoom(mapView.getZoomLevel());
                myLocation.goToMyPosition(false);
            }
        });
        return true;
    }

}
