package com.torvevio.nad.apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService with Robolectric as its host, sends it each intent of the
 * "intents" property in turn and prints every AudioCache broadcast as it arrives; at the end it
 * destroys the service. Items are separated by ';', e.g.
 * mvn -q test -Dtest=AudioCacheRun -Dintents="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {
   
   @Test
   public void run() throws InterruptedException
   {
      Host host = Host.audioCacheClient();
      host.print = true;
      for (String item : System.getProperty("intents", "START").split(";"))
      {
         if (item.trim().isEmpty())
            continue;
         System.out.println("> " + item.trim());
         host.start(host.command(item));
         host.settle(120000);
      }
      System.out.println("> destroy");
      host.destroy(AudioCacheService.class);
      host.settle(120000);
   }
}
