/*
 * Keeps an in-memory audio cache keyed by URI and hands the slow work to other services:
 * FileDownloader for downloads, AudioCacheSaver for writing the map to a file and AudioCacheLoader
 * for reading it back. Three receivers, registered in onCreate and removed in onDestroy, take
 * those services' result broadcasts. They update the map and the save and load bookkeeping, then
 * send AudioCache.* broadcasts to clients. The fields cache, savingFile, loadingFile, loadedFile
 * and pendingLoadFile hold the state shared between the service and its receivers. Switching cache
 * files is done in sequence: requestLoad first saves the loaded file, and the saver receiver then
 * starts the pending load.
 */
package com.torvevio.nad.apps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore mostly by delegating to the map in cache. Each delegate checks for null,
 * because onDestroy sets cache to null.
 */
public class AudioCacheService extends Service implements CacheStore {
   
   private final Handler handler = new Handler();
   
   
   /**
    * Each receiver is non-null only while it is registered. onCreate registers it only when the
    * field is null, and onDestroy unregisters it and sets the field back to null.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   
   /**
    * Starts as a fresh map. On each LOADED result it is replaced by the map carried in the
    * loader's broadcast, and onDestroy sets it to null.
    */
   CacheStore cache = new AudioCacheMap();
   
   boolean saving;
   boolean loading;
   /**
    * Name of the file whose save or load is under way, or "" when none is. The receivers ignore
    * any result whose FILENAME does not equal it. saveCache and loadCache will not start a second
    * job for the same name.
    */
   String savingFile;
   String loadingFile;
   
   /**
    * Name of the file whose load last completed, or "" until the first LOADED result. requestLoad
    * compares new requests against it, and onDestroy saves the map back to it.
    */
   String loadedFile="";
   /**
    * File that requestLoad has queued to load once the save of loadedFile ends, or "" when nothing
    * is queued.
    */
   String pendingLoadFile="";
   

   CacheListener listener;
   
   //-----------------------------------------------------------------
   @Override
   public IBinder onBind(Intent intent) {
      // Each bind returns a new ServiceBinder that wraps this service instance.
      return new ServiceBinder(this);
   }
   
   @Override
   public boolean onUnbind(Intent intent) { 
     // returning true lets onRebind be called for later clients
     return true;
   } 
      
   @Override 
   public void onCreate()
   {
      // Makes sure there is a usable map before a listener is attached to it.
      if ( cache == null || cache == AudioCacheMap.EMPTY)
         cache = new AudioCacheMap();       
      // Sets a CacheEventListener built on this service as the map's listener. A map replaced
      // later by a load gets a LoadCallback instead.
      cache.setListener(new CacheEventListener(this));
      
      if (downloaderReceiver == null)
      { 
         // Listens for the downloader's four result actions. These are handled by
         // FileDownloaderReceiver.
         IntentFilter filter = new IntentFilter("com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.torvevio.nad.apps.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.torvevio.nad.apps.FileDownloader.broadcast.ERROR");            
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver(this);
         if (downloaderReceiver != null) 
            registerAppReceiver(downloaderReceiver, filter);
      }      
      if (saverReceiver == null)
      { 
         IntentFilter filter = new IntentFilter("com.torvevio.nad.apps.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.torvevio.nad.apps.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.torvevio.nad.apps.AudioCacheSaver.broadcast.ERROR");         
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver(this);
         if (saverReceiver != null) 
         {
            registerAppReceiver(saverReceiver, filter);
            // A newly registered saver receiver starts with no save under way, so a result left
            // over for an old name cannot match.
            saving = false;
            savingFile = "";
         }
      }
      if (loaderReceiver == null)
      { 
         IntentFilter filter = new IntentFilter("com.torvevio.nad.apps.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.torvevio.nad.apps.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.torvevio.nad.apps.AudioCacheLoader.broadcast.ERROR");         
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver(this);
         if (loaderReceiver != null) 
         {
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
         }
      }
   }
   
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
   {
      // The flag form of registerReceiver exists from Android 13 onward. RECEIVER_NOT_EXPORTED
      // limits these receivers to broadcasts from this app, and older versions use the plain form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
         registerReceiver(receiver, filter);
   }
   
   @Override 
   public int onStartCommand(Intent intent,
                             int flags,
                             int startId)
   {    
      // START and SET_ITEM do nothing here. Starting the service with START only creates it, which
      // runs onCreate and registers the receivers.
      String action =  intent.getAction();
      if (action.equals("com.torvevio.nad.apps.AudioCache.action.START"))
      {
      }
      else if (action.equals("com.torvevio.nad.apps.AudioCache.action.SAVE_CACHE"))
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         // A missing or empty FILENAME extra falls back to the default cache file name. LOAD_CACHE
         // uses the same rule.
         if (filename == null || filename.length() == 0)
            filename = "com.torvevio.nad.apps_cache.dat";
         saveCache(filename);
      }
      else if (action.equals("com.torvevio.nad.apps.AudioCache.action.LOAD_CACHE"))
      {
         String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
         if (filename == null || filename.length() == 0)
            filename = "com.torvevio.nad.apps_cache.dat";
         loadCache(filename);
      }
      else if (action.equals("com.torvevio.nad.apps.AudioCache.action.SET_ITEM"))
      {          
      }
      else if (action.equals("com.torvevio.nad.apps.AudioCache.action.DOWNLOAD"))
      { 
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI");
         // OVERWRITE defaults to false, so a cached file that still exists is reused instead of
         // being downloaded again.
         boolean overwriteCached = intent.getBooleanExtra("com.torvevio.nad.apps.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.torvevio.nad.apps.extra.AUTOPLAY", false);
         download(uri, overwriteCached, autoplay);               
      }
      else if (action.equals("com.torvevio.nad.apps.AudioCache.action.DELETE"))
      { 
         String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI");
         deleteCachedFile(uri);               
      }
      // The system does not restart the service by itself after killing it; only a new start
      // command brings it back.
      return Service.START_NOT_STICKY;
   }   
      
   @Override 
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null; 
      }     
      if (saverReceiver != null)
      {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFile = "";
      }     
      if (loaderReceiver != null)
      {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFile = "";
      }  
      
      // Hands the current map to the saver before cache is set to null. When no file was ever
      // loaded, loadedFile is "" and nothing is saved. The saver receiver is already unregistered
      // at this point, so this save's result broadcast is not handled here.
      saveCache(loadedFile);
      if (cache != null)
         cache.setListener(null);
      cache = null;
   }

   //-----------------------------------------------------------------
   private void saveCache(String filename)
   {
      // Skips the save when there is no name or no map, or when a save of the same name is already
      // under way. A save of another name overwrites savingFile, so only the newest save's result
      // is matched. For example, after saving "a.dat" then "b.dat", a SAVED result for "a.dat" is
      // ignored.
      if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
      {              
         Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
         // The map is put into the intent as an AudioCacheMap. Any other CacheStore implementation
         // in cache would throw a ClassCastException here.
         save.putExtra("com.torvevio.nad.apps.extra.AUDIO_CACHE", (AudioCacheMap)cache);
         save.putExtra("com.torvevio.nad.apps.extra.FILENAME", filename);                   
         // The state is recorded before startService so the saver receiver can match the result by
         // name.
         saving = true;
         savingFile = filename;
         startService(save);      
      }
   }
   
   final void broadcastSaved(String filename)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILENAME", filename);
      sendBroadcast(broadcast);
   }

   
   
   //-----------------------------------------------------------------
   final void loadCache(String filename)
   {
      // Uses the same guard as saveCache, against loadingFile, so a second load of the same name
      // is not started while one is under way.
      if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
      {              
         Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
         load.putExtra("com.torvevio.nad.apps.extra.FILENAME", filename);                   
         loading = true;
         loadingFile = filename;
         startService(load);         
         
         // The queued file is now being loaded, so it is no longer pending.
         if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
      }
   }
   
   final void broadcastLoaded(String filename)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILENAME", filename);
      sendBroadcast(broadcast);
   }
   
   
   
   // CacheStore implementation    
   //-----------------------------------------------------------------   
   public final boolean download(String uri, boolean overwriteCached, boolean autoplay)
   {            
      // Returns false without doing anything when there is no map or no URI.
      if (cache == null || uri == null || uri.length() <= 0) 
         return false;
      
      // Unless overwriting, a known entry whose file still exists on disk is marked READY and
      // reported with ALREADY_IN_CACHE, returning true with no network use. If the entry exists
      // but the file is gone, the code falls through and downloads it again.
      if (!overwriteCached && cache.hasCachedFile(uri))
      {
         String filename = cache.getFilePath(uri);
         File audioFile = new File(filename);
         if (audioFile.exists())
         {
            cache.setStatus(uri, CacheStatus.READY);
            Intent notify = new Intent();
            notify.setAction("com.torvevio.nad.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
            notify.addCategory(Intent.CATEGORY_DEFAULT);        
            notify.putExtra("com.torvevio.nad.apps.extra.FROM_URI", uri);          
            notify.putExtra("com.torvevio.nad.apps.extra.TO_PATH", filename);
            notify.putExtra("com.torvevio.nad.apps.extra.AUTOPLAY", autoplay);
            sendBroadcast(notify);
            return true;            
         }
      }
      
      // Without a network the method returns false and leaves the item's status unchanged.
      if (NetworkUtil.isAvailable())
      {
         // The item stays QUEUED until the downloader's DOWNLOADING broadcast makes the receiver
         // set it to DOWNLOADING.
         cache.setStatus(uri, CacheStatus.QUEUED);
         
         File dir = new File(cache.getCacheDirPath());
         // mkdirs returns false when the directory already exists, so its result is not checked.
         dir.mkdirs();
         
         String filename = cache.createFilePath(uri);
         // The path is stored in the map before the downloader starts. TO_PATH is then read back
         // from the map, and later getFilePath calls return the same path.
         cache.setFilePath(uri, filename);
      
         Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
         download.putExtra("com.torvevio.nad.apps.extra.FROM_URI", uri);
         download.putExtra("com.torvevio.nad.apps.extra.TO_PATH", cache.getFilePath(uri));
         download.putExtra("com.torvevio.nad.apps.extra.ACCEPT_HEADER", "audio/*");
         download.putExtra("com.torvevio.nad.apps.extra.AUTOPLAY", autoplay);
         
         download.putExtra("com.torvevio.nad.apps.extra.OVERWRITE", false);
         
         ArrayList<String> header = new ArrayList<String>();
         header.add("text/html");
         download.putStringArrayListExtra("com.torvevio.nad.apps.extra.UNACCEPTABLE_MIME_TYPES", header);
         
         startService(download);   
         return true;
      }      
      return false;
   }
   
   // getCache Item - returns a CacheItem object
   @Override
   public final CacheItem getItem(String uri)
   {
      // When cache is null the getters return neutral values (an empty item, "", false, NONE), and
      // the setters below do nothing.
      return cache != null ? cache.getItem(uri) : CacheItem.empty();
   }

   @Override
   public final String getCacheDirPath()
   {
      return cache != null ? cache.getCacheDirPath() : "";
   }   
   @Override
   public final boolean hasCachedFile(String uri)
   {
      return cache != null ? cache.hasCachedFile(uri): false;
   }  
   
   @Override
   public final String getFilePath(String uri)
   {
      return cache != null ? cache.getFilePath(uri): "";   
   }
   
   @Override
   public final void setFilePath(String uri, String filepath)
   {
      if (cache != null)
         cache.setFilePath(uri, filepath);
   }
   
   @Override
   public final  String getFileName(String uri)
   {
      return cache != null ? cache.getFileName(uri): "";
   }
   
   @Override
   public final  boolean isKnown(String uri)
   {
      return cache != null ? cache.isKnown(uri): false;
   }
   
   @Override
   public final void setProgress(String uri, int percent)
   {
      if (cache != null)
         cache.setProgress(uri, percent);
   }
   
   @Override
   public final void setItemState(String uri, int percent,
                                  CacheStatus status)
   {
      if (cache != null)
         cache.setItemState(uri, percent, status);          
   }
   
   @Override
   public final String createFilePath(String uri)
   {
      return cache != null ? cache.createFilePath(uri): "";
   } 
     
   @Override
   public final void setStatus(String uri, CacheStatus status)
   {
      if (cache != null)
         cache.setStatus(uri, status);
   }
   
   @Override
   public final CacheStatus getStatus(String uri)
   {
      return cache != null ? cache.getStatus(uri): CacheStatus.NONE;
   }  
   
   @Override
   public final void setFlag(String uri, boolean value)
   {
      if (cache != null)
         cache.setFlag(uri, value);
   }
   
   @Override
   public final void  setListener(CacheListener listener)
   {
      // Stores the listener on the service only; the map's own listener is not changed.
      this.listener = listener;
   }
   
   final void broadcastDownloading(String url, String filepath)
   {      
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.DOWNLOADING");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
      broadcast.putExtra("com.torvevio.nad.apps.extra.FROM_URI", url);          
      broadcast.putExtra("com.torvevio.nad.apps.extra.TO_PATH", filepath);
      sendBroadcast(broadcast);
   }
   
   final void broadcastDownloaded(String uri, String filepath, boolean autoplay)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.DOWNLOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
      broadcast.putExtra("com.torvevio.nad.apps.extra.FROM_URI", uri);          
      broadcast.putExtra("com.torvevio.nad.apps.extra.TO_PATH", filepath);
      broadcast.putExtra("com.torvevio.nad.apps.extra.AUTOPLAY", autoplay);
      sendBroadcast(broadcast);
   }
   
   /**
    * Sends ERROR with an empty FILE extra because there is no file to name. broadcastErrorMessage
    * and broadcastFileError use the same action, so clients tell them apart by their extras.
    */
   final void broadcastError()
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);     
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILE", "");//unknown   
      sendBroadcast(broadcast);         
   }
   
   final void broadcastStatusChange(String uri, CacheStatus value)
   {      
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is sent as the enum's name string, so a receiver can turn it back with
      // CacheStatus.valueOf.
      broadcast.putExtra("com.torvevio.nad.apps.extra.STATUS", value.name());
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILE", uri);      
      sendBroadcast(broadcast);
   }
   
   final void broadcastCancelled(String filename)
   {      
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.CANCELLED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILENAME", filename);      
      sendBroadcast(broadcast);
   }

   
   /**
    * Has three cases. With nothing loaded, the file loads at once. With "a.dat" loaded and "b.dat"
    * requested, "b.dat" becomes pending and "a.dat" is saved first; the saver receiver starts the
    * load when that save ends. A request for the file already loaded clears any pending file and
    * loads nothing.
    */
   public final void requestLoad(String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         if (loadedFile == null || loadedFile.length() == 0)
            loadCache(filename);
         else if (!filename.equals(loadedFile))
         {
            pendingLoadFile = filename;
            // If a save of loadedFile is already under way, saveCache starts nothing, and the
            // pending file is loaded when that save's result arrives.
            saveCache(loadedFile);//to be loaded when saving is done
         }
         else  
            pendingLoadFile = "";
      }
   }
   
   public final void cancelDownload(String uri)
   {
      if (cache == null || uri == null || uri.length() <= 0) 
         return;
      
      CacheStatus status = cache.getStatus(uri);
      // A QUEUED item is left alone. Only a DOWNLOADING item is sent a CANCEL, and its status
      // changes when the downloader's CANCELLED broadcast comes back. Other statuses are ignored.
      if (status == CacheStatus.QUEUED) 
      { 
      }
      else if (status == CacheStatus.DOWNLOADING)
      {
       Intent intent = new Intent("com.torvevio.nad.apps.FileDownloader.action.CANCEL",
                                  null,
                                  this.getApplicationContext(),
                                  FileDownloader.class);
       intent.putExtra("com.torvevio.nad.apps.extra.FROM_URI", uri);
       this.startService(intent);
      }                             
   }
       
   public final boolean deleteCachedFile(String uri)
   {
      boolean success = false;
      // The guard requires a map, a URI, an available network and a cached entry; if any of these
      // fails, the method returns false.
      if (cache != null && uri != null && uri.length() > 0 && NetworkUtil.isAvailable() && cache.hasCachedFile(uri))
      {
         String filepath = cache.getFilePath(uri);
         if (filepath != null && filepath.length() > 0) 
         {
            File file = new File(filepath);
            if (file.exists())
            {          
               DeleteCallback callback = new DeleteCallback(AudioCacheService.this, uri, filepath);
               // Deleting an existing file is handed to a FileExistsTask carrying a
               // DeleteCallback, so it finishes after this method returns. A true result means the
               // delete was started, not that it finished.
               FileExistsTask task = new FileExistsTask(callback);
               task.execute(filepath);
            }
            else 
            {// file is already gone: just reset the item
               // The file is already gone, so the item is only reset: not flagged, status READY.
               cache.setFlag(uri, false);
               cache.setStatus(uri, CacheStatus.READY);
            }
         }
         // Is true whenever the guard passed, even when the stored path was empty and nothing was
         // done.
         success = true;
      }
      return success;
   }
   
   
   final void broadcastErrorMessage(String uri, String message)
   {     
      Intent broadcast = new Intent();
      broadcast.setAction("com.torvevio.nad.apps.AudioCache.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.torvevio.nad.apps.extra.ERROR_MESSAGE", message);
      broadcast.putExtra("com.torvevio.nad.apps.extra.FILE", uri);  
      sendBroadcast(broadcast);         
   }
   
   final void broadcastDeleted(String uri, String filepath)
   {    
      Intent deleted = new Intent();
      deleted.setAction("com.torvevio.nad.apps.AudioCache.broadcast.DELETED");
      deleted.addCategory(Intent.CATEGORY_DEFAULT);       
      deleted.putExtra("com.torvevio.nad.apps.extra.FROM_URI", uri);          
      deleted.putExtra("com.torvevio.nad.apps.extra.TO_PATH", filepath);
      sendBroadcast(deleted);   
   } 
   
   final void broadcastFileError(String file)
   {
      Intent notify = new Intent();
      notify.setAction("com.torvevio.nad.apps.AudioCache.broadcast.ERROR");
      notify.addCategory(Intent.CATEGORY_DEFAULT);
      notify.putExtra("com.torvevio.nad.apps.extra.FILE", file);   
      sendBroadcast(notify);      
   }

   /**
    * Turns FileDownloader results into map status changes and client broadcasts. Results for URIs
    * the map does not know are ignored.
    */
   public static class FileDownloaderReceiver extends BroadcastReceiver {
   
      final AudioCacheService service;
   
      public FileDownloaderReceiver(AudioCacheService service)
      {
         super();
         this.service = service;
      }      
   
      @Override 
      public void onReceive(Context context, Intent intent) 
      {
         String action = intent.getAction();
         if ("com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
         {      
            String uri = intent.getStringExtra("com.torvevio.nad.apps.extra.FROM_URI"); 
            if (uri != null && uri.length() > 0 && service.cache.isKnown(uri)) 
            {            
               String file = intent.getStringExtra("com.torvevio.nad.apps.extra.TO_PATH");             
               // Moves the item from QUEUED to DOWNLOADING and tells clients which path is being
               // written.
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
               // The flag marks the file as downloaded. deleteCachedFile clears it again when it
               // resets an item.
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
            // A cancelled download only changes the status; no broadcast is sent to clients.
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
               // With no message, the error is reported through broadcastError with an empty FILE.
               // Otherwise the message text is sent as the FILE extra through broadcastFileError.
               if (message == null || message.length() <= 0) 
                  service.broadcastError();//messaging error report to clients  
               else
                  service.broadcastFileError(message);//messaging error report to clients                                          
            }
         }      
      }
   
   }

   /**
    * All three save outcomes clear the save state and then start any pending load, so a file
    * switch from requestLoad goes ahead even when the save fails or is cancelled.
    */
   public static class AudioCacheSaverReceiver extends BroadcastReceiver {
      final AudioCacheService service;
   
      public AudioCacheSaverReceiver(AudioCacheService service)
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
            // Results for any name other than the current savingFile are ignored.
            if (filename != null && filename.equals(service.savingFile)) 
            {
               service.broadcastSaved(filename);//messaging clients 
               service.saving = false;
               service.savingFile = "";
            
               if (service.pendingLoadFile != null && 
                  service.pendingLoadFile.length() > 0)
               {//load some other file?
                  // loadCache clears pendingLoadFile when it starts this file; setting it to ""
                  // afterwards also covers the case where loadCache started nothing.
                  service.loadCache(service.pendingLoadFile);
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

   /**
    * Handles AudioCacheLoader results. Only a LOADED result changes which map the service uses.
    */
   public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

      final AudioCacheService service;
   
      public AudioCacheLoaderReceiver(AudioCacheService service)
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
               // Records the file name and replaces the whole in-memory map with the one in the
               // broadcast. The earlier map is dropped together with its listener.
               service.loadedFile = filename;
               service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.nad.apps.extra.AUDIO_CACHE");
               if (filename.equals(service.pendingLoadFile))
                  service.pendingLoadFile = "";
               // The new map gets a LoadCallback built on this receiver as its listener, in place
               // of the CacheEventListener that onCreate set.
               service.cache.setListener(new LoadCallback(this));
               service.broadcastLoaded(filename);//messaging clients 
               service.loading = false;
               service.loadingFile = "";
            }
         }
         else if ("com.torvevio.nad.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
         {
            String filename = intent.getStringExtra("com.torvevio.nad.apps.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) 
            {           
               // A cancelled or failed load leaves loadedFile and the current map as they were,
               // and only clears the load state.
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
}
