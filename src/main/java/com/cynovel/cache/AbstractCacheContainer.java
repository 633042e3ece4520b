package com.cynovel.cache;

/**
 * Holds one cached object; subclasses say what it costs in the cache and how it is freed.
 */
public abstract class AbstractCacheContainer<T> {
	protected T container;

	public AbstractCacheContainer(T container) {
		this.container = container;
	}

	public T get() {
		return container;
	}

	protected abstract long getCost();

	protected abstract void objectSpecificRecycle();
}
