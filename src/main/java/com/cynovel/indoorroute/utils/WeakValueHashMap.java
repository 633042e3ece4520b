package com.cynovel.indoorroute.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A map that does not keep its values alive: a value nothing else holds any more is gone from it.
 */
public class WeakValueHashMap<K, V>
{
	private final HashMap<K, WeakReference<V>> m_map = new HashMap<>();

	public V get(K key)
	{
		WeakReference<V> ref = m_map.get(key);
		return ref == null ? null : ref.get();
	}

	public V put(K key, V value)
	{
		purge();
		WeakReference<V> old = m_map.put(key, new WeakReference<>(value));
		return old == null ? null : old.get();
	}

	private void purge()
	{
		for (Iterator<WeakReference<V>> it = m_map.values().iterator(); it.hasNext(); )
			if (it.next().get() == null)
				it.remove();
	}
}
