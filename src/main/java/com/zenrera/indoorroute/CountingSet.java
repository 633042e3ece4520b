/*
 * Counts how many times each element was added, and keeps an element in the set until its count
 * drops to zero.
 */
package com.zenrera.indoorroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CountingSet<E> extends HashSet<E>
{
	private Map<E, Integer> count = new HashMap<E, Integer>();

	public boolean add(E bs)
	{
		int i = 1;
		if (count.containsKey(bs))
			i += count.get(bs);
		count.put(bs, i);
		return super.add(bs);
	}

	public int getCount(E bs)
	{
		if (count.containsKey(bs))
			return count.get(bs);
		return 0;
	}

	/**
	 * Adding x twice and removing it once leaves x present with count 1, and the call returns
	 * true.
	 */
	public boolean remove(Object o)
	{
		if (count.containsKey(o))
		{
			int i = count.get(o) - 1;
			if (i > 0)
			{
				count.put((E) o, i);
			}
			else
			{
				count.remove(o);
				super.remove(o);
			}
			return true;
		}
		return super.remove(o);
	}

}
