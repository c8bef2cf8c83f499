/*
 * Cache contract: lookups for one or many keys that take a DataFetcher, plus direct expire, write
 * and read by key.
 */
package com.prilezo.activerecord.cache;

import java.util.Collection;
import java.util.List;

public interface ICache {
	public <T> List<T> fetchMuilt(Collection<String> keys,
			DataFetcher<T> fetcher);

	public <T> T fetch(String key, DataFetcher<T> fetcher);

	public <T> void expire_cache(String key);

	public <T> void write_cache(String key, T object);

	public Object read_cache(String key);
}
