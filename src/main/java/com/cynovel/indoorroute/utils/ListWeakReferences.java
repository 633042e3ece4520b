/*
 * Keeps an ordered set of weak references so listeners can be called without being kept alive.
 * Entries whose target has been collected are pruned during enumItems, and the inner set is
 * created lazily and set back to null once it empties.
 */
package com.cynovel.indoorroute.utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ListWeakReferences<T>
{
	private LinkedHashSet<WeakReference<T>> m_lst;

	public interface Enumerator<T>
	{
		void enumerated(T t);
	}
	
	public ListWeakReferences()
	{
		m_lst = null;
	}
	
	public synchronized void add(T t)
	{
		if (m_lst == null) m_lst = new LinkedHashSet<WeakReference<T>>();
		// Each call wraps the object in a new reference, and references compare by identity, so
		// adding the same object twice stores it twice.
		m_lst.add(new WeakReference<T>(t));
	}
	
	/** Drops every entry that refers to t. */
	public synchronized void remove(T t)
	{
		if (m_lst == null) return;
		for (Iterator<WeakReference<T>> it = m_lst.iterator(); it.hasNext(); )
			if (it.next().get() == t) it.remove();
	}

	@SuppressWarnings("unchecked")
	public synchronized void enumItems(Enumerator<T> enumerator)
	{
		if (m_lst == null) return;
		HashSet<WeakReference<T>> toRm = null;
		for (Iterator<WeakReference<T>> it = m_lst.iterator(); it.hasNext(); ) {
			WeakReference<T> ref = it.next();
			T t = ref.get();
			if (t == null) {
				if (toRm == null) toRm = new HashSet<WeakReference<T>>();
				toRm.add(ref);
			}
			else try {
				enumerator.enumerated(t);
			} 
			catch (Exception e) { e.printStackTrace(); }
		}
		if (toRm != null) {
			m_lst.removeAll(toRm); 
		}
		if (m_lst.isEmpty()) m_lst = null;
	}
	
	public boolean isEmpty()
	{
		return m_lst == null || m_lst.isEmpty();
	}
	
	public void clear()
	{
		if (m_lst != null) m_lst.clear();
	}
	
	public int size() {
		return m_lst != null ? m_lst.size() : 0;
	}
}
