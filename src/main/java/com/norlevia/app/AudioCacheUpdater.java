/*
 * Handles SET_DOWNLOADED requests on a foreground IntentService worker thread. It takes the
 * registered map for AUDIO_CACHE_FILENAME, or else reads one from that private file. It records
 * KEY's path, downloaded flag and DOWNLOADED status, writes the whole map back, and broadcasts
 * SAVED or ERROR with all of the request's extras.
 */
package com.norlevia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one saved in
 * that file) and saves it. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's id and notification, so both services share one foreground
        // notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (intent == null || !"com.norlevia.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.norlevia.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norlevia.app.extra.KEY");
        String path = intent.getStringExtra("com.norlevia.app.extra.PATH");
        Intent result = new Intent("com.norlevia.app.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so its status listener, if set, is called on
            // this worker thread.
            AudioCacheMap theMap = AudioCacheService.getCache(fileName);
            if (theMap == null) {
                // A map built here has no listener or delete callback and is dropped after the
                // save.
                theMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(fileName);
                // A cache file that was never saved starts empty
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        theMap.readFrom(in);
                    }
                }
            }
            // Each setter takes the map's lock on its own, so another thread may see the path
            // before the downloaded flag.
            theMap.setFilePath(key, path);
            theMap.setDownloaded(key, true);
            theMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Not reached when reading the old file fails, so an unreadable file is not
            // overwritten.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                theMap.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.norlevia.app.AudioCacheUpdater.broadcast.ERROR");
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the result
        result.putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
