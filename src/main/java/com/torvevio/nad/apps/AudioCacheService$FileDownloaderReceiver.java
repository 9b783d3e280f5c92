package com.torvevio.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts to cache statuses for uris the map knows. Broadcasts for unknown
 * uris are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   
   final AudioCacheService service;
   
   public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
   {
      super();
      this.service = service;
   }      
   
   @Override 
   public void onReceive(Context context, Intent intent) 
   {
      String action = intent.getAction();
      // DOWNLOADING is tested with a separate if, not else-if. The actions are distinct, so only
      // one branch runs.
      if ("com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
      {      
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI"); 
         if (uri != null && uri.length() > 0 && service.cache.isKnown(uri)) 
         {            
            String file = intent.getStringExtra("com.torvevio.nad.apps.extra.TO_PATH");             
            service.cache.setStatus(uri, CacheStatus.DOWNLOADING);              
            service.broadcastDownloading(uri, file);
         }
      }         
      
      
      if ("com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
      {      
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI"); 
         if (uri != null && uri.length() > 0 && service.cache.isKnown(uri)) 
         {
            //flag file as downloaded 
            String file = intent.getStringExtra("com.torvevio.nad.apps.extra.TO_PATH");
            // The flag marks the file as present. It is set before the status changes, so a status
            // listener already sees the flag.
            service.cache.setFlag(uri, true);
            service.cache.setStatus(uri, CacheStatus.DOWNLOADED);                         
            
            //forwarding event/message          
            boolean autoplay = intent.getBooleanExtra("com.torvevio.nad.apps.extra.AUTOPLAY", false);
            service.broadcastDownloaded(uri, file, autoplay);
         }
      }         
      else if ("com.torvevio.nad.apps.FileDownloader.broadcast.CANCELLED".equals(action)) 
      { 
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI");  
         // A cancel only changes the status. No cancel broadcast goes to clients.
         if (uri != null && uri.length() > 0 && service.cache.isKnown(uri)) 
            service.cache.setStatus(uri, CacheStatus.CANCELLED);                     
      }
      else if ("com.torvevio.nad.apps.FileDownloader.broadcast.ERROR".equals(action)) 
      {         
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI"); 
         if (uri != null && uri.length() > 0 && service.cache.isKnown(uri)) 
         { 
            service.cache.setStatus(uri, CacheStatus.ERROR);
            String message = intent.getStringExtra("com.torvevio.nad.apps.extra.ERROR_MESSAGE");      
            // Without a message, a plain ERROR goes out with an empty FILE extra. With a message,
            // the message itself is sent as the FILE extra.
            if (message == null || message.length() <= 0) 
               service.broadcastError();//messaging error report to clients  
            else
               service.broadcastFileError(message);//messaging error report to clients                                          
         }
      }      
   }
   
}
