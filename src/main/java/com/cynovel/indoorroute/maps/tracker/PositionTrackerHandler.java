/*
 * Creates one PositionTracker on first use. Each time the tracker reports a position change, this
 * class compares the current monitor points, route nodes and Wi-Fi stations against a cache kept
 * for each kind. It then posts the differences to weakly held listeners on the main thread as
 * batches: BEGIN, then ADDED, UPDATED or REMOVED items, then COMMIT. Listeners registered since
 * the previous pass first get the whole cache replayed as ADDED. Comparison runs off the UI thread
 * and delivery runs on it. Runnable change listeners fire after each pass, and once when the
 * configuration first yields a collection. The node cache also answers nearest-node queries.
 */
package com.cynovel.indoorroute.maps.tracker;

import android.util.Pair;

import com.zenrera.indoorroute.ConfigFetcher;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.RouteNodeLink;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.PositionTracker;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.utils.IUniversalIface;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Раздаёт слушателям данные, получаемые от <code>PositionTracker</code>
 */
public class PositionTrackerHandler implements Runnable
{
	/**
	 * Set by getInstance, which always starts the handler before storing it.
	 */
	private static volatile PositionTrackerHandler instance;

	/** счетчик для формирования уникального номера объекта ENTITY */
	private static int m_sCounter;
	
	/** отслеживатель позиций мобильного устройства */
	private PositionTracker m_tracker = null;
	
	/** флаг показывающий что конфигурация уже считана */
	private boolean m_configRead;
	
	/** список слушателей подключения */
	ListWeakReferences<Runnable> m_lstTrackerChangeListener = new ListWeakReferences<>();

	/**
	 * Node cache keys are the string form of RouteNode.hashCode(), so this finds a node only when
	 * nodeId equals that hash; otherwise it returns null.
	 */
	public TrackableObject getNode(int nodeId) {
		return m_lstCaches.get(ENTITY.NODE.getPos()).get(nodeId+"");
	}
	/** enum по таким сущностям нужно интелектуально рисовать обьекты */
	enum ENTITY
	{
		/** точки на которой установлен вайфай */
		MONITOR,
		/** узлы */
		NODE,
		/** станции по которым идет позиционирование */
		WIFISTATION,
		
		FRIEND;
		
		/** уникальный номер объекта */
		private final int m_pos;

		/**
		 * Each constant takes the next counter value in declaration order (MONITOR 0, NODE 1,
		 * WIFISTATION 2, FRIEND 3), so getCount() is 4 and every per-kind list is indexed by
		 * getPos().
		 */
		ENTITY()
		{ m_pos = m_sCounter++; }
		/** возвратить кол-во обьектов */
		static int getCount() { return m_sCounter; }
		
		/** возвратить позицию объекта */
		int getPos() { return m_pos; }
	}
	
	/** кеш для всех обьектов которые нужно рисовать */
	ArrayList<HashMap<String, TrackableObject>> m_lstCaches = new ArrayList<>();

	/** список списков обьектов слушатели */
	ArrayList<ArrayList<WeakReference<ITrackableListener>>> m_lstListeners = new ArrayList<>();

	/** новые слушатели на которых нужно отработать кеш */
	ArrayList<ArrayList<WeakReference<ITrackableListener>>> m_lstNewListeners = new ArrayList<>();

	/**
	 * start() checks that it runs on the UI thread, so the first call must be made from the UI
	 * thread.
	 */
	public static PositionTrackerHandler getInstance() {
        if (instance == null) {
        	instance = new PositionTrackerHandler().start();
        }
        return instance;
    }
	/** конструктор */
	private PositionTrackerHandler()
	{
		// Builds one cache, one listener list and one new-listener list per kind, so getPos() can
		// index all three lists in the same way.
		for (int i=0; i<ENTITY.getCount(); i++) {
			m_lstCaches.add(new HashMap<String, TrackableObject>());
			m_lstListeners.add(new ArrayList<WeakReference<ITrackableListener>>());
			m_lstNewListeners.add(new ArrayList<WeakReference<ITrackableListener>>());
		}	
	}

	/**
	 * m_tracker is non-null for any instance obtained through getInstance.
	 */
	public void setTrackerMode(PositionTracker.MODE mode)
	{
		m_tracker.setMode(mode);
	}

	public MapArea getAreaForPoint(IRPoint p) {
		return m_tracker.getAreaForPoint(p);
	}

	public boolean isPointValid(IRPoint p) {
		return m_tracker.isPointValid(p);
	}

	public MapArea getAreaForId(int uid) {
		return m_tracker.getAreaForId(uid);
	}

	public void pause(boolean on)
	{
		if (m_tracker == null) return;
		m_tracker.pause(on);
	}

	
	/** создать соответствующий PositionTracker
	 */
	private PositionTrackerHandler start()
	{
		// Creates, wires and starts the tracker only once; any later call returns early.
		Tools.checkUiThread();
		if (m_tracker != null)
			return this;
		m_tracker = new PositionTracker(Utils.getApplicationContext());
		m_tracker.addListener(new PositionTracker.Listener() {
			@Override
			public void onReaderTimeout(long lastUpdateMS) {
			}

			@Override
			public void onReaderRestarted(long timeoutMS) {
			}

			@Override
			public void onPositionChanged(ArrayList<WifiStation> lst) {
				// Runs a full comparison pass on the tracker's calling thread; run() requires a
				// non-UI thread.
				PositionTrackerHandler.this.run();
			}

			@Override
			public void onConfigChanged(ConfigFetcher cfg) {
				Tools.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// m_configRead latches: listeners are notified only the first time a
						// collection becomes available, and later config changes are ignored.
						if (m_configRead) return;
						m_configRead = m_tracker.getCollection() != null;
						if (!m_configRead) return;
						notifyListeners();
					}
				});
			}
		});
		m_tracker.start();
		return this;
	}
	
	/** дать знать что определен трекер */
	public void setTrackerChangeListener(Runnable onChange)
	{
		if (onChange == null) return;
		m_lstTrackerChangeListener.add(onChange);
		// A late registrant is called at once if the configuration is already read; otherwise it
		// waits for the next notifyListeners().
		if (m_tracker == null  ||  !m_configRead) return;
		onChange.run();
	}

	public synchronized void addMonitorsListener(ITrackableListener listener) {
		if (listener == null) return;

		// The listener goes into both lists: the main list receives every change batch, and the
		// new list makes the next pass replay the cache to it once.
		m_lstListeners.get(ENTITY.MONITOR.getPos()).add(new WeakReference<>(listener));
		m_lstNewListeners.get(ENTITY.MONITOR.getPos()).add(new WeakReference<>(listener));
	}
	public synchronized void addNodesListener(ITrackableListener listener) {
		if (listener == null) return;
		m_lstListeners.get(ENTITY.NODE.getPos()).add(new WeakReference<>(listener));
		m_lstNewListeners.get(ENTITY.NODE.getPos()).add(new WeakReference<>(listener));
	}

	public synchronized void addWifiStationListener(ITrackableListener listener) {
		if (listener == null) return;
		m_lstListeners.get(ENTITY.WIFISTATION.getPos()).add(new WeakReference<>(listener));
		m_lstNewListeners.get(ENTITY.WIFISTATION.getPos()).add(new WeakReference<>(listener));
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Processes monitors, nodes and stations in that order, then calls the change runnables.
		Tools.checkNonUiThread();
		if (m_tracker == null) return;
		_entityProcessor(ENTITY.MONITOR, new Iterable<TrackableObject>() {
			@Override
			public Iterator<TrackableObject> iterator() {
				return new _TrackableIterator<String>() {
					// The collection is captured when the iterator is created, which happens as
					// _entityProcessor starts its loop.
					IMonitorPointsCollection m_collection = m_tracker == null ? null : m_tracker.getCollection();
					{
						Set<String> keys = m_collection == null ? null : m_collection.getPointsAddresses();
						m_it = keys == null ? null : keys.iterator();
					}

					@Override
					public TrackableObject next() {
						if (m_it == null) return null;
						return new TrackableObject(m_collection.getPointByAddress(m_it.next()));
					}
				};
			}
		});
		_entityProcessor(ENTITY.NODE, new Iterable<TrackableObject>() {
			@Override
			public Iterator<TrackableObject> iterator() {
				return new _TrackableIterator<RouteNode>() {
					IMonitorPointsCollection m_collection = m_tracker == null ? null : m_tracker.getCollection();
					{
						Set<RouteNode> nodes = m_collection == null ? null : m_collection.getNodes();
						m_it = nodes == null ? null : nodes.iterator();
					}

					@Override
					public TrackableObject next() {
						if (m_it == null) return null;
						return new TrackableObject(m_it.next());
					}
				};
			}
		});
		_entityProcessor(ENTITY.WIFISTATION, new Iterable<TrackableObject>() {
			@Override
			public Iterator<TrackableObject> iterator() {
				return new _TrackableIterator<WifiStation>() {
					{
						// Iterates a copy of the tracker's list, so later changes to that list
						// don't affect this pass.
						ArrayList<WifiStation> arr = m_tracker.getPoints();
						ArrayList<WifiStation> arl = arr == null ? null : new ArrayList<>(arr);
						m_it = arl == null ? null : arl.iterator();
					}

					@Override
					public TrackableObject next() {
						if (m_it == null) return null;
						return new TrackableObject(m_it.next());
					}
				};
			}
		});
		notifyListeners();
	}
	
	/**
	 * Calls every live registered runnable on the calling thread, which is a worker thread from
	 * run() or the UI thread from the config callback.
	 */
	private void notifyListeners() {
		if (m_lstTrackerChangeListener != null)
			m_lstTrackerChangeListener.enumItems(new ListWeakReferences.Enumerator<Runnable>() {
				@Override
				public void enumerated(Runnable runnable) {
					runnable.run();
				}
			});
	}

	private void _entityProcessor(ENTITY entity, Iterable<TrackableObject> trackables){
		Tools.checkNonUiThread();
		ArrayList<WeakReference<ITrackableListener>> flstListeners;
		ArrayList<WeakReference<ITrackableListener>> flstNewListeners;
		// The listener lists are copied under the lock so registrations made during the pass don't
		// alter them, and the new list is cleared so each new listener gets the replay only once.
		synchronized (this) {
			flstListeners = new ArrayList<>(m_lstListeners.get(entity.getPos()));
			flstNewListeners = new ArrayList<>(m_lstNewListeners.get(entity.getPos()));
			m_lstNewListeners.get(entity.getPos()).clear();
		}
		final HashMap<String, TrackableObject> cache = m_lstCaches.get(entity.getPos());
		// Both batches go to the same main handler, so the replay runs before this pass's changes.
		// Example: cache {A,B} and new listener L gives L the sequence BEGIN, ADDED A, ADDED B,
		// COMMIT, followed by the change batch.
		if (!cache.isEmpty() && !flstNewListeners.isEmpty())
		{
			final ArrayList<CMD> lstCommands = new ArrayList<>();
			lstCommands.add(new CMD(ACTION.BEGIN, null));
			for (TrackableObject mon: cache.values())
				lstCommands.add(new CMD(ACTION.ADDED, mon));
			lstCommands.add(new CMD(ACTION.COMMIT, null));
			Tools.getMainHandler().post(new Runnable()
			{
				@Override
				public void run() {_translateCommands(entity, lstCommands, flstNewListeners);}
			});
		}

		ArrayList<CMD> lstCommands = new ArrayList<>();
		//ключи кеша, не встретившиеся в новом наборе, будут удалены
		HashSet<String> setEtalons = new HashSet<>(cache.keySet());
		lstCommands.add(new CMD(ACTION.BEGIN, null));
		// Null items are skipped. A key not yet cached is ADDED. A cached key whose object is no
		// longer equal is replaced and UPDATED. An equal object produces nothing.
		for (TrackableObject trackable: trackables) {
			if (trackable == null) continue;
			String key = trackable.getKey();
			TrackableObject exists = cache.get(key);
			setEtalons.remove(key);
			if (exists == null) {
				// Cache writes are locked because nearestNodeLocation copies the node cache from
				// other threads.
				synchronized (cache) { cache.put(key, trackable); }
				lstCommands.add(new CMD(ACTION.ADDED, trackable));
				continue;
			}

			if (trackable.equals(exists)) continue;

			synchronized (cache) { cache.put(key, trackable); }
			lstCommands.add(new CMD(ACTION.UPDATED, trackable));
		}
		// Example: cache {a,b} and a new set {b',c} where b' differs from b gives UPDATED b',
		// ADDED c, REMOVED a. The removal notice carries only the key.
		for (String key : setEtalons) {
			lstCommands.add(new CMD(ACTION.REMOVED, new TrackableObject(key)));
			synchronized (cache) { cache.remove(key); }
		}
		// A size of one means only BEGIN was added, so nothing changed and no batch is posted.
		if (lstCommands.size() == 1) return;
		lstCommands.add(new CMD(ACTION.COMMIT, null));
		Tools.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				_translateCommands(entity, lstCommands, flstListeners);
			}
		});
	}
	/**
	 * Delivers each command to every listener before moving to the next command. Cleared
	 * references are dropped from the passed list, and i-- keeps the index on the shifted element.
	 * An exception stops the rest of the batch and is logged.
	 */
	private void _translateCommands(ENTITY entity, ArrayList<CMD> lstCommands, ArrayList<WeakReference<ITrackableListener>> lstListeners) {
		Tools.checkUiThread();
		try {
			ACTION act;
			TrackableObject trackable;
			for (CMD cmd : lstCommands) {
				act = cmd.getAction();
				trackable = cmd.getTrackable();
				for (int i = 0; i < lstListeners.size(); i++) {
					WeakReference<ITrackableListener> wr = lstListeners.get(i);
					ITrackableListener l = wr.get();
					if (l == null) {
						lstListeners.remove(i);
						i--;
						continue;
					}
					switch (act) {
						case BEGIN:
							l.onBeginChanges();
							break;
						case COMMIT:
							l.onCommitChanges();
							break;
						case ADDED:
							// Only WIFISTATION listeners get a non-null translater.
							l.onAdded(trackable, _getTranslater(entity));
							break;
						case UPDATED:
							l.onUpdated(trackable, _getTranslater(entity));
							break;
						case REMOVED:
							l.onRemoved(trackable);
							break;
						default:
							throw new IllegalStateException("unknown action");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e);
		}
	}

	private enum ACTION
	{
		BEGIN,
		ADDED,
		UPDATED,
		REMOVED,
		COMMIT
	}
	
	/**
	 * If no area is given, it is looked up from pos. With no area at all, the nearest cached node
	 * is used and pos is the marker. Otherwise the closest linked node is chosen. Because equal
	 * distances don't skip, the last of several tied nodes wins.
	 */
	public Pair<RouteNode, IRPoint> selectNearestNode(MapArea area, IRPoint pos) {
		Preconditions.checkNotNull(pos);
		if (area == null) area = getAreaForPoint(pos);
		if (area == null) {
			RouteNode rn = nearestNodeLocation(pos);
			return new Pair(rn, pos);
		}
		RouteNode node = null;
		IRPoint marker = null;
		if (area.linkedNodes != null && !area.linkedNodes.isEmpty()) {
			//нам нужна ближайшая нода
			double dRes = Double.MAX_VALUE;
			for (int i=0; i< area.linkedNodes.size(); i++) {
				RouteNode n = area.linkedNodes.get(i);
				if (n == null) continue;
				double dDist = MapTools.calcDistance(pos, n);
				if (dRes < dDist) continue;
				node = n;
				// Whenever a node is chosen, the marker is the area's first marker.
				marker = area.markers == null ? null : area.markers.get(0);
				dRes = dDist;
			}
		}
		//если вдруг точка была пустой вернем просто позицию
		if (node == null) node = nearestNodeLocation(pos);
		// A marker at (0,0) is treated as unset, and pos is used instead.
		if (marker == null  ||  (marker.x == 0D  &&  marker.y == 0D)) marker = pos;
		return new Pair<>(node, marker);
	}

	/**
	 * Works on a locked copy of the node cache. The first node that contains pos wins. Otherwise
	 * the closest node on the same z wins. Returns null when the cache is empty or no node shares
	 * the floor. Example: nodes on z=1 at distances 5 and 3, and one on z=2, give the node at
	 * distance 3.
	 */
	public RouteNode nearestNodeLocation(IRPoint pos) {
		final HashMap<String, TrackableObject> cache = m_lstCaches.get(ENTITY.NODE.getPos());
		Collection<TrackableObject> lstNodes;
		synchronized (cache) { lstNodes = new ArrayList<>(cache.values()); }
		//нода может и не находится на нашем этаже, посмотрим точку нахождения в радиусе нод
		RouteNode res = null;
		for (TrackableObject to: lstNodes) {
			RouteNode node = to.getNode();
			if (node.isInSide(pos)) return node;
		}
		//а если не находится тогда извиняйте
		double dRes = Double.MAX_VALUE;
		double dDist;
		for (TrackableObject to: lstNodes) {
			RouteNode node = to.getNode();
			if (!Tools.isEqual(node.z, pos.z)) continue;
			if (res == null) {
				dRes = RouteNodeLink.distanceBetweenNodes(pos, node);
				res = node;
				continue;
			}
			dDist = RouteNodeLink.distanceBetweenNodes(pos, node);
			if (dDist < dRes) {
				dRes = dDist;
				res = node;
			}
		}
		return res;
	}
	
	/**
	 * For stations, the translater maps an IRPoint to its nearest cached node and maps anything
	 * else to null; every other kind gets null.
	 */
	private IUniversalIface _getTranslater(ENTITY entity) {
		switch (entity) {
			case WIFISTATION:
				return new IUniversalIface() {
					@Override
					public Object onSomethingHappened(Object arg) {
						if (arg instanceof IRPoint) return nearestNodeLocation((IRPoint) arg);
						return null;
					}
				};
		}
		return null;
	}

	/**
	 * Subclasses set m_it in an initializer. A null m_it makes the sequence empty, and removal is
	 * not supported.
	 */
	private abstract class _TrackableIterator<T> implements Iterator<TrackableObject> {
		protected Iterator<T> m_it;

		@Override
		public boolean hasNext() {
			return m_it != null && m_it.hasNext();
		}

		@Override
		public void remove() {
			throw new IllegalStateException("unimplemented method");
		}
	}

	/**
	 * Pairs an action with its object; BEGIN and COMMIT carry null.
	 */
	private static class CMD {
		private final ACTION m_action;
		private final TrackableObject m_trackable;

		private CMD(ACTION action, TrackableObject trackable) {
			m_action = action;
			m_trackable = trackable;
		}

		private ACTION getAction() {
			return m_action;
		}

		private TrackableObject getTrackable() {
			return m_trackable;
		}
	}

	public boolean isStarted() {
		return m_tracker != null;
	}
}
