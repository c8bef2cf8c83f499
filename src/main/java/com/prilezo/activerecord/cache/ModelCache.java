/*
 * Static front for one ICache chosen when the class loads; every method delegates to it unchanged.
 * The class name comes from the system property activerecored.cache.service, else the
 * configuration key of the same name, and is built with its no-argument constructor.
 */
package com.prilezo.activerecord.cache;

import com.prilezo.activerecord.util.Config;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelCache {
	private static final Logger log = LoggerFactory.getLogger(ModelCache.class.getName());

	private static ICache cached = getCacheService();
	
	public static <T> List<T> fetchMuilt(Set<String> keySet,DataFetcher<T> fetcher){
		return cached.fetchMuilt(keySet,fetcher);
	}
	
	public static <T> T fetch(String key,DataFetcher<T> fetcher){
		return cached.fetch(key,fetcher);
	}
	
	public static <T> void expire_cache(String key) {
		cached.expire_cache(key);
	}
	
	public static Object read_cache(String key) {
		return cached.read_cache(key);
	}

	public static <T> void write_cache(String key,T object) {
		cached.write_cache(key,object);
	}
	
	private static ICache getCacheService(){
		String cacheClassName = System.getProperty("activerecored.cache.service");
		if(cacheClassName==null){
			cacheClassName = Config.getConfig("activerecored.cache.service");
		}
		if(cacheClassName!=null){
			try {
				return (ICache) Class.forName(cacheClassName).newInstance();
			} catch (InstantiationException e) {
				log.error("Instance the cache class:{} error:",cacheClassName,e);
			} catch (IllegalAccessException e) {
				log.error("Instance the cache class:{} error:",cacheClassName,e);
			} catch (ClassNotFoundException e) {
				log.error("Instance the cache class:{} error:",cacheClassName,e);
			}
		}
		// Reached when no name is configured or creation failed; thrown during static
		// initialisation, so ModelCache fails to initialise and no cache call can succeed.
		throw new RuntimeException("Cache service not instatnced.activerecored.cache.service:"+cacheClassName);
	}
}
