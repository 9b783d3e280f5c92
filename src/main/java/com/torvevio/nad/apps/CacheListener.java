package com.torvevio.nad.apps;

/**
 * Told by a CacheStore each time it sets an item's status.
 */
public interface CacheListener {
   
   void onStatusChanged(String uri, CacheStatus status);
}
