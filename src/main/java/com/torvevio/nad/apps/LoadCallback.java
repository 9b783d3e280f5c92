package com.torvevio.nad.apps;

/**
 * The listener of a map that came from the loader; it reports to the receiver's service as
 * CacheEventListener does.
 */
public class LoadCallback extends CacheEventListener {
   
   public LoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver)
   {
      super(receiver.service);
   }
}
