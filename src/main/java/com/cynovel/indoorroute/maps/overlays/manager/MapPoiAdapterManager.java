/*
 * Single shared loader and cache of POI adapters, holding one map entry per LAYER, plus a list of
 * listeners told as adapters become ready. tryInit starts an adapter for every URL key of each
 * unfiltered POI layer, and only adapters found not empty are cached and announced. addListener
 * replays what is cached, then starts loading if nothing has started yet. clear drops the cache so
 * that the next addListener reloads.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import androidx.core.util.Pair;

import com.cynovel.indoorroute.utils.EmptynessAdaptersHandler;
import com.cynovel.indoorroute.utils.IRMapPoiAdapter;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;

import java.util.HashMap;

public class MapPoiAdapterManager
{
    /**
     * Null means loading has not started or was cleared. An empty map means loading is under way
     * with nothing ready yet.
     */
    HashMap<LAYER, IRMapPoiAdapter> mCache;

    public interface Listener
    {
        void onPoiAdapterFinish();

        void onPoiAdapterReceived(LAYER layer, IRMapPoiAdapter adapter);
    }

    ;

    ListWeakReferences<Listener> mListeners = new ListWeakReferences<>();

    private static MapPoiAdapterManager s_instance;

    public static MapPoiAdapterManager getInstance()
    {
        if (s_instance == null)
            s_instance = new MapPoiAdapterManager();
        return s_instance;
    }

    public void tryInit()
    {
        if (mCache != null)
            return;
        mCache = new HashMap<>();
        for (LAYER layer : LAYER.values())
        {
            if (layer.shouldBeFiltered()) //! filtering
                continue;

            if (layer.isPoi() == false) //! not poi
                continue;
            for (final Pair<Integer, String> key : layer.urlsKey())
                new EmptynessAdaptersHandler<>(new IRMapPoiAdapter(Utils.getApplicationContext(), key.first, key.second),
                        new EmptynessAdaptersHandler.Listener<IRMapPoiAdapter>()
                        {
                            @Override
                            public void onNotEmpty(final IRMapPoiAdapter adapter)
                            {
                                // If the cache was cleared while this adapter was loading, its
                                // result is dropped and no listener hears of it.
                                if (mCache == null) //! cleared
                                    return;
                                Logger.log("CACHED +++ POI ADAPTER. layer[" + layer + "] dynamic overlay[" + key.second + "] count[" + adapter.getCount() + "]");
                                // A layer with several non-empty URL keys keeps only the latest
                                // adapter in the cache, though listeners are notified of each one.
                                mCache.put(layer, adapter);
                                _notify(layer, adapter);
                                // Finish is sent after every non-empty adapter rather than once
                                // after all layers, so a listener can receive it many times.
                                _notifyFinish();
                            }

                            @Override
                            public void onEmpty()
                            {
                                // Empty adapters are only logged, and listeners are not told about
                                // them.
                                Logger.log("SKIPPED --- POI IS EMPTY. layer[" + layer + "] dynamic overlay[" + key.second + "]");
                            }
                        });
        }
    }

    public static void clearCache()
    {
        MapPoiAdapterManager.getInstance().clear();
    }

    public void addListener(final Listener listener)
    {
        mListeners.add(listener);
        // Example: a second listener added while loading finds an empty map. It gets no adapters
        // but an immediate onPoiAdapterFinish, and it receives later adapters through the notify
        // calls because it is already in the list.
        if (mCache != null)
        {
            for (final LAYER layer : mCache.keySet())
                listener.onPoiAdapterReceived(layer, mCache.get(layer));
            listener.onPoiAdapterFinish();
        }
        // A no-op when the cache exists. Otherwise, this first or post-clear registration starts
        // loading.
        tryInit();
    }

    protected void _notifyFinish()
    {
        mListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
        {
            @Override
            public void enumerated(final Listener obj)
            {
                obj.onPoiAdapterFinish();
            }
        });
    }

    protected void _notify(final LAYER layer, final IRMapPoiAdapter adapter)
    {
        mListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
        {
            @Override
            public void enumerated(final Listener obj)
            {
                obj.onPoiAdapterReceived(layer, adapter);
            }
        });
    }

    public void clear()
    {
        // Only the cache is dropped. Registered listeners stay and will be notified when loading
        // is restarted.
        mCache = null;
    }
}
