package com.torvevio.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results, but only those for service.loadingFile. A reply for any other
 * name is stale and is dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

   final AudioCacheService service;
   
   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
   {
      super();
      this.service = service;
   }
   
   @Override 
   public void onReceive(Context context, Intent intent) 
   {
      String action = intent.getAction();
      if ("com.torvevio.nad.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) 
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (filename != null && filename.equals(service.loadingFile)) 
         { 
            service.loadedFile = filename;
            // The whole map is replaced by the parcelled copy. Items changed in the old map since
            // the load started are lost.
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.nad.apps.extra.AUDIO_CACHE");
            if (filename.equals(service.pendingLoadFile))
               service.pendingLoadFile = "";
            // The loaded map needs a listener of its own, because the one set in onCreate belonged
            // to the old map.
            service.cache.setListener(new LoadCallback(this));
            service.broadcastLoaded(filename);//messaging clients 
            // Loading state is cleared last, after clients have been told.
            service.loading = false;
            service.loadingFile = "";
         }
      }
      else if ("com.torvevio.nad.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (filename != null && filename.equals(service.loadingFile)) 
         {           
            service.broadcastCancelled(filename);//messaging clients 
            service.loading = false;
            service.loadingFile = "";
         }
      }
      else if ("com.torvevio.nad.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) 
      { 
         String file = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (file != null && file.equals(service.loadingFile)) 
         {
            service.broadcastError();//messaging error report to clients 
            service.loading = false;
            service.loadingFile = "";
         }
      }      
   }
   
}
