package com.torvevio.nad.apps;

import java.io.File;

/**
 * Deletes a cached file once FileExistsTask has checked it, resets its item and tells clients.
 */
public class DeleteCallback {
   
   final AudioCacheService service;
   final String uri;
   final String filepath;
   
   public DeleteCallback(AudioCacheService service, String uri, String filepath)
   {
      this.service = service;
      this.uri = uri;
      this.filepath = filepath;
   }
   
   /**
    * A file that has gone meanwhile counts as deleted. The item is reset as deleteCachedFile
    * resets one whose file is already gone.
    */
   void onFileExists(boolean exists)
   {
      if (exists && !new File(filepath).delete())
      {
         service.broadcastErrorMessage(uri, "Unable to delete " + filepath);
         return;
      }
      service.setFlag(uri, false);
      service.setStatus(uri, CacheStatus.READY);
      service.broadcastDeleted(uri, filepath);
   }
}
