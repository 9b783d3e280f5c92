/*
 * Runs as a background service that downloads one URL per queued intent into a file or directory
 * and reports each stage by broadcast. onHandleIntent reads the extras on the worker thread and
 * calls downloadFile. That method picks the target file, holds a Wi-Fi lock, opens the connection
 * through HttpDownloader, rejects unwanted content types and streams the body to disk through a
 * DownloadProgressListener built with this service. Cancellation arrives on the main thread
 * through onStartCommand or onDestroy. It sets volatile flags that both the worker and the current
 * listener see.
 */
package com.torvevio.nad.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.torvevio.nad.apps.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.torvevio.nad.apps.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.torvevio.nad.apps.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.torvevio.nad.apps.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.torvevio.nad.apps.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.torvevio.nad.apps.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.torvevio.nad.apps.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvevio.nad.apps.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.torvevio.nad.apps.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.torvevio.nad.apps.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.torvevio.nad.apps.extra.PROGRESS_BYTES";
    public static final String EXTRA_TO_PATH = "com.torvevio.nad.apps.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.torvevio.nad.apps.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvevio.nad.apps.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Written on the main thread and read on the worker thread in onHandleIntent, so volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * The URI now being handled; onStartCommand compares cancel requests against it.
     */
    private volatile String downloadUri;
    /**
     * Replaced for each download so that cancel paths can flag the listener that is streaming at
     * that moment.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file untouched when overwrite is false.
     * Returns null when either argument is null, or after broadcasting an error for an
     * IOException. If toPath is a directory, the name is guessed from the URL: a toPath of
     * /sdcard/Music and a URL ending in song.mp3 give /sdcard/Music/song.mp3. The
     * IllegalArgumentException for an unguessable name is not caught here and propagates to the
     * caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite false and the file already present, nothing is fetched and the
            // existing file is returned as if it had just been downloaded.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, file.getAbsolutePath());
                    // Set before the connection opens, so a cancel that arrives during the
                    // transfer can reach this listener.
                    this.progressListener = new DownloadProgressListener(this, fromUri);
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // Using an IOException subtype lets the catch below turn this into an
                            // error broadcast carrying this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.downloadToFile(connection, file, this.progressListener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    return null;
                } finally {
                    // The isHeld check covers the case where acquire threw and the lock was never
                    // taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            return file;
        }
        // No error is broadcast on this path; onHandleIntent already reports missing parameters
        // before calling here.
        return null;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Package-visible so that code outside this class can report transfer progress, with the
     * current and total byte counts.
     */
    final void broadcastProgress(String fromUri, long bytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags a download that may still be running on the worker thread, so that it stops and
        // reports cancellation instead of success.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand. It is queued only so that the service stops in
        // turn.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        this.downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent, so an existing file is replaced
        // unless the caller says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing URI still sends an error broadcast, with a null FROM_URI extra.
        if (this.downloadUri == null || toPath == null) {
            broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File downloadedFile = downloadFile(this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation is checked first, so a cancelled download reports cancelled even if
        // downloadFile returned a file.
        if (this.cancelled) {
            broadcastCancelled(this.downloadUri);
        } else if (downloadedFile != null) {
            // Autoplay defaults to false and is only passed through to receivers.
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, this.downloadUri);
            broadcast.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests arrive here on the main thread while onHandleIntent may be busy on the
        // worker thread, so the flags are set directly, and onHandleIntent skips the queued cancel.
        // A null URI cancels whatever is current; an empty URI matches nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Before any download has started, downloadUri is null, so only a cancel without a URI
            // takes effect.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.downloadUri))) {
                this.cancelled = true;
                if (this.progressListener != null) {
                    this.progressListener.cancelled = true;
                }
                // Reports the URI being handled, not the one in the request, which may be null.
                broadcastCancelled(this.downloadUri);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
