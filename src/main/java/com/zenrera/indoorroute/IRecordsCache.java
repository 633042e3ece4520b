/*
 * Stores records per client string, with lookup, removal and shutdown of the cache.
 */
package com.zenrera.indoorroute;

import java.util.Set;

public interface IRecordsCache {
	RecordsArray get(String client);
	void put(String client, Record record);
	boolean contains(String client);
	Set<String> getClients();
	void remove(String client);
	void closeCache(boolean clean);
}
