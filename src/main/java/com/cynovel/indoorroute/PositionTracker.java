/*
 * Polls a position server on a background thread and pushes each result to registered listeners.
 * start() builds a parser and a PointTrackerPriv whose thread loads the site configuration once,
 * from the network or a cache file, and sorts its areas into ordinary, frontier and hole maps. It
 * then requests positions for the current mode each round, stores them through setPoints and
 * notifies listeners. A per-round timer reports a timeout when a request outlasts the connection
 * timeout. Shared state (mode, points, collection, area maps, location) is guarded by the
 * PositionTracker monitor, while pausing uses the inner tracker's monitor.
 */
package com.cynovel.indoorroute;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.Area;
import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.ConfigFetcher;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.utils.Timer;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.StreamsHandler;
import com.indoorroute.redsquare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Потокобезопасный класс, отслеживающий все изменения, касающиеся кинетики, или макета
 */

public class PositionTracker {
	/**
	 * Built from the class name and stored under the context's cache directory by
	 * getCachedConfigStream.
	 */
	static final String CONFIG_CACHE_FILE_NAME = PositionTracker.class.getName() + "_cache";


	Context mContext = null;
	ListPointsParserAndroid mParser;
	/**
	 * The synchronized wrapper lets listeners be added or removed from any thread, and a listener
	 * added twice is kept once.
	 */
	Set<Listener> mListeners = Collections.synchronizedSet(new HashSet<Listener>());

	/**
	 * Null while stopped; start() creates it and stop() clears it, so a later start() builds a
	 * fresh reader thread.
	 */
	PointTrackerPriv mPointTracker = null;

	/**
	 * Selects which endpoint getPositionUrl builds on each round.
	 */
	public static enum MODE {
		ALLStations,
		Self
		,Friends
	}

	// Обратите внимание на многопоточность - эта переменная ее подразумевает
	private volatile MODE currentMode = MODE.Self;

	/**
	 * -1 means no location; any negative value leaves the loc parameter out of the ALLStations
	 * request.
	 */
	int mLocationID = -1;

    /**
     * Stays null until a config load succeeds; while null, the reader retries the config every
     * round and treats the position request as failed.
     */
    private IMonitorPointsCollection collection = null;

	/**
	 * Keyed by area id, so a later area with the same id replaces the earlier one.
	 */
	private HashMap<Integer, MapArea> mapAreas = new HashMap<Integer, MapArea>();
	private HashMap<Integer, MapArea> mapFrontiers = new HashMap<Integer, MapArea>();
	private HashMap<Integer, MapArea> mapHoles = new HashMap<Integer, MapArea>();


	/**
	 * Callbacks run on the reader thread, except onReaderTimeout, which is raised from the round
	 * timer's listener.
	 */
	public interface Listener {
		void onPositionChanged(ArrayList<WifiStation> pointsCollection);

		void onReaderTimeout(long lastTime);
		void onReaderRestarted(long lastTime);
        void onConfigChanged(ConfigFetcher config);
	}

	/**
	 * Must be called on the UI thread, as Tools.checkUiThread enforces.
	 */
	public PositionTracker(Context context){
		Tools.checkUiThread();

		mContext = context;
        if(null==context)
            throw new IllegalArgumentException("Arguments can't be null");
	}



	public void addListener(Listener listener) {
		// A null listener throws here, while removeListener simply ignores null.
		if(listener==null) throw new IllegalStateException("lister == null");
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		if(listener==null) return;
		mListeners.remove(listener);
	}




	public synchronized MODE getCurrentMode(){
		return this.currentMode;
	}

	public synchronized void setMode(MODE mode){
		this.currentMode = mode;
	}

	/**
	 * If a reader already exists, start() only resumes it. Otherwise the MAC is read once and
	 * shared by the parser and the reader.
	 */
	public synchronized void start() {
		if(mPointTracker != null) {
			this.pause(false);
			return;
		}

		String mac = Tools.myMac();

		mParser = new ListPointsParserAndroid(mac);

		mPointTracker = new PointTrackerPriv(mac).start();

	}

	/**
	 * Only interrupts the reader; the thread ends at its next interruption check or while waiting
	 * between rounds.
	 */
	public synchronized void stop() {
		if(mPointTracker==null) return;
		mPointTracker.stop();
		mPointTracker = null;
	}


	/**
	 * Paused means the reader waits with period 0, which blocks until pause(false) notifies it,
	 * but only once a config is loaded.
	 */
	public synchronized void pause(boolean flag) {
		if(this.mPointTracker!=null)
			this.mPointTracker.pause(flag);
	}

	/**
	 * Takes effect on the next round's URL, and only in ALLStations mode.
	 */
	public synchronized void setLocationForTrack(int locationID) {
		mLocationID = locationID;
	}

	public synchronized int getLocationForTrack() {
		return mLocationID;
	}

    private ArrayList<WifiStation> mPoints = null;
    /**
     * Returns the list last accepted by setPoints, which may be null.
     */
    public synchronized ArrayList<WifiStation> getPoints(){
		return mPoints;
	}
    public synchronized IMonitorPointsCollection getCollection(){
        return this.collection;
    }
    public synchronized MapArea getAreaForId(int id){
        return mapAreas.get(id);
    }

	/**
	 * Two minutes, 120000 ms, during which an empty result does not replace the last non-empty
	 * one.
	 */
	static public final int KEEP_TIME = 2*60*1000;

	private long lastSuccTime;
	/**
	 * A non-empty list is always accepted and restarts the keep window. A null or empty list is
	 * rejected (false) while non-empty points exist and fewer than KEEP_TIME ms have passed.
	 * Example: success at t, empty at t+60 s is rejected and old points remain; empty at t+130 s
	 * is accepted and mPoints becomes empty. The return value becomes isOk in the reader loop.
	 */
	public synchronized boolean setPoints(ArrayList<WifiStation> points){
		long curTime = System.currentTimeMillis();
		if(points==null || points.isEmpty())
			if(mPoints!=null && !mPoints.isEmpty() && curTime - lastSuccTime < KEEP_TIME)
				return false;

		lastSuccTime = curTime;


		mPoints = points;
		return true;
	}

    /**
     * Sorts areas by type: FRONTIER into mapFrontiers, HOLE into mapHoles, all others into
     * mapAreas.
     */
    private synchronized void setCollection(ConfigFetcher con){
        this.collection = con;
        Set<Area> areas = con.getAreas();
        mapAreas.clear();
        if(areas!=null && areas.size()>0){
            for(Area area : areas){
                switch(area.type){
                case FRONTIER: {
                    MapArea mapA = new MapArea(area);
                    mapFrontiers.put(area.id, mapA);
                    break;
                }
                case HOLE: {
                    MapArea mapA = new MapArea(area);
                    mapHoles.put(area.id, mapA);
                    break;
                }
                default: {
                    MapArea mapA = new MapArea(area);
                    mapAreas.put(area.id, mapA);
                    break;
                }
                }
            }
        }
    }
    /**
     * Returns the first area containing the point in HashMap iteration order, so with overlapping
     * areas the winner is not defined; null when none contain it.
     */
    public synchronized MapArea getAreaForPoint(IRPoint localPoint) {

        for (MapArea ma : mapAreas.values ()) {
            if(ma.isPointInside(localPoint))
                return ma;
        }
        return null;
    }
	/**
	 * Valid means inside some frontier and inside no hole. With no frontiers loaded, every point
	 * is invalid.
	 */
	public synchronized boolean isPointValid(IRPoint localPoint) {
		for (MapArea ma : mapFrontiers.values ()) {
			if(ma.isPointInside(localPoint)){

				for (MapArea mh : mapHoles.values ()) {
					if(mh.isPointInside(localPoint))
						return false;
				}
				return true;
			}
		}
		return  false;
	}
    /**
     * Runs the polling loop and also supplies ConfigFetcher with a stream backed by the config
     * cache file.
     */
    private class PointTrackerPriv implements Runnable, ConfigFetcher.InputStreamProvider {
		String mMacAddress;

		public PointTrackerPriv(String macAddress) {
			mMacAddress = macAddress;
		}

        @Override
        public InputStream getCachedConfigStream(InputStream networkInputStream) {
            InputStream cStream = null;
            File cacheDir = mContext.getCacheDir();
            if(cacheDir==null || !cacheDir.exists()) return networkInputStream;
                try {
                    File file;
                    if(networkInputStream!=null){
                        file = StreamsHandler.sinkStream(networkInputStream
                                , cacheDir.getAbsolutePath(), CONFIG_CACHE_FILE_NAME);
                        cStream = new FileInputStream(file);
                    }else{
                        file = new File(cacheDir.getAbsolutePath(), CONFIG_CACHE_FILE_NAME);
                        if(file.exists())
                            cStream = new FileInputStream(file);
                        else
                            cStream = networkInputStream;
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                    cStream = networkInputStream;
                }

            return cStream;
        }

		boolean mPaused = false;
		/**
		 * Volatile because the timer listener reads it from outside the reader thread.
		 */
		volatile long mRoundStart = 0;
		Thread thread = null;
		void stop() {
			if(thread==null) return;
			thread.interrupt();
			thread = null;
		}

		PointTrackerPriv start() {
			if(thread!=null) return this;
			thread = new Thread(this);
			thread.start();
			return this;
		}

		/**
		 * Notifies only when the flag changes, waking the reader from its wait so a resume takes
		 * effect at once.
		 */
		synchronized public void pause(boolean flag) {
			boolean isNeedNotify = flag != mPaused;
			mPaused = flag;
			if(isNeedNotify) this.notify();
		}

		/**
		 * Builds the request for the current mode; Self and Friends send this device's MAC,
		 * ALLStations sends the optional location.
		 */
		private String getPositionUrl() {
			switch(getCurrentMode()) {
			case Self:
				return "https://" + ClientConfig.getServerIP() + "/api_v1/getPosition?id=" + ClientConfig.getCurrentObjectID()
				+ "&mac=" + mMacAddress;
			case ALLStations: {
				int loc = getLocationForTrack();
				String locs = loc >= 0 ? "&loc="+loc : "";
				return "https://" + ClientConfig.getServerIP() + "/api_v1/getAllStantions?id=" + ClientConfig.getCurrentObjectID() + locs;
			}

			case Friends:
				return "https://" + ClientConfig.getServerIP() + "/api_v1/getFriendsPosition?id=" + ClientConfig.getCurrentObjectID()
					+ "&mac=" + mMacAddress;
			}
			return null;
		}


		@Override
		public void run() {
			try {
				Tools.logth("started, myMac:" + mMacAddress);
				// An empty MAC ends the thread through the same path as a stop request.
				if(Tools.isEmpty(mMacAddress)) throw new InterruptedException("mMacAddress is empty");



				// Read once here, then re-read each round; the HTTP client is rebuilt only when
				// the value changes.
				int timeOut = Tools.getSettingStringAsInteger(R.string.prefs_connection_timeout
						, R.string.prefs_connection_timeout_default);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
				HttpConnectionParams.setSoTimeout(httpParams, timeOut);
				HttpClient client = new DefaultHttpClient(httpParams);

				Random rnd = new Random();
				Timer timer = null;

				for (;;) {

					if (Thread.interrupted()) {
						throw new InterruptedException( "stop signal caught" );
					}

					final long lastTime = System.currentTimeMillis();
					// Published for the timer listener so a timeout reports this round's start.
					mRoundStart = lastTime;

					int newTimeOut = Tools.getSettingStringAsInteger(R.string.prefs_connection_timeout
							, R.string.prefs_connection_timeout_default);
					// The timer is made once. Its listener reads mRoundStart, so each timeout
					// reports the start time of its own round.
					if(timer==null) timer = new Timer(new Timer.Listener() {
						@Override
						public boolean onTick(int timerId) {
							Tools.checkUiThread();
							PointTrackerPriv.this.onServerTimeout(mRoundStart);
							return false;
						}
					});


					//config
					if(PositionTracker.this.getCollection()==null){
						Tools.logth("config reading begin");
						ConfigFetcher config = new ConfigFetcher("&uuid=" + Uri.encode(Tools.myMac()));
						// The config endpoint must be set before getConfig runs.
						Config.apiGetConfig = Config.apiGetConfigBase + Config.apiID;
						long now = System.currentTimeMillis();
                        Log.d("CFG", "==config.getConfig " + ClientConfig.getServerIP()+" "  + ClientConfig.getCurrentObjectID() );
						boolean set = config.getConfig(ClientConfig.getServerIP(), ClientConfig.getCurrentObjectID()
                                , false, this);
						if(set) {
                            Log.d("CFG", "==config.getConfig true" );
                            PositionTracker.this.setCollection(config);
                            // cache floor plans
                            AQuery aq = new AQuery(mContext);
                            // Each floor plan is fetched synchronously with file caching, so the
                            // loop blocks until all are fetched.
                            for(Config.Floor fl : Config.getConfig().floors.values()){
                                String url = "https://"+ClientConfig.getServerIP()+"/"+fl.floorPlanUrl;
                                Log.d("CFG", "==config.getConfig "+url);
                                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject json,
                                                         AjaxStatus status) {
                                        Tools.logth("floor cached: "+status.getCode()+" url: "+url);
                                    }
                                };
                                cb.type(JSONObject.class);
                                cb.url(url);
                                cb.fileCache(true).expire(-1);
                                aq.sync(cb);
                            }
                            PointTrackerPriv.this.onConfigChanged(config);
                        }
                        Log.d("CFG", "==config.getConfig ended" );
						Tools.logth("config reading time: "+(System.currentTimeMillis()-now));
					}
					// The timer is armed one second beyond the HTTP timeout; for 5000 ms it fires
					// after 6000 ms.
					timer.timeout(newTimeOut+1000).start();

					if (newTimeOut != timeOut) {
						timeOut = newTimeOut;
						httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
						HttpConnectionParams.setSoTimeout(httpParams, timeOut);
						client = new DefaultHttpClient(httpParams);
					}

					String url;
					boolean isSelf;
					// URL and mode are read under one lock so setMode cannot change between them.
					synchronized (PositionTracker.this) {
						url = getPositionUrl();
						isSelf = getCurrentMode()==MODE.Self;
					}
					HttpGet getRequest = new HttpGet(url); //Create GET request with URL

					boolean isOk = false;
					try {
						// Without a config the round fails and counts as position not found.
						if(PositionTracker.this.getCollection()==null) throw new IllegalStateException("config read error");
						HttpResponse response = client.execute(getRequest); //Receive response from server
						long statusCode = response.getStatusLine().getStatusCode();

						HttpEntity entity = response.getEntity();
						// Get the response
						if (statusCode == 200 && entity != null) {
							InputStream input = entity.getContent();

							// The parser is told whether the request was made in Self mode, using
							// the mode read together with the URL.
							ArrayList<WifiStation> points = mParser.readJsonStream(input,isSelf);
							isOk = PositionTracker.this.setPoints(points);
							entity.consumeContent();
						} else {
							if(entity!=null) entity.consumeContent();
							// A 404 throws nothing but leaves isOk false, so listeners get a
							// not-found notice.
							if(statusCode!=404) throw new IllegalStateException("statusCode[ "+statusCode+" ]");
						}

					} catch (IllegalStateException | IOException e) {
						getRequest.abort();
						// Subject to KEEP_TIME, so recent non-empty points can survive a failed
						// round.
						PositionTracker.this.setPoints(null);
					} finally {
						// Listeners hear about this round only when getCounterAndStop returns
						// below 1; otherwise nothing is sent here.
						if(timer.getCounterAndStop()<1){
							if(isOk)
								this.onPositionChanged();
							else{
								PositionTracker.this.setPoints(null);
								this.onPositionNotFound();
							}
						}
					}

					synchronized (this) {
						// wait releases this monitor, letting pause() notify the reader mid-wait.
						long waitPeriod = mPaused && PositionTracker.this.getCollection()!=null? 0 : ClientConfig.fetchDataPeriod;
						this.wait(waitPeriod);
					}
				}
			} catch (InterruptedException e) {
				Tools.logth("reader is interrupted");
				Tools.logth("reader is stopped");
			}
		}

		private void onConfigChanged(ConfigFetcher config) {
			Tools.logth("config changed");
			for (Listener listener : mListeners) {
				listener.onConfigChanged(config);
			}
		}
		private void onServerReaderRestart(long lastTime) {
			// Replaces the reader thread with a new one before telling listeners.
			this.stop();
			this.start();
			Tools.logth("server going to restart");
			for (Listener listener : mListeners) {
				listener.onReaderRestarted(lastTime);
			}
		}

		private void onPositionChanged() {
			for (Listener listener : mListeners) {
				// Passes the shared list accepted by setPoints.
				listener.onPositionChanged(mPoints);
			}
		}
		private void onPositionNotFound() {
            for (Listener listener : mListeners) {
                // Null tells listeners that no position is available.
                listener.onPositionChanged(null);
			}
		}

		private void onServerTimeout(long lastTime) {
			Tools.logth("lastTime[ " + lastTime + " ] ");
			for (Listener listener : mListeners) {
				listener.onReaderTimeout(lastTime);
			}
		}

	}



}
