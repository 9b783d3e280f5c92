package com.torvevio.nad.apps;

import android.os.Binder;

/**
 * What onBind hands a client: the service itself, since clients run in the same process.
 */
public class ServiceBinder extends Binder {
   
   private final AudioCacheService service;
   
   public ServiceBinder(AudioCacheService service)
   {
      this.service = service;
   }
   
   public AudioCacheService getService()
   {
      return service;
   }
}
