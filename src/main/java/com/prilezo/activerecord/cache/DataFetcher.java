/*
 * Supplies a value of type T for one string key.
 */
package com.prilezo.activerecord.cache;

/**
 * Data fetcher
 */
public interface DataFetcher<T> {
	public T fetch(String key);
}
