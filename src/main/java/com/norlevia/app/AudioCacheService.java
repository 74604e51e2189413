package com.norlevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service to manage an Audio Cache
 *
 * The service doesn't do the actual work of saving, loading, downloading and deleting, but it creates, stores
 * and monitors the AudioCacheMaps and starts intents to the FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater to do those tasks. The broadcast receivers in this class watch for the results of those
 * background processes and update the cache maps that contain the specific files being worked on.
 *
 * The service keeps references to every AudioCacheMap that has been registered so it can reuse them
 * rather than reloading whenever possible.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    String currentFileName = "";  // The current file name identifies the current cache map if there is one
    private long requestTime;     // The most recent time when an interesting event occurred. If this is later than
                                  // the savedTime, we should save again
    private long savedTime;       // The most recent time a save was completed. If this is later than the requestTime
                                  // then there is no need to save again
    private String pendingLoadFileName = "";   // The name of a file to load once the current save has finished

    private String loadFileName;   // The name of the file currently being loaded, or the empty string
    private String saveFileName;   // The name of the file currently being saved, or the empty string
    private Set<String> pendingFiles;   // The names of the files that are currently being downloaded
    private int activeDownloads;   // The number of files being downloaded

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;   // android.support namespace for backward compatibility

    /**
     * Being static, the registrations outlive any one service instance and are shared with later
     * instances in the same process. The map is created lazily by registerCache.
     */
    private static Map<String,AudioCacheMap> cacheMaps;   // All cache maps that have been registered since the service started
    private AudioCacheController.StatusListener statusListener;  // Client that requires status updates

    // Broadcast Receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    // DeleteCallback for AudioCacheMap.  Will be called when a file is purged from the cache
    // so that it can be deleted from storage.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key,String path,boolean deleted) {
            // A deleted file reports the purge as DELETED. Otherwise an error naming the path
            // is broadcast.
            if (deleted) {
                broadcastDeleted(key,path);
            }
            else {
                broadcastErrorMessage(key,getString( R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Built at construction, before onCreate gives it a status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);   // The currently active cache map


    // StatusListener for cacheMap
    private AudioCacheController.StatusListener cacheStatusCallback = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fileName,CacheItem.Status status) {
            // Any status change counts as a change for isSaveNeeded.
            AudioCacheService.this.requestTime = System.currentTimeMillis();

            // All status changes always get broadcast by the service no matter how many observers there are.
            Intent intent = new Intent();
            intent.setAction("com.norlevia.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norlevia.app.extra.STATUS",status.name());
            intent.putExtra("com.norlevia.app.extra.FILE",fileName);
            broadcastManager.sendBroadcast(intent);

            // Also call the callback, but only if one was set
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(fileName,status);
        }
    };

    // Default number of entries of a cache map.
    static int getDefaultCacheSize() {
        // Used for the initial map, for the replacement in onCreate and for maps created by
        // switchToFile.
        return 1024;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Access the Broadcast Manager to send and receive broadcasts locally within this application only
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one passed to NotificationCompat.Builder in getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_AUDIO = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AUDIO,
                    getString( R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure we have a cacheMap to start with.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // Set up the status listener that reports status changes of the cache map
        cacheMap.statusListener = cacheStatusCallback;

        // Set up the receiver for download results
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.norlevia.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.norlevia.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.norlevia.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.norlevia.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.norlevia.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Set up the receiver for save results
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.norlevia.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.norlevia.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.norlevia.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,saverFilter);
                saveFileName = "";
            }
        }

        // Set up the receiver for load results
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.norlevia.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.norlevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.norlevia.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.norlevia.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
                loadFileName = "";
            }
        }

        // Set up the reciever for the completion of AudioCacheUpdater tasks
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.norlevia.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.norlevia.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.norlevia.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent has to carry an action, since equals is called on it. With
        // START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.norlevia.app.AudioCache.action.START")) {
            // no action needed here
        }
        else if (action.equals("com.norlevia.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty,
            // saveCache does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last completed save.
            boolean saveIfChanged = intent.getBooleanExtra("com.norlevia.app.extra.ONLY_IF_CHANGED",false);
            if (!saveIfChanged || isSaveNeeded()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.norlevia.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        }
        // Nothing to do for SET_ITEM
        else if (action.equals("com.norlevia.app.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.norlevia.app.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE both use the FROM_URI extra as the cache key.
            String fileName = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
            startDownload(fileName,intent.getBooleanExtra("com.norlevia.app.extra.OVERWRITE",false),
                             intent.getBooleanExtra("com.norlevia.app.extra.AUTOPLAY",false),
                             intent.getParcelableExtra("com.norlevia.app.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.norlevia.app.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // If the service is killed, don't restart it.
        return Service.START_NOT_STICKY;
    }


    // Add one to the number of active downloads and display a notification that will keep
    // the foreground service active.
    private void showForeground(Notification notification) {
        activeDownloads++;
        // startForeground and the progress updates use the same id, so each call replaces the
        // single download notification.
        startForeground(R.id.audio_download_notification,notification);
    }


    // Worker methods used by onStartCommand

    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            startSaver(currentFileName,cacheMap);
        }
    }

    final void saveCache(String fileName) {
        startSaver(fileName,cacheMap);
    }


    // Helper for saving the cache passed in
    private void startSaver(String fileName,AudioCacheMap theMap) {
        // Empty names, a null map and a second save of the file already being saved are skipped.
        // saveFileName stays set until a SAVED, CANCELLED or ERROR result for that same name
        // arrives.
        if (fileName != null && fileName.length() > 0 && theMap != null && !fileName.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver request carries only the file name, so the map to save is registered under
            // that name first.
            registerCache(fileName,theMap);

            intent.putExtra("com.norlevia.app.extra.FILENAME",fileName);
            saveFileName = fileName;
            // Make sure the right version of startForegroundService is called depending on API level
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String fileName) {
        // The same guard applies to loads: a load of the file already being loaded is not started
        // again until the loader reports on it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norlevia.app.extra.FILENAME",fileName);
            loadFileName = fileName;
            startService(intent);


            // A load started directly also satisfies a deferred load of the same file.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    // Registers a cache map under the given file name, or removes the registration if the map is null.
    static public void registerCache(String filename,AudioCacheMap theMap) {
        // Null or empty names are ignored. A null map removes the registration for that name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (theMap != null) {
                    cacheMaps.put(filename,theMap);
                }
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap theMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                theMap = cacheMaps.get(filename);
            }
        }
        return theMap;
    }


    // Makes the cache map registered for the given file the current one.  If none is registered,
    // a new map is created, registered and the file is loaded into it.

    final void switchToFile(String fileName,boolean updateExisting) {
        // Look up the requested map by name in the static collection of all cache maps
        AudioCacheMap theMap = getCache(fileName);
        // A new map is registered before the load starts, so later lookups by this file name find
        // it.
        if (theMap == null) {
            // If we don't have it registered, create a map and load it
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
            cacheMap.statusListener = cacheStatusCallback;
            registerCache(fileName,cacheMap);
            startLoader(fileName);
        }
        else {
            // If we already have it registered, use it
            theMap.deleteCallback = deleteCallback;
            theMap.statusListener = cacheStatusCallback;

            if (updateExisting) {
                // Merge the items of the previous cache map into the existing map
                if (theMap != null && cacheMap != null && theMap != cacheMap) {
                    theMap.mergeFrom(cacheMap);
                }
            }

            cacheMap = theMap;
        }
        currentFileName = fileName;
    }


    // A save is needed if something happened after the last completed save
    private boolean isSaveNeeded() {
        // For example, a change at 1000 and a completed save at 900 give true. requestTime is
        // bumped by status changes, loads and merges.
        return requestTime > savedTime;
    }


    // Requests the download of a URL into the current cache map.  Returns true if the file is
    // already pending or in the cache, or if the download was started.
    public final boolean startDownload(String fileName,boolean overwriteExisting,boolean autoplay,PendingIntent autoplayIntent) {
        // A key that is already downloading returns true without another notification or request.
        if (isPending(fileName))
            return true;

        boolean request = true;

        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // Without overwrite, an existing entry whose file is still on disk is marked READY and
            // reported as ALREADY_IN_CACHE instead of being downloaded again.
            if (!overwriteExisting && cacheMap.containsItem(fileName) ) {
                // Check to see if the file exists
                String filePath = cacheMap.getFilePath(fileName);

                File file = new File(filePath);
                if(file.exists()) {
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fileName,filePath);
                    return request;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // Initial update to the CacheMap so clients will immediately see the updated state, which will
                // be changed again as soon as the downloader service has a chance to run.
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);

                // Make sure the cache directory exists otherwise we won't get very far
                new File(cacheMap.getDirectory()).mkdirs();

                // The target path is stored in the map before the request is sent, and TO_PATH is
                // read back from the map.
                String filePath = cacheMap.createFilePath(fileName);
                cacheMap.setFilePath(fileName, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norlevia.app.extra.FROM_URI", fileName);
                intent.putExtra("com.norlevia.app.extra.TO_PATH", cacheMap.getFilePath(fileName));
                // Only audio content is accepted
                intent.putExtra("com.norlevia.app.extra.ACCEPT_HEADER", "audio/*") ;
                intent.putExtra("com.norlevia.app.extra.AUTOPLAY",autoplay);
                // FileDownloaderReceiver compares this name with currentFileName to decide which
                // cache map a result belongs to.
                intent.putExtra("com.norlevia.app.extra.AUDIO_CACHE_FILENAME",currentFileName);
                intent.putExtra("com.norlevia.app.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.norlevia.app.extra.AUTOPLAY_INTENT",autoplayIntent);
                intent.putExtra("com.norlevia.app.extra.OVERWRITE",false);  // overwrite was already handled earlier in this method
                // HTML pages are not accepted as download results
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norlevia.app.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                // Make sure to show the user there is something going on using a foreground notification.
                // Only a download that is started is counted, since only its result ends the count.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The key is marked pending right after the request, so a repeated call returns
                // early at isPending. The DOWNLOADING result adds it again, which has no effect on
                // a set.
                addPending(fileName);

            }
            else {
                // No internet connection - bail out
                request = false;
            }
        }
        else {
            // False is returned when there is no map or the name is null or empty.
            request = false;
        }

        return request;
    }


    // Helper used by FileDownloaderReceiver
    private void addPending(String fileName) {
        // pendingFiles is set to null whenever it becomes empty, so it is recreated here on
        // demand; isPending treats null as empty.
        if (pendingFiles == null)
            pendingFiles = new ArraySet<String>();

        pendingFiles.add(fileName);
    }

    final boolean isPending(String fileName) {
        return (pendingFiles != null && fileName != null && pendingFiles.contains(fileName));
    }


    public final boolean enqueueDownload(String fileName) {
        return startDownload(fileName,false,false,null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString( R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns false when there is no map, the name is empty, there is no connection or the key has
     * no entry. Otherwise it returns true, including when the entry has no file path and nothing
     * is changed.
     */
    public final boolean deleteCachedFile(final String fileName) {
        boolean request = true;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.containsItem(fileName) ) {
                    String filePath = cacheMap.getFilePath(fileName);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        // If the file already exists
                        if(file.exists()) {
                            // Delete it from storage
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            if (deleted) {
                                                cacheMap.setDownloaded(fileName,false);
                                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                                broadcastDeleted(fileName,filePath);
                                            }
                                            else {
                                                broadcastErrorMessage(fileName,getString( R.string.unable_to_delete_file,filePath));
                                            }
                                        }

                                    });
                            deleteTask.execute(filePath);
                        }
                        else {
                            // Just clean the cache map
                            cacheMap.setDownloaded(fileName,false);
                            cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                }
                else {
                    // Nothing was added to the cache yet for this file
                    request = false;
                }
            }
            else {
                // No internet connection - bail out
                request = false;
            }
        }
        else {
            request = false;
        }
        return request;
    }


    public final String getCacheDirectory() {
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    /**
     * With no map, CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else
            item = CacheItem.empty();
        return item;
    }


    // Check to see if we have at least a dummy placeholder for this key
    public final boolean hasItem(String key) {
        boolean hasKey = false;
        if (cacheMap != null)
            hasKey = cacheMap.hasItem(key);
        return hasKey;
    }


    // Check to see if we have an actual download available for this key
    public final boolean containsItem(String key) {
        boolean hasItem = false;
        if (cacheMap != null) {
            hasItem = cacheMap.containsItem(key);
        }
        return hasItem;
    }

    public final void setFlagForFile(String key,boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }


    public final void setItemValue(String key,int newValue) {
        if (cacheMap != null) {
            cacheMap.setValue(key,newValue);
        }
    }

    public final void setItemStatus(String key,CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key,newStatus);
        }
    }

    public final void setItemValueStatus(String key,int newValue,CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setValueAndStatus(key,newValue,newStatus);
        }
    }



    // Look up the file path for a given key
    public final String getFilePath(String key) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(key);
        }
        return filePath;
    }

    public final String getFileName(String key) {
        String fileName = "";
        if (cacheMap != null) {
            fileName = cacheMap.getFileName(key);
        }
        return fileName;
    }

    // A bound client hands its listener to the service here
    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the result of the save started below never reaches
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName here lets saveCurrentCache start a save even for a file whose
            // save was in flight.
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Try to save the current cache if it changed since the last save
        saveCurrentCache();

        if (cacheMap != null) {
            // The map may stay registered in the static cacheMaps, so its callbacks are detached
            // to stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Let go of our reference so it can be garbage collected
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
       // Returning true makes the system call onRebind when clients bind again after all have
       // unbound.
       return true;
    }


    // Mark a file as not found.
    private static void markNotFound(Context context,String fileName) {
        // Nothing is written for a null or empty name. apply() writes the preference
        // asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings =    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }



    // Local broadcasts to alert clients who are observing.


    final void broadcastDownloaded(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FROM_URI",fromUri);
        intent.putExtra("com.norlevia.app.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Used to let other components know that no download will be started
    // because the file is already in the device's cache.
    private void broadcastAlreadyInCache(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FROM_URI",fromUri);
        intent.putExtra("com.norlevia.app.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastLoaded(String fileName) {
        // Notify receivers
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Notify receivers
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FROM_URI",fromUri);
        intent.putExtra("com.norlevia.app.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra when there is no file or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri,String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.norlevia.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlevia.app.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.norlevia.app.extra.FILE",fromUri);
        broadcastManager.sendBroadcast(intent);
    }




    // Receives the results of the FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.norlevia.app.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the current cache map
            boolean activePlayback = intentFilename != null && intentFilename.equals(currentFileName);


            if ("com.norlevia.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only process other items besides the current one if we have at least a placeholder
                    if (activePlayback || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.norlevia.app.extra.TO_PATH");
                        // Update the status, which may invoke the client's callback
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Keep track of the active download
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.norlevia.app.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.norlevia.app.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.norlevia.app.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            else if ("com.norlevia.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activePlayback || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.norlevia.app.extra.TO_PATH");

                        // Update and broadcast status
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent only for downloads known to the
                        // current map; a cancelled one is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.norlevia.app.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlevia.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ce) {
                                    // can't start activity with a canceled PendingIntent
                                }
                            }
                        }
                        // shouldNotify has to be worked out before the key is removed from
                        // pendingFiles below, because isPending would return false afterwards and
                        // the counter would not be decremented. Downloads for the current map
                        // count even when they are not pending.
                        boolean shouldNotify = activePlayback || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Decrement the number of active downloads, and if this was the last one,
                        // save the updated cache.
                        if (shouldNotify) {
                            activeDownloads--;
                            // Clamping to zero keeps surplus results from driving the counter
                            // negative. Once nothing is active, the changed cache is saved and
                            // stopForeground(true) removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the download belongs to another cache map, ask the AudioCacheUpdater
                    // to mark the item as downloaded in that cache.
                    if (!activePlayback) {
                        // Downloads for another cache map are handed to AudioCacheUpdater. This
                        // depends only on activePlayback, so it runs even when the current map
                        // also has the key. The request needs the cache file name, the key and the
                        // path, and nothing is sent when any of them is empty.
                        String toPath = intent.getStringExtra("com.norlevia.app.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()  && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent saveCacheIntent = new Intent("com.norlevia.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // putExtras copies every extra of the downloader result onto the
                                // updater request, including AUTOPLAY and AUTOPLAY_INTENT. The
                                // three puts that follow overwrite their keys, so they have to
                                // come after this call.
                                saveCacheIntent.putExtras(intent.getExtras());
                            }
                            saveCacheIntent.putExtra("com.norlevia.app.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            saveCacheIntent.putExtra("com.norlevia.app.extra.KEY", fromUri);
                            saveCacheIntent.putExtra("com.norlevia.app.extra.PATH", toPath);

                            // On API 26 and later a service started this way has to call
                            // startForeground promptly or the system stops it. ContextCompat falls
                            // back to startService on older releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveCacheIntent);
                        }
                    }
                }
            }

            // Show the download progress in the notification

            else if ("com.norlevia.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activePlayback || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.norlevia.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.norlevia.app.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.norlevia.app.extra.TO_PATH");

                        if (toPath != null) {
                            // Just use the filename without the path as the name of the file being downloaded.
                            // Ok to split on either slash type, if not found then don't use a prefix.
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = toPath.lastIndexOf('\\');

                            if (lastSlash >= 0)
                                toPath = toPath.substring(lastSlash + 1);
                        }
                        else
                            toPath = "";

                        // The byte counts are cast to int, so values above 2147483647 wrap.
                        // Missing extras give 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.norlevia.app.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activePlayback || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean shouldNotify = activePlayback || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // Decrement the number of active downloads, and if this was the last one,
                        // save the updated cache.
                        if (shouldNotify) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
            else if ("com.norlevia.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norlevia.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activePlayback || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Unlike broadcastErrorMessage, the message goes in the FILE extra and no
                        // ERROR_MESSAGE is set, so receivers of ERROR see the text in either
                        // place.
                        String errorMessage = intent.getStringExtra("com.norlevia.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The error message is sent in EXTRA_FILE
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.norlevia.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norlevia.app.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            // Send just the base error notification
                            broadcastError();

                        boolean shouldNotify = activePlayback || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // Decrement the number of active downloads, and if this was the last one,
                        // save the updated cache.
                        if (shouldNotify) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    // Receives the results of the AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norlevia.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norlevia.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.norlevia.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.norlevia.app.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlevia.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ce) {
                                // can't start activity with a canceled PendingIntent
                            }
                        }
                    }
                    // Only downloads started by this service are counted
                    boolean shouldNotify = isPending(key);
                    // Downloads not started by this service are still reported as DOWNLOADED but
                    // leave pendingFiles and the counter alone.
                    if (shouldNotify) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        broadcastDownloaded(key, path);

                        // Decrement the number of active downloads, and if this was the last one,
                        // save the updated cache.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            }
            else if ("com.norlevia.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norlevia.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only downloads started by this service are counted
                    boolean shouldNotify = isPending(key);
                    if (shouldNotify) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.norlevia.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norlevia.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only downloads started by this service are counted
                    boolean shouldNotify = isPending(key);
                    if (shouldNotify) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }


    // Receives the results of the AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlevia.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. This keeps the
                // result of an earlier save of another name from clearing saveFileName or setting
                // savedTime.
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Setting savedTime to now makes isSaveNeeded false until a later status
                    // change bumps requestTime past it. For example, requestTime 5000 and
                    // savedTime 5200 means no save is needed.
                    savedTime = System.currentTimeMillis();
                    // Notify receivers
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norlevia.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.norlevia.app.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    // If we had a file we intended to load after the save...
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.norlevia.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    // If we had a file we intended to load after the save...
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.norlevia.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    // If we had a file we intended to load after the save...
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }


    // Receives the results of the AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlevia.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norlevia.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging only happens for a file other than the current one, and only if
                        // a map is registered under that name. Otherwise the result is dropped
                        // without a LOADED broadcast.
                        if (!fileName.equals(currentFileName)) {
                            // Get the maps, merge them, remove their file.
                            AudioCacheMap theMap = getCache(fileName);
                            if (theMap != null) {
                                theMap.deleteCallback = deleteCallback;
                                theMap.statusListener = cacheStatusCallback;

                                // Merge the current map into the loaded one, which becomes the current map
                                if (theMap != cacheMap && cacheMap != null) {
                                    // The current map's items go into the loaded map. That map
                                    // then replaces cacheMap and is registered under
                                    // currentFileName, so the loaded file's entries carry on
                                    // under the current name.
                                    theMap.mergeFrom(cacheMap);
                                }
                                cacheMap = theMap;
                                registerCache(currentFileName, cacheMap);
                                // Delete the file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                    // The result is not needed
                                                }

                                            });
                                    deleteTask.execute(path);
                                }
                                // Records the key "notfound_" + fileName in the AudioCacheService
                                // preferences; a file named "old" gives "notfound_old".
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the merged entry from the static collection of all cache maps
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // After the merge the map is reachable only under
                                        // currentFileName.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // Bumping requestTime makes isSaveNeeded true, so the merged map
                                // is written by the next conditional save.
                                requestTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A plain load result is applied only if its file is still the current
                        // one. switchToFile with updateExisting merges the map in use into the
                        // registered one, and loadFileName is cleared only on this path.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName,true);
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            // Notify receivers
                            requestTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadFileName = "";
                        }
                        // Else the loaded file is no longer the current one.
                    }
                }
            }
            else if ("com.norlevia.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                // Matching against loadFileName means results of a load that has since been
                // replaced by another are ignored.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            }
            else if ("com.norlevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlevia.app.extra.MERGE_AND_DELETE",false);
                // For a merge request the missing file is only recorded as not found; loadFileName
                // and clients are left alone.
                if (mergeAndDelete) {
                    // Can't merge with a non-existing file, so just mark it as not found
                    markNotFound(AudioCacheService.this,fileName);
                }
                else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
            else if ("com.norlevia.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norlevia.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlevia.app.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    // Nothing to do for a failed merge
                }
                else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }


}
