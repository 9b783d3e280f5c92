package com.torvevio.nad.apps;

/**
 * The map's listener: a status change goes out as a STATUS_CHANGE broadcast and on to the
 * listener that a client set on the service.
 */
public class CacheEventListener implements CacheListener {
   
   final AudioCacheService service;
   
   public CacheEventListener(AudioCacheService service)
   {
      this.service = service;
   }
   
   @Override
   public void onStatusChanged(String uri, CacheStatus status)
   {
      service.broadcastStatusChange(uri, status);
      if (service.listener != null)
         service.listener.onStatusChanged(uri, status);
   }
}
