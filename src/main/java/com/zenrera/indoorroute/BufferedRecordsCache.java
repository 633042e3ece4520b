/*
 * Buffers received records per client MAC and, inside each client, per monitor ID, and hands back
 * one record per monitor chosen by Config.monitorBufferStrategy. put adds under the mLockCache
 * lock, get reduces each monitor's list to one record, and closeCache(false) expires old records
 * by Config.monitorPointBufferTTL and drops clients left with no monitors. getClients returns a
 * copy of the keys, so a caller can iterate it while records keep arriving.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BufferedRecordsCache implements IRecordsCache{
	
	Map<String, RecordClientCache> mCache = new HashMap<String, RecordClientCache>();
	
	Object mLockCache = new Object();	
	boolean mCacheClosed = false;
	
	public BufferedRecordsCache(){
		
	}
	
	public void put(String mac, Record r) {
		synchronized (mLockCache) {
			RecordClientCache rcc = mCache.containsKey(mac) ? mCache.get(mac) : new RecordClientCache(mac);
			if(!mCache.containsKey(mac)){
				mCache.put(mac, rcc);
			}
			rcc.add(r); 
		}
		
	}

	@Override
	public Set<String> getClients() {
		Set<String> clients = new HashSet<String>();
		synchronized (mLockCache) {
			clients.addAll(mCache.keySet());
		}
		return clients;
	}

	@Override
	public RecordsArray get(String mac) {
		synchronized (mLockCache) {
			RecordClientCache rcc = mCache.get(mac);
			// An unknown MAC yields null; a known client whose monitor map is empty also yields
			// null, from getRecords.
			return rcc != null ? rcc.getRecords() : null;
		}
	}

	@Override
	public void remove(String mac) {
		mCache.remove(mac);
	}

	@Override
	public boolean contains(String mac) {
		return mCache.containsKey(mac);
	}

	@Override
	public void closeCache(boolean close) {
		synchronized (mLockCache) {
			// Expiry runs only when reopening (close is false); closing just sets the flag. A TTL
			// of zero or less empties the whole cache at once.
			if(!close){
				if(Config.monitorPointBufferTTL <= 0){
					mCache.clear();
				} else {
					long time = System.currentTimeMillis();
					toRemove.clear();
					for (String key : mCache.keySet()) {
						RecordClientCache rcc = mCache.get(key);
						rcc.clear(time);
						// Keys are collected and removed after the loop, since removing from the
						// map while iterating its key set would throw
						// ConcurrentModificationException.
						if(rcc.cache.isEmpty()){
							toRemove.add(key);
						}
					}
					for (String key : toRemove) {
						mCache.remove(key);
					}
				}
			}
			mCacheClosed = close;
		}
	}
	HashSet<String> toRemove = new HashSet<String>();

	private class RecordClientCache {
		HashMap<String, RecordsArray> cache = new HashMap<String, RecordsArray>();

		String mac;

		RecordClientCache(String mac) {
			this.mac = mac;
		}

		boolean isDebug() {
			return Config.isDebugOn(mac);
		}

		void add(Record r) {
			RecordsArray al = cache.get(r.mMonitorID);
			if (al == null) {
				al = new RecordsArray();
				cache.put(r.mMonitorID, al);
			}
			al.add(r);
			if (isDebug()){
				Log.println(0, "Point "+r.mMonitorID+" Records Buffer size: "+ al.size());
			}
		}

		RecordsArray getRecords() {
			if(cache.isEmpty()){
				return null;
			}
			RecordsArray res = new RecordsArray(cache.size());
			for (String strkey : cache.keySet()) {
				Record rec = getRecord(cache.get(strkey));
				if(rec != null){
					res.add(rec);
				}
			}
			if (isDebug()) {
				Log.println(0, " getRecords :" + res);
			}
			return res;
		}
		
		Record getRecord(RecordsArray arr){
			if (arr.isEmpty()) {
				return null;
			}
			if(arr.size() == 1){
				return arr.get(0);
			}
			switch(Config.monitorBufferStrategy){
			case AVERAGING:
				// Copies the first record and replaces its power with the mean, e.g. -60, -70 and
				// -80 give -70; all other fields come from the first record.
				Record r = new Record(arr.get(0));
				for (int i = 1; i < arr.size(); i++) {
					r.mPowerLevel += arr.get(i).mPowerLevel;
				}
				r.mPowerLevel /= ((double)arr.size());
				return r;
			case MAX:
				// MonitorManager.recordsComparator puts the highest power first.
				return Collections.min(arr, MonitorManager.recordsComparator);
			case MIN:
				// With the highest power first in the comparator's order, the maximum is the
				// weakest record.
				return Collections.max(arr, MonitorManager.recordsComparator);
			default:
				return arr.get(arr.size()-1);
			}
		}

		Set<String> cacheToRemove = new HashSet<String>();

		void clear(long time) {
			if(Config.monitorPointBufferTTL <= 0){
				cache.clear();
				return;
			}
			cacheToRemove.clear();
			for (String strkey : cache.keySet()) {
				ArrayList<Record> al = cache.get(strkey);
				boolean delete = false;
				for (int i = 0; i < al.size(); i++) {
					Record r = al.get(i);
					// Age runs from recvTime in milliseconds: with TTL 3000 and time 10000, a
					// record received at 6000 (age 4000) is removed, one at 7000 (age exactly
					// 3000) stays.
					delete = (time - r.recvTime) > Config.monitorPointBufferTTL;
					if (delete) {
						al.remove(i);
						// Steps back so the element shifted into index i is checked too.
						i--;
					}
				}
				if (al.isEmpty()) {
					cacheToRemove.add(strkey);
				}

			}
			if(isDebug()){
				Log.println(0, "RecordClientCache Remove " + cacheToRemove.size()+
						" caches of " + cache.size());
			}
			for (String remKey : cacheToRemove) {
				cache.remove(remKey);
			}
		}
	}

}
