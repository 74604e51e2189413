/*
 * Saves a registered audio cache map on a foreground IntentService worker thread. onCreate posts
 * the shared foreground notification. Each request then looks up the map by FILENAME, serializes
 * it into the private file of that name, and broadcasts SAVED or ERROR with FILENAME.
 */
package com.norlevia.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    // Its own id, so that ending this service's notification leaves the download notification
    static final int NOTIFICATION_ID = 0x41434153;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the services that AudioCacheService starts in the foreground
    static Notification getForegroundNotification(Context context) {
        // Uses the notification channel id audio_cache and carries only an icon and the service
        // category.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled, so the service is in the
        // foreground for every write.
        startForeground(NOTIFICATION_ID, getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
        AudioCacheMap theMap = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a missing map and a failed write end the same way; SAVED is set
        // only after writeTo returns.
        String action = "com.norlevia.app.AudioCacheSaver.broadcast.ERROR";
        if (theMap != null) {
            // MODE_PRIVATE replaces any earlier content. writeTo holds the map's lock, so changes
            // from other threads wait until the whole map is written.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                theMap.writeTo(out);
                action = "com.norlevia.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norlevia.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
