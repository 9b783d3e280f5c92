package com.torvevio.nad.apps;

/**
 * The state of one cached item. Broadcasts carry it by name().
 */
public enum CacheStatus {
   NONE,
   QUEUED,
   DOWNLOADING,
   DOWNLOADED,
   READY,
   CANCELLED,
   ERROR
}
