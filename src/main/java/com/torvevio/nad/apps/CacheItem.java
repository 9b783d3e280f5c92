package com.torvevio.nad.apps;

/**
 * The state of one uri in the cache: where its file is, its status, the download progress in
 * percent, and the flag that marks its file as downloaded. Only the map in this package changes it.
 */
public class CacheItem {
   
   String filePath = "";
   CacheStatus status = CacheStatus.NONE;
   int progress;
   boolean flag;
   
   public static CacheItem empty()
   {
      return new CacheItem();
   }
   
   public String getFilePath()
   {
      return filePath;
   }
   
   public CacheStatus getStatus()
   {
      return status;
   }
   
   public int getProgress()
   {
      return progress;
   }
   
   public boolean getFlag()
   {
      return flag;
   }
}
