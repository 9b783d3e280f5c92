package com.torvevio.nad.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs, run as a client runs them, against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   
   /**
    * Because 251 does not divide 1000, each 1000-byte piece the server sends starts at a different
    * value (piece 0 at 0, piece 1 at 247, piece 2 at 243), so a dropped or repeated piece changes
    * the bytes that assertArrayEquals compares.
    */
   static final byte[] SONG = new byte[20000];
   static
   {
      for (int n = 0; n < SONG.length; n++)
         SONG[n] = (byte) (n % 251);
   }
   
   HttpServer server;
   String base;
   Host host;
   
   @Before
   public void setUp() throws IOException
   {
      // Port 0 lets the system pick a free port; base is built from the port it actually got.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A thread pool lets the slow handler sleep without holding up other requests.
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", SONG, 0));
      // Twenty pieces with 50 ms before each take about a second, so the cancel test can catch the
      // transfer while it is DOWNLOADING.
      server.createContext("/slow.mp3", exchange -> answer(exchange, 200, "audio/mpeg", SONG, 50));
      // The charset parameter checks that the type is compared without it; the test expects this
      // page to end in ERROR.
      server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes(), 0));
      // A 404 makes HttpDownloader throw before it opens the output file.
      server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes(), 0));
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
   }
   
   /**
    * Sends the body in 1000-byte pieces, waiting pauseMs before each.
    */
   static void answer(HttpExchange exchange, int code, String type, byte[] body, long pauseMs) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      // Passing body.length sends a Content-Length, which is where the 20000 total bytes checked
      // in job 11 come from.
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         // 20000 bytes go out as 20 pieces of 1000; Math.min trims a short tail, so the 7-byte
         // page goes out as one piece of 7.
         for (int at = 0; at < body.length; at += 1000)
         {
            // The pause comes before every piece, the first included, so slow.mp3 sends no body
            // byte for its first 50 ms.
            Thread.sleep(pauseMs);
            out.write(body, at, Math.min(1000, body.length - at));
            out.flush();
         }
      }
      catch (IOException | InterruptedException e)
      {
         // the client went away
      }
   }
   
   @After
   public void tearDown()
   {
      server.stop(0);
   }
   
   AudioCacheService bound()
   {
      // One Host per test, made on first use by either helper.
      host = host != null ? host : Host.audioCacheClient();
      return ((ServiceBinder) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
   }
   
   void send(String item) throws InterruptedException
   {
      host = host != null ? host : Host.audioCacheClient();
      host.start(host.command(item));
      host.pump();
   }
   
   void await(String name, int count) throws InterruptedException
   {
      // The name doubles as the assertion message, so a timeout says which broadcast never
      // arrived.
      assertTrue(name, host.waitFor(() -> host.count(name) >= count, 20000));
   }
   
   AudioCacheService downloaded(String uri) throws InterruptedException
   {
      AudioCacheService service = bound();
      // AUTOPLAY=true lets job 3 check that the flag comes back in the DOWNLOADED broadcast.
      send("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true");
      await("DOWNLOADED", 1);
      return service;
   }
   
   // job 1
   @Test
   public void boundClientReadsAndWritesItems() throws InterruptedException
   {
      send("START");
      AudioCacheService service = bound();
      service.setFilePath("u", "/music/u.mp3");
      service.setItemState("u", 40, CacheStatus.DOWNLOADING);
      CacheItem item = service.getItem("u");
      assertEquals(CacheStatus.DOWNLOADING, item.getStatus());
      assertEquals(40, item.getProgress());
      // The name is the last part of the path set above, "/music/u.mp3".
      assertEquals("u.mp3", service.getFileName("u"));
      assertTrue(service.isKnown("u"));
      // Reads of an unknown uri give an empty item (status NONE, path "") and do not make it
      // known.
      assertFalse(service.isKnown("other"));
      assertEquals(CacheStatus.NONE, service.getStatus("other"));
      assertEquals("", service.getItem("other").getFilePath());
   }
   
   // job 2
   @Test
   public void statusChangeReachesBroadcastAndListener() throws InterruptedException
   {
      AudioCacheService service = bound();
      List<String> heard = new ArrayList<String>();
      service.setListener((uri, status) -> heard.add(uri + " " + status));
      service.setStatus("u", CacheStatus.READY);
      // The broadcast is read after pumping, and the listener's record is checked too; both must
      // show the one change.
      host.pump();
      Intent change = host.last("STATUS_CHANGE");
      assertEquals("READY", change.getStringExtra(Host.EXTRA + "STATUS"));
      assertEquals("u", change.getStringExtra(Host.EXTRA + "FILE"));
      assertEquals(Arrays.asList("u READY"), heard);
   }
   
   // job 3
   @Test
   public void downloadFetchesIntoTheCache() throws Exception
   {
      String uri = base + "song.mp3";
      AudioCacheService service = downloaded(uri);
      Intent done = host.last("DOWNLOADED");
      assertTrue(done.getBooleanExtra(Host.EXTRA + "AUTOPLAY", false));
      assertEquals(uri, done.getStringExtra(Host.EXTRA + "FROM_URI"));
      String path = done.getStringExtra(Host.EXTRA + "TO_PATH");
      assertEquals(service.getFilePath(uri), path);
      assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
      assertTrue(service.hasCachedFile(uri));
      // Progress arrives piece by piece, yet the test expects a single DOWNLOADING broadcast.
      assertEquals(1, host.count("DOWNLOADING"));
      List<String> statuses = new ArrayList<String>();
      for (Intent intent : host.received)
         if (intent.getAction().endsWith("STATUS_CHANGE"))
            statuses.add(intent.getStringExtra(Host.EXTRA + "STATUS"));
      // Only STATUS_CHANGE broadcasts are collected, and they must come in exactly this order.
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
   }
   
   @Test
   public void htmlAnswerAndHttpFailureEndInError() throws InterruptedException
   {
      AudioCacheService service = bound();
      send("DOWNLOAD FROM_URI=" + base + "page.mp3");
      await("ERROR", 1);
      send("DOWNLOAD FROM_URI=" + base + "missing.mp3");
      await("ERROR", 2);
      assertEquals(CacheStatus.ERROR, service.getStatus(base + "page.mp3"));
      assertEquals(CacheStatus.ERROR, service.getStatus(base + "missing.mp3"));
      // The 404 answer leaves no file at the path the item was given.
      assertFalse(new File(service.getFilePath(base + "missing.mp3")).exists());
      assertEquals(0, host.count("DOWNLOADED"));
   }
   
   // job 4
   @Test
   public void cachedFileIsNotFetchedAgainUnlessItIsGone() throws InterruptedException
   {
      String uri = base + "song.mp3";
      AudioCacheService service = downloaded(uri);
      // With the file present, the test expects ALREADY_IN_CACHE, status READY and no second
      // fetch.
      send("DOWNLOAD FROM_URI=" + uri);
      assertEquals(uri, host.last("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "FROM_URI"));
      assertEquals(CacheStatus.READY, service.getStatus(uri));
      assertEquals(1, host.count("DOWNLOADED"));
      
      // Removing the file by hand while the item still has its flag set must lead to a fresh
      // download rather than ALREADY_IN_CACHE.
      assertTrue(new File(service.getFilePath(uri)).delete());
      send("DOWNLOAD FROM_URI=" + uri);
      await("DOWNLOADED", 2);
      assertEquals(1, host.count("ALREADY_IN_CACHE"));
      assertTrue(new File(service.getFilePath(uri)).exists());
   }
   
   // job 5
   @Test
   public void cancelStopsTheTransferAndLeavesNoFile() throws InterruptedException
   {
      String uri = base + "slow.mp3";
      AudioCacheService service = bound();
      send("DOWNLOAD FROM_URI=" + uri);
      // Waiting for DOWNLOADING puts the cancel inside the roughly one-second transfer.
      assertTrue(host.waitFor(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING, 20000));
      service.cancelDownload(uri);
      // The path is taken before settling, so the check below looks where the partial file was.
      File file = new File(service.getFilePath(uri));
      host.settle(20000);
      assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
      // HttpDownloader deletes the partial file once the listener is cancelled.
      assertFalse(file.exists());
      assertEquals(0, host.count("DOWNLOADED"));
   }
   
   // job 6
   @Test
   public void deleteRemovesTheFileAndResetsTheItem() throws InterruptedException
   {
      String uri = base + "song.mp3";
      AudioCacheService service = downloaded(uri);
      String path = service.getFilePath(uri);
      // A uri the service never saw goes first; the test expects no DELETED for it and that it
      // stays unknown.
      send("DELETE FROM_URI=" + base + "never.mp3");
      send("DELETE FROM_URI=" + uri);
      await("DELETED", 1);
      Intent deleted = host.last("DELETED");
      assertEquals(uri, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
      assertEquals(path, deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
      assertFalse(new File(path).exists());
      assertFalse(service.hasCachedFile(uri));
      // After a delete the item's flag is false and its status READY, as DeleteCallback sets them.
      assertEquals(CacheStatus.READY, service.getStatus(uri));
      assertFalse(service.isKnown(base + "never.mp3"));
      assertEquals(1, host.count("DELETED"));
   }
   
   // jobs 7 and 8
   @Test
   public void saveThenLoadGivesTheItemsBack() throws InterruptedException
   {
      AudioCacheService service = bound();
      service.setFilePath("kept", "/music/kept.mp3");
      service.setFlag("kept", true);
      send("SAVE_CACHE FILENAME=a.dat");
      await("SAVED", 1);
      assertEquals("a.dat", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
      // With no FILENAME the save goes to the default file checked below.
      send("SAVE_CACHE");
      await("SAVED", 2);
      assertTrue(host.app.getFileStreamPath("com.torvevio.nad.apps_cache.dat").exists());
      
      // Added after the save, so loading a.dat drops it: the loaded map replaces the current
      // items.
      service.setStatus("added", CacheStatus.QUEUED);
      send("LOAD_CACHE FILENAME=a.dat");
      await("LOADED", 1);
      assertEquals("/music/kept.mp3", service.getFilePath("kept"));
      assertTrue(service.hasCachedFile("kept"));
      assertFalse(service.isKnown("added"));
      
      // A change on the loaded map must still reach clients as STATUS_CHANGE.
      service.setStatus("kept", CacheStatus.READY);
      host.pump();
      assertEquals("READY", host.last("STATUS_CHANGE").getStringExtra(Host.EXTRA + "STATUS"));
   }
   
   @Test
   public void saveOrLoadFailureEndsInError() throws Exception
   {
      bound();
      // The slash makes openFileOutput throw IllegalArgumentException, which the saver answers
      // with ERROR.
      send("SAVE_CACHE FILENAME=no/such.dat");
      await("ERROR", 1);
      // No such file exists, so reading it fails.
      send("LOAD_CACHE FILENAME=never.dat");
      await("ERROR", 2);
      // A count of 1 followed only by the uri, so reading the item's remaining fields fails inside
      // the parcel, and the loader's catch of RuntimeException turns that into ERROR.
      Parcel truncated = Parcel.obtain();
      truncated.writeInt(1);
      truncated.writeString("uri");
      try (FileOutputStream out = host.app.openFileOutput("truncated.dat", 0))
      {
         out.write(truncated.marshall());
      }
      send("LOAD_CACHE FILENAME=truncated.dat");
      await("ERROR", 3);
      assertEquals(0, host.count("SAVED") + host.count("LOADED"));
   }
   
   // jobs 9 and 10
   @Test
   public void switchingFilesSavesTheLoadedOneFirst() throws InterruptedException
   {
      AudioCacheService service = bound();
      service.setStatus("first", CacheStatus.READY);
      send("SAVE_CACHE FILENAME=a.dat");
      await("SAVED", 1);
      service.setStatus("second", CacheStatus.READY);
      send("SAVE_CACHE FILENAME=b.dat");
      await("SAVED", 2);
      // Both files exist now: a.dat holds only first, b.dat holds first and second.
      service.requestLoad("a.dat");
      await("LOADED", 1);
      
      service.setStatus("third", CacheStatus.READY);
      // Loading b.dat while a.dat is the loaded file is expected to save a.dat first, so third
      // ends up in a.dat and not in b.dat.
      service.requestLoad("b.dat");
      await("LOADED", 2);
      assertEquals("a.dat", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
      assertTrue(service.isKnown("second"));
      assertFalse(service.isKnown("third"));
      
      service.setStatus("fourth", CacheStatus.READY);
      // Destroying the service is expected to save the loaded b.dat with fourth and leave
      // service.cache null; a fresh bind then reads both files back.
      host.destroy(AudioCacheService.class);
      host.settle(20000);
      assertNull(service.cache);
      AudioCacheService restarted = bound();
      restarted.requestLoad("a.dat");
      await("LOADED", 3);
      assertTrue(restarted.isKnown("third"));
      restarted.requestLoad("b.dat");
      await("LOADED", 4);
      assertTrue(restarted.isKnown("fourth"));
   }
   
   // job 11
   @Test
   public void fileDownloaderOnItsOwn() throws Exception
   {
      // FileDownloader alone, with its own broadcast prefix and action names.
      host = new Host("com.torvevio.nad.apps.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR");
      File folder = Files.createTempDirectory("downloads").toFile();
      File file = new File(folder, "song.mp3");
      // An older file already sits at the target; the test expects the download to replace it.
      Files.write(file.toPath(), "older".getBytes());
      Intent intent = new Intent(host.app, FileDownloader.class);
      intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + "song.mp3");
      // TO_PATH names a folder; the result is expected at folder/song.mp3, named from the uri.
      intent.putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
      host.start(intent);
      await("DOWNLOADED", 1);
      assertEquals(file.getAbsolutePath(), host.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
      assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
      assertEquals(1, host.count("DOWNLOADING"));
      Intent progress = host.last("PROGRESS");
      // The last PROGRESS carries the full 20000 bytes both as done and as total.
      assertEquals(SONG.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
      assertEquals(SONG.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
      
      // Cancelling a uri that is not downloading must not produce an ERROR.
      Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
      cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "other.mp3");
      host.start(cancel);
      host.settle(20000);
      assertEquals(0, host.count("ERROR"));
      
      // Without TO_PATH the same intent must fail with the invalid-parameters message.
      intent.removeExtra(FileDownloader.EXTRA_TO_PATH);
      host.start(intent);
      await("ERROR", 1);
      assertEquals(host.app.getString(R.string.error_invalid_parameters),
                   host.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
   }
}
