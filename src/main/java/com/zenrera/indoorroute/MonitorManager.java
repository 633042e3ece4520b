package com.zenrera.indoorroute;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MonitorManager
{
	/**
	 * Second characters of a MAC that mark a locally administered address; lookup is by exact
	 * one-character string, so both letter cases are listed.
	 */
	static final HashSet<String> localIOSMacs = new HashSet<String>(4);
	static
	{
		localIOSMacs.add("2");
		localIOSMacs.add("6");
		localIOSMacs.add("A");
		localIOSMacs.add("E");
		localIOSMacs.add("a");
		localIOSMacs.add("e");
	}

	/**
	 * Orders records by absolute power level, so with negative dBm values the strongest signal
	 * (smallest magnitude) sorts first; the fraction is truncated, so -40.2 and -40.9 compare
	 * equal.
	 */
	public static Comparator<Record> recordsComparator;
	static
	{
		recordsComparator = new Comparator<Record>()
		{

			@Override public int compare(Record o1, Record o2)
			{
				int p1 = (int) Math.abs(o1.mPowerLevel);
				int p2 = (int) Math.abs(o2.mPowerLevel);
				if (p1 < p2)
					return -1;
				if (p1 > p2)
					return 1;
				return 0;
			}
		};
	}
	/**
	 * Channel frequencies for 2.4 ghz band
	 * 
	 */
	static int[] chanelFrequencies = {
	/* 1 */2412,
	/* 2 */2417,
	/* 3 */2422,
	/* 4 */2427,
	/* 5 */2432,
	/* 6 */2437,
	/* 7 */2442,
	/* 8 */2447,
	/* 9 */2452,
	/* 10 */2457,
	/* 11 */2462,
	/* 12 */2467,
	/* 13 */2472,
	/* 14 */2484
	};
	MonitorsDataFetcher mCurrentMonitor = null;

	IPointCoordinatesApproximation mApproximation = null;

	/**
	 * Only one monitor runs at a time; a second start while one is active is ignored, and the
	 * approximator is not replaced.
	 */
	public synchronized void startMonitor(boolean aRunAsync, IMonitorPointsCollection aCollection)
	{
		if (mCurrentMonitor != null)
		{
			return;
		}
		mApproximation = Config.createApproximator(aCollection);
		mCurrentMonitor = new MonitorsDataFetcher(aCollection);
		// When not async, this call blocks the caller, holding this manager's lock, until the loop
		// ends.
		if (aRunAsync)
			new Thread(mCurrentMonitor).start();
		else
			mCurrentMonitor.run();
	}

	/**
	 * Only signals the fetcher; the loop exits after finishing its current cycle or wait.
	 */
	public synchronized void stopMonitor()
	{
		if (mCurrentMonitor != null)
		{
			mCurrentMonitor.stop();
			mCurrentMonitor = null;
		}
	}

	/**
	 * Truncates toward zero to a step of 1/aAccuracy, e.g. 3.47 with accuracy 10 gives 3.4;
	 * accuracy of 1 or less leaves the value as is.
	 */
	public static double convertToRealAccuracy(double aValue, int aAccuracy)
	{
		if (!Config.getConfig().isAccuracyCorrectionEnabled)
			return aValue;
		if (aAccuracy <= 1)
			return aValue;
		return ((int) (aValue * aAccuracy)) / ((double) aAccuracy);
	}

	/**
	 * Calculate distance between monitor point and client using rssi arriving to
	 * monitor point by an indoor free path loss formula
	 * 
	 * @param aRSSI
	 *            - the signal power
	 * @param aChanel
	 *            - the channel of frequency
	 * @return distance in meters.
	 */
	public static double calcDistanceByPower1(double aRSSI, int aChanel)
	{
		/*
		 * 5db - the constant for FDS
		 * distance(m) = 1/(10 ^ (-(power - 5)/20)) / 102270.96)
		 */

		return 1 / (Math.pow(10, -(aRSSI - 5) / 20) / 102270.96);
	}

	/**
	 * Unknown or out-of-range channels fall back to the channel 1 frequency.
	 */
	public static double calcDistanceByPower3(double aRSSI, int aChanel)
	{
		double freq = 2412;
		if (aChanel > 0 && aChanel <= chanelFrequencies.length)
			freq = chanelFrequencies[aChanel - 1];
		// Converts dBm to milliwatts scaled by the 0.05 density constant.
		double mw = 0.05 / Math.pow(10, -(30 - aRSSI) / 10);
		double rD = Math.pow(10, (Math.log10(mw) - 32.44 - Math.log10(freq)) / 20);
		return Math.sqrt(1 / rD);
	}

	/**
	 * Inverts the free-space path loss formula in dB with frequency in MHz; the channel maps to
	 * frequency as in calcDistanceByPower3.
	 */
	public static double calcDistanceByPower(double dBm, int aChanel)
	{
		double freq = 2412;
		if (aChanel > 0 && aChanel <= chanelFrequencies.length)
			freq = chanelFrequencies[aChanel - 1];
		double rD = dBm - 32.44 - 20 * Math.log10(freq);
		return Math.pow(10, rD / 20);
	}

	public static double calcDistanceByPower2(double aRSSI, int aChanel)
	{
		/*
		 * fi = 0.05 (W/Sq.m) fixed power density level
		 * W - Watts (10 ^ (aPower -30)/10)
		 * distance(m) = 1/Math.sqrt(0.05 / (4 * pi * (10 ^ (aPower -30)/10)))
		 */

		return 1 / Math.sqrt(0.05 / (12.566370614359172 * (Math.pow(10, (aRSSI - 30) / 10))));
	}

	/**
	 * Runs the fetch, calculate and store cycle until stopped; stop() also wakes the wait between
	 * cycles, since both use this object's monitor.
	 */
	private class MonitorsDataFetcher implements Runnable
	{
		boolean bIsStopped = false;
		HashMap<Integer, Integer> sequenceCache = new HashMap<Integer, Integer>();
		IMonitorPointsCollection mCollection;

		public MonitorsDataFetcher(IMonitorPointsCollection aCollection)
		{
			mCollection = aCollection;
		}

		/**
		 * generates signal to stop monitoring
		 */
		synchronized public void stop()
		{
			bIsStopped = true;
			notify();
		}

		synchronized private boolean isStopped()
		{
			return bIsStopped;
		}

		@Override public void run()
		{
			IRecordsCache cache;
			IRecordsCache cache2;
			// A positive buffer TTL selects buffered caches; cache holds the main records and
			// cache2 the second source, read only when probe requests are not skipped.
			if (Config.monitorPointBufferTTL > 0) {
				cache = new BufferedRecordsCache();
				cache2 = new BufferedRecordsCache();
			}
			else {
				cache = new RecordsCache();
				cache2 = new RecordsCache();
			}
			// Each DataFetcher is given this semaphore; the loop waits for one permit per monitor
			// point.
			Semaphore semaphore = new Semaphore(0);

			ExecutorService executorMonitorPointDataFetchers = Executors.newFixedThreadPool(Config.getConfig().monitorDataFetcherThreads);
			WifiStation lStation = new WifiStation();

			long nextFetchWLANTime = System.currentTimeMillis();
			Calendar.getInstance();
			long lastTimeConfigUpdate = nextFetchWLANTime;
			// The config refresh uses its own timer so it runs at most once per
			// updateConfigPeriod, independent of fetchDataPeriod.
			while (!isStopped())
			{
				long cycleStartTime = System.currentTimeMillis();
				// update monitor points (data)
				if ((cycleStartTime - lastTimeConfigUpdate) >= (Config.getConfig().updateConfigPeriod)) {
					if (mCollection.updateCollection()) {
						Log.println(1, "Config updated");
					}
					else
						Log.println(1, "Config update failed");

					lastTimeConfigUpdate = cycleStartTime;
				}
				
				/* **************************************************************
				 * **************************************************************
				 * request data for monitor points
				 * **************************************************************
				 * **************************************************************
				 */

				Set<String> addresses = mCollection.getPointsAddresses();
				for(String address: addresses) {
					MonitorPoint mp = mCollection.getPointByAddress(address);
					executorMonitorPointDataFetchers.submit(new DataFetcher(mp, semaphore, cache, cache2));
				}

				try
				{
					/*
					 * acquire all permits that were provided to the semaphore, waiting
					 * at most fetchDataTimeout
					 */
					semaphore.acquire(mCollection.size(), Config.getConfig().fetchDataTimeout);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				long endTimeOfFetchData = System.currentTimeMillis() - cycleStartTime;
				if (endTimeOfFetchData > Config.getConfig().fetchDataTimeout)
					Log.println(0, "Fetching data from " + mCollection.getPointsAddresses().size() + " took "
							+ endTimeOfFetchData + " msec instead of " + Config.getConfig().fetchDataTimeout + " msec");
				if (Config.debugMACAddress != null)
					Log.println(0, "Fetching data from " + mCollection.getPointsAddresses().size() + " took "
							+ endTimeOfFetchData + " msec");

				/* **************************************************************
				 * **************************************************************
				 * calculate coordinates
				 * **************************************************************
				 * **************************************************************
				 */
				
				cache.closeCache(true);

				Statement stmt = DatabaseManager.getInstance().beginTransaction();

				lStation.timestamp = System.currentTimeMillis();

				int appCount = 0; // station approximations counter
				Set<String> clientsAddresses = cache.getClients();

				if (!Config.skipProbRequest) {
					Set<String> clientsAddresses2 = cache2.getClients();
					// Merges clients seen only by the second cache; for a MAC in both, the first
					// cache's records are used.
					clientsAddresses.addAll(clientsAddresses2);
				}

				for (String clientMac : clientsAddresses)
				{
					if (Config.skipLocalMacs)
					{
						// Assumes MACs at least two characters long; a shorter one throws here.
						String iosFlag = clientMac.substring(1, 2);
						if (localIOSMacs.contains(iosFlag))
							continue;
					}

					RecordsArray records;
					if (cache.contains(clientMac))
						records = cache.get(clientMac);
					else
						records = cache2.get(clientMac);

					Config.dumpRecords(clientMac, records);
					
					boolean rc = calcPosition(lStation, clientMac, stmt, records);
					if (rc) appCount++;
				}
					

				if (Config.debugMACAddress != null)
					Log.println(0, "Calculation coordinates of  " + clientsAddresses.size() + " clients took "
							+ (System.currentTimeMillis() - cycleStartTime) + " msec saved " + appCount + " clents");

				/*********************************************************************
				 * saving points state by MAC
				 *********************************************************************/
				
				addresses = mCollection.getPointsAddresses();
				for(String address: addresses) {
					MonitorPoint mp = mCollection.getPointByAddress(address);
					DatabaseManager.getInstance().setMonitorPointState(mp, stmt);
				}

				if (Config.debugMACAddress != null)
					Log.println(0, "Saving point sate clients took "
							+ (System.currentTimeMillis() - cycleStartTime) + " msec");
				
				// Point states and station positions share one transaction, committed only after
				// both loops finish.
				DatabaseManager.getInstance().endTransaction(stmt);
				cache.closeCache(false);
				cache2.closeCache(false);
				/*
				 * clean approximation cache once approximationCacheMaxStoreTime msec have passed since start
				 */
				if ((System.currentTimeMillis() - nextFetchWLANTime) > Config.getConfig().approximationCacheMaxStoreTime)
				{
					mApproximation.cleanOldRecords();
				}
				if (Config.debugMACAddress != null)
					Log.println(0, "Cleanup caches took "
							+ (System.currentTimeMillis() - cycleStartTime) + " msec");
				

				if (Config.debugMACAddress != null)
					Log.println(0, "full circle took "
							+ (System.currentTimeMillis() - cycleStartTime) + " msec");

				// Sleeps only for what remains of the period; a cycle longer than fetchDataPeriod
				// starts the next one at once.
				long timeBetweenCycles = (Config.getConfig().fetchDataPeriod)
						- (System.currentTimeMillis() - cycleStartTime);
				if (timeBetweenCycles > 0)
				{
					// wait a few msec before the next fetching data from monitor
					// points
					synchronized (this)
					{
						try
						{
							wait(timeBetweenCycles);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			executorMonitorPointDataFetchers.shutdown();
			try
			{
				executorMonitorPointDataFetchers.awaitTermination(1 * 1000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Wakes any thread waiting on the manager once the loop has ended and the pool has
			// shut down.
			synchronized (MonitorManager.this)
			{
				MonitorManager.this.notify();
			}

			Log.println(1, "Monitor done.");
		}

		boolean calcPosition(WifiStation lStation, String clientMac, Statement stmt, ArrayList<Record> records)
		{
			if (Config.isRawDataSave)
				DatabaseManager.getInstance().storeRecord(records, stmt, lStation.timestamp);
			if (records != null)
			{
				/*
				 * search pre-calculated coordinates for given records we have only one sequence of records for station because we store all
				 * records from all monitor points
				 */
				lStation.reset();
				// With a correction, positions are computed a second time on the corrected records
				// before the final approximation.
				boolean res = mApproximation.calcPosition(clientMac, lStation, records);
				if (res)
				{
					// this method makes correction of given records can be overriden to
					// make special correction for MAC
					if (makeCorrection(lStation, records))
					{
						mApproximation.calcPosition(clientMac, lStation, records);
					}

					boolean good = mApproximation.approximatePointCoordinates(lStation);
					if (good)
					{
						DatabaseManager.getInstance().storeStation(lStation, stmt);
						return true;
					}
				}

			}

			return false;
		}

		/**
		 * This method makes correction of given records can be overriden to make special correction for mac. If it is overriden and returns
		 * 'true' value then monitor manager make only one repeat to approximate MAC coordinates. Default implementation doesn't do nothing
		 * 
		 * @param aStation
		 *            - the given station
		 * @param aRecords
		 *            - records of the station from monitor points
		 * @return true if monitor manager must make one repeat to approximate point coordinates
		 */
		private boolean makeCorrection(WifiStation aStation, ArrayList<Record> aRecords)
		{
			return false;
		}
	}

}
