/*
 * Loads a saved audio cache map on an IntentService worker thread. It reads the app-private file
 * named by FILENAME into a fresh map, registers that map under the same name, and then always
 * sends exactly one local broadcast (LOADED, FILE_NOT_FOUND or ERROR). That broadcast carries
 * FILENAME and echoes the MERGE_AND_DELETE flag of the request.
 */
package com.norlevia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name,
 * where AudioCacheService's receiver finds it. MERGE_AND_DELETE is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
        String action;
        try (InputStream in = openFileInput(fileName)) {
            // The map has no delete callback, so items purged while reading past the default size
            // lose their files without anyone being told.
            AudioCacheMap theMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            theMap.readFrom(in);
            // Only a map that was read to the end is registered; a read that throws leaves the
            // registry as it was.
            AudioCacheService.registerCache(fileName, theMap);
            action = "com.norlevia.app.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart from a
            // failed read.
            action = "com.norlevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.norlevia.app.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norlevia.app.extra.FILENAME", fileName);
        result.putExtra("com.norlevia.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norlevia.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
