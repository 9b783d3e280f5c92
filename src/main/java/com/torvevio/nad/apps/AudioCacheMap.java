/*
 * Keeps one CacheItem per uri in a HashMap and is the store behind every CacheStore call. Setters
 * go through item(), which creates an entry on first write, while getters fall back to a fresh
 * empty item and leave the map unchanged, so only writes make a uri known. setStatus and
 * setItemState tell the listener after the fields change; setProgress, setFilePath and setFlag do
 * not. writeToParcel and CREATOR must keep the same field order, which is also the layout of the
 * saved file.
 */
package com.torvevio.nad.apps;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that holds the items by uri. It travels to the saver and back from the loader as
 * a parcel; its listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
   
   public static final AudioCacheMap EMPTY = new AudioCacheMap();
   
   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
   {
      @Override
      public AudioCacheMap createFromParcel(Parcel in)
      {
         AudioCacheMap map = new AudioCacheMap();
         // Reads the count that writeToParcel puts first, then five fields per item in the same
         // order: uri, path, status name, progress, and the flag as 0 or 1.
         int count = in.readInt();
         for (int n = 0; n < count; n++)
         {
            // Fields are assigned directly rather than through setStatus, and the new map has no
            // listener yet, so restoring items sends no status changes.
            CacheItem item = map.item(in.readString());
            item.filePath = in.readString();
            // Status is stored by name, so reordering the enum keeps saved files readable, while a
            // name that no longer exists makes valueOf throw IllegalArgumentException.
            item.status = CacheStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.flag = in.readInt() != 0;
         }
         return map;
      }
      
      @Override
      public AudioCacheMap[] newArray(int size)
      {
         return new AudioCacheMap[size];
      }
   };
   
   private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
   private CacheListener listener;
   
   public AudioCacheMap()
   {
   }
   
   /**
    * The item of this uri; a setter on an unknown uri creates it.
    */
   private CacheItem item(String uri)
   {
      CacheItem item = items.get(uri);
      if (item == null)
      {
         item = CacheItem.empty();
         items.put(uri, item);
      }
      return item;
   }
   
   private void statusChanged(String uri, CacheStatus status)
   {
      if (listener != null)
         listener.onStatusChanged(uri, status);
   }
   
   @Override
   public CacheItem getItem(String uri)
   {
      CacheItem item = items.get(uri);
      // An unknown uri gets a new empty item on each call: status NONE, path "", progress 0, flag
      // false. It is not stored, so isKnown stays false.
      return item != null ? item : CacheItem.empty();
   }
   
   /**
    * Android points java.io.tmpdir at the app's own cache folder, which the app may write without
    * any permission, so no Context is needed here.
    */
   @Override
   public String getCacheDirPath()
   {
      return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
   }
   
   @Override
   public boolean hasCachedFile(String uri)
   {
      // Reads only the flag; whether the file is still on disk is not checked here.
      return getItem(uri).flag;
   }
   
   @Override
   public String getFilePath(String uri)
   {
      return getItem(uri).filePath;
   }
   
   @Override
   public void setFilePath(String uri, String filepath)
   {
      item(uri).filePath = filepath;
   }
   
   @Override
   public String getFileName(String uri)
   {
      return new File(getFilePath(uri)).getName();
   }
   
   @Override
   public boolean isKnown(String uri)
   {
      return items.containsKey(uri);
   }
   
   @Override
   public void setProgress(String uri, int percent)
   {
      item(uri).progress = percent;
   }
   
   @Override
   public void setItemState(String uri, int percent, CacheStatus status)
   {
      CacheItem item = item(uri);
      item.progress = percent;
      item.status = status;
      statusChanged(uri, status);
   }
   
   /**
    * The hash keeps apart uris that end in the same name.
    */
   @Override
   public String createFilePath(String uri)
   {
      // Integer.toHexString prints a negative hashCode in its unsigned form, eight hex digits, so
      // the prefix never carries a minus sign.
      String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
      return new File(getCacheDirPath(), name).getPath();
   }
   
   @Override
   public void setStatus(String uri, CacheStatus status)
   {
      item(uri).status = status;
      statusChanged(uri, status);
   }
   
   @Override
   public CacheStatus getStatus(String uri)
   {
      return getItem(uri).status;
   }
   
   @Override
   public void setFlag(String uri, boolean value)
   {
      item(uri).flag = value;
   }
   
   @Override
   public void setListener(CacheListener listener)
   {
      this.listener = listener;
   }
   
   @Override
   public int describeContents()
   {
      return 0;
   }
   
   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         CacheItem item = entry.getValue();
         out.writeString(entry.getKey());
         out.writeString(item.filePath);
         out.writeString(item.status.name());
         out.writeInt(item.progress);
         // The flag goes out as an int, 1 for true and 0 for false, matching the != 0 test on
         // reading.
         out.writeInt(item.flag ? 1 : 0);
      }
   }
}
