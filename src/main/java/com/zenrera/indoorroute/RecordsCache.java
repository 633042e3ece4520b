/*
 * Thread-shared map from a station key to its bounded RecordsArray of readings; put creates the
 * array on first use. A closed flag makes put drop readings. closeCache(true) stops intake but
 * keeps the data, and closeCache(false) discards everything and reopens. put, getClients, get and
 * closeCache run under one lock object.
 */
package com.zenrera.indoorroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RecordsCache implements IRecordsCache {
    Map<String, RecordsArray> mCache = new HashMap<>();
    Object mLockCache = new Object();
    boolean mCacheClosed = false;

    /* (non-Javadoc)
     * @see com.zenrera.indoorroute.IRecordsCache#put(java.lang.String, com.zenrera.indoorroute.Record)
     */
    @Override
    public void put(String sta, Record rec) {
        synchronized (mLockCache) {
            // While closed, records are silently discarded.
            if (mCacheClosed)
                return;
            RecordsArray l;
            if (mCache.containsKey(sta)) {
                l = mCache.get(sta);
            } else {
                l = new RecordsArray();
                mCache.put(sta, l);
            }
            // The array may refuse the record when it is full and the record is not stronger than
            // its weakest entry.
            l.add(rec);
        }
    }



    /* (non-Javadoc)
     * @see com.zenrera.indoorroute.IRecordsCache#getClients()
     */
    @Override
    public Set<String> getClients() {
        // Copies the keys so the caller can iterate without holding the lock.
        Set<String> result = new HashSet<String>();
        synchronized (mLockCache) {
            result.addAll(mCache.keySet());
            return result;
        }
    }

    /* (non-Javadoc)
     * @see com.zenrera.indoorroute.IRecordsCache#get(java.lang.String)
     */
    @Override
    public RecordsArray get(String sta) {
        synchronized (mLockCache) {
            // Returns the cached array itself, not a copy, or null for an unknown station.
            return mCache.get(sta);
        }
    }

    /* (non-Javadoc)
     * @see com.zenrera.indoorroute.IRecordsCache#remove(java.lang.String)
     */
    @Override
    public void remove(String sta) {
        mCache.remove(sta);

    }

    /* (non-Javadoc)
     * @see com.zenrera.indoorroute.IRecordsCache#contains(java.lang.String)
     */
    @Override
    public boolean contains(String clientName) {
        return mCache.containsKey(clientName);
    }

    @Override
    public void closeCache(boolean isClosed) {
        synchronized (mLockCache) {
            // false means reopen and clears all stored records first; true keeps existing data and
            // only blocks new puts.
            if (!isClosed) {
                mCache.clear();
            }
            mCacheClosed = isClosed;
        }
    }
}
