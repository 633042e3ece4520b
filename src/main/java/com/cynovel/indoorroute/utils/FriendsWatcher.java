/*
 * Tracks which friends are visible on the map while a fragment is alive. A single static instance,
 * made by start, switches the shared position tracker to friends mode. It stores each added client
 * station under its key, drops it on removal and forwards both events to weakly held listeners.
 * Fragment resume and pause toggle the tracker, and destroy clears the instance. Because the
 * static accessors read that instance, start must run before addListener or isFriendOnMap.
 */
package com.cynovel.indoorroute.utils;

import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.ClientWifiStation;
import com.cynovel.indoorroute.PositionTracker;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.maps.tracker.ITrackableListener;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;

import java.util.HashMap;

public class FriendsWatcher implements FragmentBase.Listener
{
	/**
	 * Replaced on each start and set to null in onDestroy; getFriendPosition returns null while it
	 * is absent.
	 */
	private static FriendsWatcher m_sFriendsWatcher;
	private PositionTrackerHandler m_trackerHandler;
	/**
	 * Values are the stations themselves stored as points, keyed by the trackable object's key.
	 */
	private HashMap<String, IRPoint> m_mapFriendsOnMap;
	
	/**
	 * Listeners are held weakly, so one with no other reference is dropped at the next event
	 * rather than kept alive.
	 */
	ListWeakReferences<Listener> m_lstListeners;
	
	public interface Listener
	{
		void onFriendAppearedOnMap(final ClientWifiStation station);
		void onFriendRemoved(String key);
	}

	private FriendsWatcher(FragmentBase fragmentBase)
	{
		m_trackerHandler = PositionTrackerHandler.getInstance();
		m_mapFriendsOnMap = new HashMap<String, IRPoint>();
		m_lstListeners = new ListWeakReferences<FriendsWatcher.Listener>();
		m_trackerHandler.setTrackerMode(PositionTracker.MODE.Friends);
		m_trackerHandler.addWifiStationListener(m_trackerListener);
		
		fragmentBase.addFragmentListener(this);
	}
	
	public static void start(FragmentBase fragmentBase) {
		m_sFriendsWatcher = new FriendsWatcher(fragmentBase);
	}
	
	public static boolean isFriendOnMap(IRSocialAccountInfo accountInfo) {
		return isFriendOnMap(ClientWifiStation.getKey(accountInfo));
	}

	public static IRPoint getFriendPosition(IRSocialAccountInfo accountInfo) {
		if (m_sFriendsWatcher == null) return null;
		return m_sFriendsWatcher.m_mapFriendsOnMap.get(ClientWifiStation.getKey(accountInfo));
	}
	
	private static boolean isFriendOnMap(String key) {
		return m_sFriendsWatcher.m_mapFriendsOnMap.get(key) != null;
	}
	
	public static void addListener(Listener listener) {
		m_sFriendsWatcher.m_lstListeners.add(listener);
	}

	private final ITrackableListener m_trackerListener = new ITrackableListener()
	{
		
		
		@Override
		public void onUpdated(TrackableObject trackableStation, IUniversalIface iface) throws IllegalStateException
		{
		}
		
		@Override
		public void onRemoved(final TrackableObject trackableStation) throws IllegalStateException
		{
			// The entry is removed before listeners are told, so a listener calling isFriendOnMap
			// already sees the friend gone.
			m_mapFriendsOnMap.remove(trackableStation.getKey());
			m_lstListeners.enumItems(new ListWeakReferences.Enumerator<FriendsWatcher.Listener>()
			{
				@Override
				public void enumerated(Listener t) {
					t.onFriendRemoved(trackableStation.getKey());
				}
			});
		}
		
		@Override
		public void onCommitChanges() {
		}

		@Override
		public void onBeginChanges() {
		}
				
		@Override
		public void onAdded(final TrackableObject trackableStation, IUniversalIface callback) throws IllegalStateException
		{
			final WifiStation station = trackableStation.getWifiStation();
			// Stations that are not client stations are neither stored nor announced.
			if (!(station instanceof ClientWifiStation)) return;
			
			m_mapFriendsOnMap.put(trackableStation.getKey(), station);
			
			m_lstListeners.enumItems(new ListWeakReferences.Enumerator<FriendsWatcher.Listener>()
			{
				@Override
				public void enumerated(Listener t) {
					t.onFriendAppearedOnMap((ClientWifiStation) station);
				}
			});
		}
	};
	
	
	@Override
	public void onStart()
	{
		if (m_sFriendsWatcher == null) throw new IllegalStateException("should be instantiated");
	}

	@Override
	public void onResume()
	{
		m_sFriendsWatcher.m_trackerHandler.pause(false);
	}

	@Override
	public void onPause()
	{
		m_sFriendsWatcher.m_trackerHandler.pause(true);
	}

	@Override
	public void onDestroy()
	{
		m_sFriendsWatcher = null;
	}	
	
}
