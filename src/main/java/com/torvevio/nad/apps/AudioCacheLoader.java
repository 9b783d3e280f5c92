package com.torvevio.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into a map, and
 * replies LOADED with FILENAME and the map (AUDIO_CACHE), or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_ERROR = "com.torvevio.nad.apps.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.torvevio.nad.apps.AudioCacheLoader.broadcast.LOADED";
    public static final String EXTRA_AUDIO_CACHE = "com.torvevio.nad.apps.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.torvevio.nad.apps.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private AudioCacheMap readCache(String filename) throws IOException {
        File file = getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra(EXTRA_FILENAME, filename);
        try {
            reply.putExtra(EXTRA_AUDIO_CACHE, readCache(filename));
            reply.setAction(BROADCAST_LOADED);
        } catch (IOException | RuntimeException e) {
            // A file that is not a saved map fails in the parcel with a RuntimeException.
            e.printStackTrace();
            reply.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(reply);
    }
}
