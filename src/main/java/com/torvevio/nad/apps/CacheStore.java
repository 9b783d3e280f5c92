package com.torvevio.nad.apps;

/**
 * The cache items by uri, as clients read and write them. AudioCacheMap holds them, and
 * AudioCacheService hands each call on to its map.
 */
public interface CacheStore {
   
   CacheItem getItem(String uri);
   
   String getCacheDirPath();
   
   boolean hasCachedFile(String uri);
   
   String getFilePath(String uri);
   
   void setFilePath(String uri, String filepath);
   
   String getFileName(String uri);
   
   boolean isKnown(String uri);
   
   void setProgress(String uri, int percent);
   
   void setItemState(String uri, int percent, CacheStatus status);
   
   String createFilePath(String uri);
   
   void setStatus(String uri, CacheStatus status);
   
   CacheStatus getStatus(String uri);
   
   void setFlag(String uri, boolean value);
   
   void setListener(CacheListener listener);
}
