package com.torvevio.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the tracked save on any outcome: saved, cancelled or error. It then starts the load that
 * requestLoad deferred, so a failed save does not block the switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;
   
   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
   {
      super();       
      this.service = service;
   }

   
   @Override 
   public void onReceive(Context context, Intent intent) 
   {
      String action = intent.getAction();
      if ("com.torvevio.nad.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) 
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (filename != null && filename.equals(service.savingFile)) 
         {
            service.broadcastSaved(filename);//messaging clients 
            service.saving = false;
            // savingFile is cleared before loadCache, so a later save of this file is not refused.
            service.savingFile = "";
            
            if (service.pendingLoadFile != null && 
               service.pendingLoadFile.length() > 0)
            {//load some other file?
               service.loadCache(service.pendingLoadFile);
               // Cleared even if loadCache skipped this name (for example, because it was already
               // loading). The pending request is dropped, not retried.
               service.pendingLoadFile = "";
            }
         }
      }
      else if ("com.torvevio.nad.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) 
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (filename != null && filename.equals(service.savingFile)) 
         {           
            service.broadcastCancelled(filename);//messaging clients 
            service.saving = false;
            service.savingFile = "";
            
            if (service.pendingLoadFile != null && 
               service.pendingLoadFile.length() > 0)
            {//load some other file?
               service.loadCache(service.pendingLoadFile);
               service.pendingLoadFile = "";
            }
         }
      }
      else if ("com.torvevio.nad.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) 
      { 
         String file = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (file != null && file.equals(service.savingFile)) 
         {
            service.broadcastError();//messaging error report to clients 
            service.saving = false;
            service.savingFile = "";
            
            if (service.pendingLoadFile != null && 
               service.pendingLoadFile.length() > 0)
            {//load some other file?
               service.loadCache(service.pendingLoadFile);
               service.pendingLoadFile = "";
            }
         }
      }      
   } 
}
