package com.cynovel.cache.jsondb;

/**
 * Something whose data can be loaded again on request.
 */
public interface Refreshable {
	void refresh();
}
