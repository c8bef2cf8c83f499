package com.prilezo.activerecord.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache service: keeps the objects in a map for the life of the JVM.
 */
public class MapCache implements ICache {

	private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<String, Object>();

	/**
	 * Keys that are neither kept nor found by the fetcher are left out of the list.
	 */
	@Override
	public <T> List<T> fetchMuilt(Collection<String> keys, DataFetcher<T> fetcher) {
		// The list keeps the iteration order of keys.
		List<T> rets = new ArrayList<T>();
		for (String key : keys) {
			T o = fetch(key, fetcher);
			if (o != null) {
				rets.add(o);
			}
		}
		return rets;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T fetch(String key, DataFetcher<T> fetcher) {
		T o = (T) objects.get(key);
		// Get and put are separate steps, so two threads missing the same key may both call the
		// fetcher.
		if (o == null) {
			o = fetcher.fetch(key);
			// Null results are not stored, so a missing key is fetched again on every call.
			if (o != null) {
				objects.put(key, o);
			}
		}
		return o;
	}

	@Override
	public <T> void expire_cache(String key) {
		objects.remove(key);
	}

	@Override
	public <T> void write_cache(String key, T object) {
		objects.put(key, object);
	}

	@Override
	public Object read_cache(String key) {
		return objects.get(key);
	}
}
