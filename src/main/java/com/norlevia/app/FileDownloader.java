/*
 * Downloads one URL per request on a worker thread and writes the body to TO_PATH. It broadcasts
 * DOWNLOADING first, PROGRESS after each buffer written, then DOWNLOADED or ERROR with a message.
 * HTTP error codes and unwanted content types are rejected before any file is written, and any
 * IOException removes the file.
 */
package com.norlevia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT), so that AudioCacheService
 * can tell which cache map and which item a result belongs to.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.norlevia.app.extra.TO_PATH");
        // Sent before the connection is opened, so every request gets at least two broadcasts.
        broadcast(intent, new Intent("com.norlevia.app.FileDownloader.broadcast.DOWNLOADING"));
        try {
            download(intent, fromUri, toPath);
            broadcast(intent, new Intent("com.norlevia.app.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // No partial file is left where the cache map expects a whole one
            new File(toPath).delete();
            Intent error = new Intent("com.norlevia.app.FileDownloader.broadcast.ERROR");
            // The message names the URL and the exception text, for example HTTP 404 from
            // download.
            error.putExtra("com.norlevia.app.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage());
            broadcast(intent, error);
        }
    }

    private void download(Intent intent, String fromUri, String toPath) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, so it also ends as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.norlevia.app.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Example: a 404 throws before any file is created.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code);
            // An error page served with status 200 is still not the file asked for
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norlevia.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Only the server's type is lowercased and the match is by prefix, so entries
                    // must be lowercase; text/html also matches text/html; charset=utf-8.
                    if (type.toLowerCase().startsWith(mimeType))
                        throw new IOException("unacceptable content type " + type);
                }
            }
            // -1 when the server sends no length, so receivers then get TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            long progress = 0;
            // Example: a 200,000-byte body needs at least four reads of this 65,536-byte buffer (3
            // × 65,536 = 196,608), so it sends at least four PROGRESS broadcasts.
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = new Intent("com.norlevia.app.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.norlevia.app.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.norlevia.app.extra.TOTAL_BYTES", total);
                    broadcast(intent, progressIntent);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(Intent request, Intent result) {
        // The request's extras are added after the result's own, so a request extra with the same
        // name replaces the result's value.
        result.putExtras(request);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
