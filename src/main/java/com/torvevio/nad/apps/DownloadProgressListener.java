package com.torvevio.nad.apps;

/**
 * Relays a transfer's progress to its FileDownloader. The downloader sets cancelled from the main
 * thread, and HttpDownloader reads it on the worker thread between reads.
 */
public class DownloadProgressListener {

    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String fromUri;

    public DownloadProgressListener(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    void onProgress(long bytes, long totalBytes) {
        downloader.broadcastProgress(fromUri, bytes, totalBytes);
    }
}
