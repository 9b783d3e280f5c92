package com.torvevio.nad.apps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP part of FileDownloader: opens the connection, checks the answer's content type and
 * streams the body into a file.
 */
final class HttpDownloader {

    private HttpDownloader() {
    }

    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Compares the media type alone, so "text/html; charset=utf-8" counts as "text/html".
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<?> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return types.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Stops once the listener is cancelled. A cancelled or failed transfer deletes the partial
     * file, since FileDownloader without overwrite takes any file that exists as done.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long totalBytes = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                boolean complete = false;
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    int count;
                    while (!listener.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        listener.onProgress(bytes, totalBytes);
                    }
                    complete = !listener.cancelled;
                } finally {
                    if (!complete) {
                        file.delete();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
