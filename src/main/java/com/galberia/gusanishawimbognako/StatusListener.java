/*
 * Callback told of cache entry status changes, keyed by the entry's key.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * Is told when the status of a cache entry changes.
 * </p>
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheStatus status);
}
