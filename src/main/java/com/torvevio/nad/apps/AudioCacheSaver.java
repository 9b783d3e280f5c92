/*
 * Runs on the IntentService worker thread: it checks the two extras, marshals the map into a
 * Parcel and writes those bytes to a private app file, then broadcasts SAVED or ERROR, each with
 * the filename. AudioCacheLoader reads this exact byte form back.
 */
package com.torvevio.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map it is handed (AUDIO_CACHE) to the app's private file FILENAME, in the map's own
 * parcel form, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_ERROR = "com.torvevio.nad.apps.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.torvevio.nad.apps.AudioCacheSaver.broadcast.SAVED";
    public static final String EXTRA_AUDIO_CACHE = "com.torvevio.nad.apps.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.torvevio.nad.apps.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // A missing extra is reported as ERROR at once, and the reply's filename may then be null.
        if (filename == null || cache == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // Obtained before the try so that the finally recycles it on every path out of the block.
        Parcel parcel = Parcel.obtain();
        // openFileOutput refuses a name with a path separator by throwing IllegalArgumentException.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
            return;
        } finally {
            parcel.recycle();
        }
        // Reached only after both the write and the stream's close succeeded, since a failed close
        // also lands in the catch.
        broadcast(BROADCAST_SAVED, filename);
    }
}
