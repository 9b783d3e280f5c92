package com.torvevio.nad.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for AudioCacheRun and the tests: it hands each intent that the app starts a
 * service with to the one live instance of that service, passing it through a Parcel as Android
 * does, lets broadcasts and posted work reach the main thread, and destroys a service that stopped
 * itself. As a client, it keeps every broadcast of the actions it was given.
 */
public class Host {
   
   static final String EXTRA = "com.torvevio.nad.apps.extra.";
   static final String ACTION = "com.torvevio.nad.apps.AudioCache.action.";
   
   final Application app = RuntimeEnvironment.getApplication();
   final List<Intent> received = new ArrayList<Intent>();
   boolean print;
   private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<Class<?>, ServiceController<? extends Service>>();
   private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
   private int startIds;
   
   Host(String prefix, String... names)
   {
      IntentFilter filter = new IntentFilter();
      for (String name : names)
         filter.addAction(prefix + name);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      app.registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            received.add(intent);
            if (print)
               System.out.println(describe(intent));
         }
      }, filter, Context.RECEIVER_NOT_EXPORTED);
   }
   
   /**
    * A client of AudioCacheService: it keeps every AudioCache broadcast.
    */
   static Host audioCacheClient()
   {
      return new Host("com.torvevio.nad.apps.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                      "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "SAVED", "LOADED", "ERROR");
   }
   
   /**
    * An AudioCacheService intent from an action's last word and KEY=value extras, e.g.
    * "DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3 AUTOPLAY=true"; true and false go in as booleans.
    */
   Intent command(String item)
   {
      String[] words = item.trim().split("\\s+");
      Intent intent = new Intent(ACTION + words[0]);
      intent.setClass(app, AudioCacheService.class);
      for (int n = 1; n < words.length; n++)
      {
         String key = EXTRA + words[n].substring(0, words[n].indexOf('='));
         String value = words[n].substring(words[n].indexOf('=') + 1);
         if (value.equals("true") || value.equals("false"))
            intent.putExtra(key, Boolean.parseBoolean(value));
         else
            intent.putExtra(key, value);
      }
      return intent;
   }
   
   /**
    * The action's last word, then each extra as KEY=value.
    */
   static String describe(Intent intent)
   {
      String action = intent.getAction();
      StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
      if (intent.getExtras() != null)
         for (String key : new TreeSet<String>(intent.getExtras().keySet()))
            line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
      return line.toString();
   }
   
   @SuppressWarnings("unchecked")
   private ServiceController<? extends Service> controller(Intent intent)
   {
      try
      {
         Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
         ServiceController<? extends Service> controller = live.get(type);
         if (controller == null)
         {
            controller = Robolectric.buildService(type).create();
            live.put(type, controller);
         }
         return controller;
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }
   
   private static Intent parcelled(Intent intent, ClassLoader loader)
   {
      Parcel parcel = Parcel.obtain();
      try
      {
         intent.writeToParcel(parcel, 0);
         parcel.setDataPosition(0);
         Intent copy = Intent.CREATOR.createFromParcel(parcel);
         copy.setExtrasClassLoader(loader);
         return copy;
      }
      finally
      {
         parcel.recycle();
      }
   }
   
   /**
    * startService: the shadow's stop marks are cleared first, so that afterwards they tell whether
    * this start or a later stopSelf(startId) for it stopped the service.
    */
   void start(Intent intent)
   {
      ServiceController<? extends Service> controller = controller(intent);
      Service service = controller.get();
      ShadowService shadow = shadowOf(service);
      ReflectionHelpers.setField(shadow, "selfStopped", false);
      ReflectionHelpers.setField(shadow, "stopSelfId", 0);
      lastStartIds.put(service.getClass(), ++startIds);
      controller.withIntent(parcelled(intent, service.getClassLoader())).startCommand(0, startIds);
      destroyStopped();
   }
   
   IBinder bind(Intent intent)
   {
      Service service = controller(intent).get();
      return service.onBind(parcelled(intent, service.getClassLoader()));
   }
   
   void destroy(Class<?> type)
   {
      ServiceController<? extends Service> controller = live.remove(type);
      if (controller != null)
         controller.destroy();
   }
   
   /**
    * Android stops a service on stopSelf(), or on stopSelf(startId) for its latest start.
    */
   private void destroyStopped()
   {
      for (Class<?> type : new ArrayList<Class<?>>(live.keySet()))
      {
         ShadowService shadow = shadowOf(live.get(type).get());
         int stopId = shadow.getStopSelfId();
         if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(type)))
            destroy(type);
      }
   }
   
   /**
    * One round of the host's work on the main thread.
    */
   void pump()
   {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      while ((started = shadowOf(app).getNextStartedService()) != null)
      {
         start(started);
         shadowOf(Looper.getMainLooper()).idle();
      }
      destroyStopped();
   }
   
   boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException
   {
      long end = System.currentTimeMillis() + timeoutMs;
      while (true)
      {
         pump();
         if (done.getAsBoolean())
            return true;
         if (System.currentTimeMillis() > end)
            return false;
         Thread.sleep(20);
      }
   }
   
   /**
    * Waits until only AudioCacheService is live and no broadcast has come for a while.
    */
   void settle(long timeoutMs) throws InterruptedException
   {
      long end = System.currentTimeMillis() + timeoutMs;
      int count = -1;
      long quietSince = 0;
      while (System.currentTimeMillis() < end)
      {
         pump();
         boolean busy = live.size() > (live.containsKey(AudioCacheService.class) ? 1 : 0);
         if (busy || received.size() != count)
         {
            count = received.size();
            quietSince = System.currentTimeMillis();
         }
         else if (System.currentTimeMillis() - quietSince > 500)
            return;
         Thread.sleep(20);
      }
   }
   
   Intent last(String name)
   {
      for (int n = received.size() - 1; n >= 0; n--)
         if (received.get(n).getAction().endsWith("." + name))
            return received.get(n);
      return null;
   }
   
   int count(String name)
   {
      int count = 0;
      for (Intent intent : received)
         if (intent.getAction().endsWith("." + name))
            count++;
      return count;
   }
}
