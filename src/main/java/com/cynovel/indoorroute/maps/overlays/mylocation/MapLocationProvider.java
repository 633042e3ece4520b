/*
 * Keeps one shared user position for the map layers, plus the route that follows it, and pushes
 * both to registered listeners. Positions come in through setMyLocation, either directly or from
 * the Wi-Fi tracker listener. That listener feeds fixes matching the device MAC into
 * filterMyLocation, but only while a collectFilteredPoints session is open; the session averages a
 * set number of fixes and ends on timeout, abort or result. A hand-set override point is saved to
 * shared preferences by saveState and restored in the constructor; it replaces the real fix for
 * display while the real fix is still recorded. Each accepted position goes to listeners, then the
 * inner Router recalculates any active route from it and the map is redrawn.
 */
package com.cynovel.indoorroute.maps.overlays.mylocation;

import android.content.SharedPreferences;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.app.MainActivityBase;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.Route;
import com.cynovel.indoorroute.maps.tracker.ITrackableListener;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.CallDelayer;
import com.cynovel.indoorroute.utils.IUniversalIface;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Каждый слой карты может использовать эту единую точку в поставщик позиции пользователя
public  class MapLocationProvider {
	
	private static boolean DEBUG = false;

	private static MapLocationProvider m_sInstance;
	private final ListWeakReferences<IMyLocationListener> m_lstLocationListeners = new ListWeakReferences<>();

	/**
	 * Creates the single instance on first call, so all layers share the same listeners, override
	 * and route.
	 */
	public static MapLocationProvider getInstance() {
		if (m_sInstance == null)
			m_sInstance = new MapLocationProvider();
		return m_sInstance;
	}
	/**
	 * Field initializers, m_trackerHandler and m_userMac included, run before this body, so both
	 * are ready here. A restored override also becomes the shown point, so listeners added later
	 * receive it at once.
	 */
	private MapLocationProvider() {
		m_trackerHandler.addWifiStationListener(getWifiPointsListener());
		
		final String rawOverload = Tools.getSharedPreferences().getString(PREF_MY_OVERLOAD_LOCATION, "");
		if (Tools.isEmpty(rawOverload))
			m_ptOverloaded = null;
		else
			m_ptOverloaded = MapTools.JsonToIRPoint(rawOverload);
		if (m_ptOverloaded != null)
			m_ptLast = m_ptOverloaded;
	}

	public interface UiListener {
		FragmentActivity getActivity();

		void invalidateMapView();

		void requestFocusUser();

		boolean isAutoFloorSwitchAllowed();
		boolean isWrongFloor(int news_floor);
		void requestSwitchFloor(int news_floor);
	}
	private WeakReference<UiListener> m_weak_uiListener;
	/**
	 * Fallback from getUiListener when no screen is attached or the weak reference is cleared, so
	 * callers need no null checks. It returns no activity and never reports a wrong floor, so
	 * floor switching and the router's floor dialog do nothing.
	 */
	static UiListener s_uiListenerStub = new UiListener() {
		@Override
		public FragmentActivity getActivity() {
			return null;
		}
		@Override
		public void invalidateMapView() {}
		@Override
		public void requestFocusUser() {}
		@Override
		public boolean isAutoFloorSwitchAllowed() {
			return false;
		}
		@Override
		public boolean isWrongFloor(int news_floor) {
			return false;
		}
		@Override
		public void requestSwitchFloor(int news_floor) {
		}
	};

	/**
	 * Only a weak reference is kept, so the screen must be held elsewhere; each call replaces the
	 * previous screen.
	 */
	public void reset(UiListener uiListener) {
		m_weak_uiListener = new WeakReference<>(uiListener);
	}

	/**
	 * Reads through m_sInstance, which is this same object.
	 */
	UiListener getUiListener() {
		final WeakReference<UiListener> weak_uiListener = m_sInstance.m_weak_uiListener;
		final UiListener uiListener = (weak_uiListener == null ? null : weak_uiListener.get());
		return (uiListener == null ? s_uiListenerStub : uiListener);
	}


	/**
	 * Stores the override as JSON, or removes the key when there is none. If serialization yields
	 * an empty string, the stored value is left unchanged.
	 */
	public void saveState() {
		final SharedPreferences prefs = Tools.getSharedPreferences();

		if (m_ptOverloaded == null)
			prefs.edit().remove(PREF_MY_OVERLOAD_LOCATION).apply();
		else {
			final String sJson = MapTools.IRPointToJson(m_ptOverloaded);
			if (Tools.isEmpty(sJson))
				return;
			prefs.edit().putString(PREF_MY_OVERLOAD_LOCATION, sJson).apply();
		}
	}

	public interface IMyLocationListener {
		void onMyLocationChanged(IRPoint point, boolean bHumanGenerated);

		void onRouteChanged(ArrayList<IRPoint> routeNodes, IRPoint ptTo);
	}
	/**
	 * The new listener gets the last point at once. The following setMyLocation replays the real
	 * fix, with the override reapplied inside it, which notifies every listener again and
	 * recalculates the route. After that, any current route is replayed.
	 */
	public void addUserLocationListener(IMyLocationListener listener) {
		m_lstLocationListeners.add(listener);

		if (m_ptLast != null) {
			listener.onMyLocationChanged(m_ptLast, false);
			setMyLocation(isMyLocationOverloaded() ? m_ptLastReal : m_ptLast, false);
		}
		if (m_router.m_routeNodes != null)
			listener.onRouteChanged(m_router.m_routeNodes, m_router.m_ptTo);
	}

	public void removeUserLocationListener(IMyLocationListener listener) {
		m_lstLocationListeners.remove(listener);
	}


	/**
	 * m_ptLast is the point shown and routed from, m_ptLastReal the latest positioning fix,
	 * m_ptOverloaded a hand-picked point that wins over real fixes while it is set.
	 */
	private IRPoint m_ptLast, m_ptLastReal, m_ptOverloaded; // Нельзя изменить m_ptLast:= напрямую, сначала вы должны убедиться, что вы звоните setMyLocation (), и как таковые, (внутри)
	public void setOverloadMyLocation(IRPoint point) {
		setOverloadMyLocation(point, true);
	}
	/**
	 * Running the last real fix back through setMyLocation makes the new override reach listeners
	 * immediately.
	 */
	public void setOverloadMyLocation(IRPoint point, boolean bHumanGenerated) {
		m_ptOverloaded = point;
		setMyLocation(m_ptLastReal, bHumanGenerated);
	}
	/**
	 * Scales by coordinateMaxValue and rounds, e.g. 0.25 with a maximum of 1000 gives 250.
	 */
	private long getParrot(double axis) {
		return (Math.round(axis * Config.getConfig().coordinateMaxValue));
	}

	/**
	 * With no real fix to fall back on, the location is cleared instead.
	 */
	public void cancelOverloadMyLocation() {
		m_ptOverloaded = null;
		if (m_ptLastReal == null)
			cancelLocation();
		else
			setMyLocation(m_ptLastReal, false);
	}
	/**
	 * While an override is set, the incoming point is stored as the real fix only if a real fix
	 * already exists, and the override is what gets shown. A null point only updates the real fix.
	 */
	public void setMyLocation(IRPoint point, boolean bHumanGenerated) {
		if (m_ptOverloaded != null) {
			if (m_ptLastReal != null)
				m_ptLastReal = point;
			point = m_ptOverloaded;
		} else
			m_ptLastReal = point;
		if (point == null)
			return;

		// Floor is z rounded to the nearest integer, e.g. 2.6 becomes 3.
		int news_floor = (int) Math.round(point.z);
		final UiListener uiListener = getUiListener();

		// Floor checks apply only to real fixes; an override is accepted as is.
		final boolean isMyLocationRendering = !isMyLocationOverloaded();
		// На другом этаже .. меняем его или нет?
		if (isMyLocationRendering && uiListener.isWrongFloor(news_floor)) {
			// Timing starts at the first wrong-floor fix. With FLOOR_CHANGE_TIMEOUT at 0 the
			// difference is 0 on that first call, so the point is accepted at once and a floor
			// switch is requested if allowed.
			long mss = System.currentTimeMillis();
			if (lastFloorChangeRequestTime == 0)
				lastFloorChangeRequestTime = mss;

			if (mss - lastFloorChangeRequestTime >= FLOOR_CHANGE_TIMEOUT) {
				m_ptLast = point;
				lastFloorChangeRequestTime = 0;
				if (uiListener.isAutoFloorSwitchAllowed())
					uiListener.requestSwitchFloor(news_floor);
			}
		} else {
			m_ptLast = point;
			lastFloorChangeRequestTime = 0;
		}
		// Still null only when a wrong-floor fix was held back before any point had been accepted.
		if (m_ptLast == null)
			return;

		// Listeners get m_ptLast, which is the previous point if the new one was held back.
		m_lstLocationListeners.enumItems(new ListWeakReferences.Enumerator<IMyLocationListener>() {
			@Override
			public void enumerated(IMyLocationListener item) {
				item.onMyLocationChanged(m_ptLast, bHumanGenerated);
			}
		});
		// Runs on every accepted update. Once the nearest node equals the destination, the route
		// is canceled with the arrival message.
		m_router.recalcRoute(m_ptLast);

		uiListener.invalidateMapView();
	}

	/**
	 * Clears the shown and real fix but keeps the override. Listeners get null, and the route
	 * cancel then sends them a null route.
	 */
	public void cancelLocation() {
		m_ptLast = m_ptLastReal = null;
		m_lstLocationListeners.enumItems(new ListWeakReferences.Enumerator<IMyLocationListener>() {
			@Override
			public void enumerated(IMyLocationListener item) {
				item.onMyLocationChanged(null, false);
			}
		});
		m_router.cancel();
	}

	// Bezpośrednio ze skanowania Wi-Fi
	private final String m_userMac = Tools.myMac();
	private ITrackableListener m_wifiUsersListener;
	/**
	 * Returns null when the device MAC is unknown; otherwise returns one listener, built on the
	 * first call and cached.
	 */
	public ITrackableListener getWifiPointsListener() {
		if (m_userMac == null)
			return null;
		if (m_wifiUsersListener != null)
			return m_wifiUsersListener;

		m_wifiUsersListener = new ITrackableListener() {
			public String m_key;
			@Override
			public void onAdded(TrackableObject trackableObject, IUniversalIface user_data) {
				onUpdated(trackableObject, user_data);
			}
			@Override
			public void onUpdated(TrackableObject trackableObject, IUniversalIface user_data) throws IllegalStateException {
				if (!Tools.isNavigationEnabled())
					return;
				final WifiStation wifiStation = trackableObject.getWifiStation();
				if (wifiStation != null) {
					if (wifiStation.mac.equalsIgnoreCase(m_userMac)) {
						m_key = trackableObject.getKey();
						filterMyLocation(wifiStation);
					}
				}
			}
			@Override
			public void onRemoved(TrackableObject trackableObject) {
				// Only removal of the object last matched to this device clears the location.
				if (m_key != null && trackableObject.getKey().equalsIgnoreCase(m_key)) {
					cancelLocation();
				}
			}
			@Override public void onBeginChanges() {}
			@Override public void onCommitChanges() {}
		};

		return m_wifiUsersListener;
	}

	public interface FilteredCallback {
		void onResult(IRPoint averagePoint, boolean isCanceled);
	}

	public static final  String PREF_MY_OVERLOAD_LOCATION = "PREF_MY_OVERLOAD_LOCATION";
	/**
	 * Compared against System.currentTimeMillis differences. At 0, wrong-floor fixes are accepted
	 * immediately.
	 */
	public static final int FLOOR_CHANGE_TIMEOUT = 0;
	/**
	 * 0 means no wrong-floor period is being timed.
	 */
	private long lastFloorChangeRequestTime;

	private Router m_router = new Router(null);
	/**
	 * Inner class, so it uses the enclosing m_ptLast, tracker handler and listener list. A route
	 * is active while m_nodeTo is set.
	 */
	public class Router {
		private ArrayList<IRPoint> m_routeNodes;
		private IRPoint m_ptTo;
		private RouteNode m_nodeTo;
		/**
		 * Copies references, so a copy shares the same route list object; a null source gives an
		 * empty router.
		 */
		public Router(Router fromRouter) { // Skopiuj konstruktor
			m_routeNodes = fromRouter == null ? null : fromRouter.m_routeNodes;
			m_nodeTo = fromRouter == null ? null : fromRouter.m_nodeTo;
			m_ptTo = fromRouter == null ? null : fromRouter.m_ptTo;
		}

		public void routeTo(IRPoint ptTo) {
			routeTo((MapArea)null, ptTo);
		}
		/**
		 * The destination is snapped to the nearest route node in the area. If none is found, the
		 * call does nothing and shows no message.
		 */
		public void routeTo(MapArea mapArea, IRPoint ptTo) {
			if (ptTo == null)
				return;

			final Pair<RouteNode, IRPoint> nearestNode = m_trackerHandler.selectNearestNode(mapArea, ptTo);
			if (nearestNode != null)
				routeTo(nearestNode.first, ptTo);
		}
		/**
		 * Errors cancel any earlier route and return before the floor check. The floor dialog does
		 * not stop routing, which continues below.
		 */
		public void routeTo(RouteNode routeNode, IRPoint ptTo) {
			if (routeNode == null) {
				cancel(R.string.map_router_error);
				return;
			}
			if (m_ptLast == null) {
				if (Tools.isNavigationEnabled())
					cancel(R.string.map_router_pick_your_position_autopos_unavailable);
				else
					cancel(R.string.map_router_pick_your_position_autopos_unavailable1);
				return;
			}
			// z is compared exactly here, unlike the rounded floor in setMyLocation. The dialog
			// action reads m_ptLast at confirm time.
			if (m_ptLast.z != routeNode.z) {
				final FragmentActivity activity = getUiListener().getActivity();
				if (activity != null) {
					new DialogSimple()
							.confirmed(new Runnable() {
								@Override
								public void run() {
									final UiListener uiListener = getUiListener();
									if (uiListener!=null && m_ptLast!=null)
										uiListener.requestSwitchFloor((int) m_ptLast.z);
								}
							})
							.title("Этажи")
							.descr("Вы находитесь на другом этаже.\nПереключиться на тот этаж где вы находитесь?")
							.neverShowAgain()
							.show(activity);
				}
			} else
				getUiListener().requestFocusUser();

			// The same node and the same target place mean there is nothing to redo; a null stored
			// target matches any place.
			if (m_nodeTo != null && m_nodeTo.equals(routeNode) && (m_ptTo == null || m_ptTo.isSamePlace(ptTo)))
				return;
			m_ptTo = (ptTo == null ? routeNode : ptTo);
			m_nodeTo = routeNode;
			recalcRoute(m_ptLast);
		}
		/**
		 * A failed route leaves m_routeNodes null; _makeRoute has already canceled and notified.
		 */
		private void recalcRoute(IRPoint ptFrom) {
			if (m_nodeTo == null)
				return;
			m_routeNodes = _makeRoute(ptFrom, m_nodeTo, true);
			if (m_routeNodes == null)
				return;
			m_lstLocationListeners.enumItems(new ListWeakReferences.Enumerator<IMyLocationListener>() {
				@Override
				public void enumerated(IMyLocationListener item) {
					item.onRouteChanged(m_routeNodes, m_ptTo);
				}
			});
		}
		/**
		 * Starts from the node nearest ptFrom within ptFrom's area. With bShowErrors set, each
		 * failure also cancels the route and shows why.
		 */
		private ArrayList<IRPoint> _makeRoute(IRPoint ptFrom, RouteNode nodeTo, boolean bShowErrors) {
			final MapArea mapArea = m_trackerHandler.getAreaForPoint(ptFrom);
			Pair<RouteNode, IRPoint> nearestNode = m_trackerHandler.selectNearestNode(mapArea, ptFrom);
			if (nearestNode.first == null) {
				if (bShowErrors)
					cancel(R.string.map_router_error);
				return null;
			}
			if (nearestNode.first.equals(nodeTo)) {
				if (bShowErrors)
					cancel(R.string.map_router_you_are_here_already);
				return null;
			}
			// The route is built through exactly two nodes, start then destination.
			final ArrayList<RouteNode> explicitNodes = new ArrayList<>();
			explicitNodes.add(nearestNode.first);
			explicitNodes.add(nodeTo);
			final ArrayList<IRPoint> routeNodes = Route.makeRoute(explicitNodes, ptFrom);
			if (routeNodes == null && bShowErrors)
				cancel(R.string.map_router_error);
			return routeNodes;
		}

		public void cancel() {
			cancel(0);
		}
		/**
		 * 0 means no toast. Any other value is a string resource shown before the route is cleared
		 * and listeners get null, null.
		 */
		public void cancel(int rstrResId) {
			if (rstrResId != 0)
				Tools.toast(rstrResId);
			m_ptTo = null;
			m_nodeTo = null;
			m_routeNodes = null;
			m_lstLocationListeners.enumItems(new ListWeakReferences.Enumerator<IMyLocationListener>() {
				@Override
				public void enumerated(IMyLocationListener item) {
					item.onRouteChanged(null, null);
				}
			});
		}

		public boolean isActive() {
			return (m_nodeTo != null);
		}
	}

	private final PositionTrackerHandler m_trackerHandler = PositionTrackerHandler.getInstance();

	private List<IRPoint> collectedStations; // Collection of points when estimate Point
	private int collectionSizeTarget = 1; // After how many points should I return the estimate? Limits[1..] (init by setting)
	private CallDelayer filteredPointsTimeout;
	private FilteredCallback filteredPointsCallback;


	private boolean bFakePlace;

	/**
	 * Opens a session. The earlier timer and earlier collected points are dropped, and a new
	 * delayed call ends the session with null and isCanceled false unless a result comes first.
	 */
	public void collectFilteredPoints(FilteredCallback filteredPointsCallback) {
		// Clamped to at least 1, so a setting of 0 or below collects a single fix.
		collectionSizeTarget = Math.max(1, collectionSizeTarget = Tools.getSettingStringAsInteger(R.string.prefs_map_user_positions_collecting_count, R.string.prefs_map_user_positions_collecting_count_default));
		if (DEBUG) Logger.log("collectFilteredPoints() collectionSizeTarget[" + collectionSizeTarget + "]");
		this.filteredPointsCallback = filteredPointsCallback;
		collectedStations = null;
		if (filteredPointsTimeout != null)
			filteredPointsTimeout.stop();

		filteredPointsTimeout = CallDelayer.newInstance(30 * 1000, new Runnable() {
			@Override
			public void run() {
				notifyFilteredCallback(null, false);
			}
		});
		filteredPointsTimeout.call();
	}
	public void abortCollectFilteredPoints() {
		notifyFilteredCallback(null, true);
	}
	/**
	 * The callback is called once and then cleared, so later ends of a finished session report
	 * nothing.
	 */
	private void notifyFilteredCallback(IRPoint averagePoint, boolean isCanceled) {
		if (filteredPointsTimeout != null) {
			filteredPointsTimeout.stop();
			filteredPointsTimeout = null;
		}
		if (filteredPointsCallback != null) {
			filteredPointsCallback.onResult(averagePoint, isCanceled);
			filteredPointsCallback = null;
		}
	}

	private void filterMyLocation(IRPoint w) {
		// Outside a session the fix is discarded and any leftover timer is stopped.
		if (filteredPointsCallback == null) {
			collectedStations = null;
			if (filteredPointsTimeout != null) {
				filteredPointsTimeout.stop();
				filteredPointsTimeout = null;
			}
			return;
		}
		if (DEBUG) Logger.log("filterMyLocation() called with: w = [" + Logger.toJson(w) + "]");
		if (w == null)
			return;
		if (collectedStations == null)
			collectedStations = new ArrayList<>(collectionSizeTarget);
		if (DEBUG)  MainActivityBase.logDebug(MapTools.toString(w) + " collected:" + collectedStations.size() + " -LP", hashCode());
		// A fix equal to the last collected one is skipped.
		if (!collectedStations.isEmpty() && collectedStations.get(collectedStations.size() - 1).equals(w))
			return;
		collectedStations.add(w);

		final int count = collectedStations.size();
		// x and y are averaged; the floor is the most frequent z, with ties going to whichever
		// entry the HashMap visits first. E.g. (0,0,1), (3,0,1), (6,3,2) give x 3, y 1, z 1.
		if (count >= collectionSizeTarget) {
			final HashMap<Double/*floor*/, Integer/*count*/> mapFloorCount = new HashMap<>();
			double x=0, y=0, z=0;
			for (IRPoint _w : collectedStations) {
				x += _w.x;
				y += _w.y;
				Integer countOfFloor = mapFloorCount.get(_w.z);
				if (countOfFloor == null)
					countOfFloor = 0;
				mapFloorCount.put(_w.z, ++countOfFloor);
			}
			x /= count;
			y /= count;
			int countOfMostFloor = 0;
			for (Map.Entry<Double/*floor*/, Integer/*count*/> entry : mapFloorCount.entrySet()) {
				if (entry.getValue() > countOfMostFloor) {
					countOfMostFloor = entry.getValue();
					z = entry.getKey();
				}
			}
			IRPoint averagePoint = new WifiStation();
			averagePoint.x = x;
			averagePoint.y = y;
			averagePoint.z = z;
			((WifiStation)averagePoint).mac = Tools.myMac();
			if (DEBUG) Logger.log("averagePoint[" + averagePoint + "]");

			// The override is cleared first, so the average is stored as the real fix and goes
			// through the floor check. The callback hears the result after listeners and the route
			// are updated.
			collectedStations = null;
			m_ptOverloaded = null;

			setMyLocation(averagePoint, false);
			notifyFilteredCallback(averagePoint, false);
		}
	}

	public IRPoint getLastLocation() {
	    return m_ptLast;
	}

	public boolean isMyLocationOverloaded() {
		return (m_ptOverloaded != null);
	}

	public Router router() {
		return m_router;
	}

}
