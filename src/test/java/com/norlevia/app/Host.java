/*
 * Its constructor registers one recorder for every action in BROADCASTS, marks the network
 * connected, and makes background tasks run where they are executed. send is a startService
 * followed by run. run keeps delivering pending start intents to controllers created on demand,
 * idling worker loopers and then the main looper, until no start is pending, then destroys
 * services that stopped themselves. destroy and close end services through their controllers so
 * their onDestroy runs.
 */
package com.norlevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app's services, under Robolectric: it creates each started service once
 * and hands it its intents, lets an IntentService's worker finish, delivers the local broadcasts and
 * the results of background tasks, until nothing is left. It records every local broadcast of the
 * app, in the order they were sent. The network is connected.
 */
class Host {
    /**
     * Only these actions are recorded; a broadcast whose action is missing here is never seen by
     * last or actions.
     */
    static final String[] BROADCASTS = {
            "com.norlevia.app.AudioCache.broadcast.STATUS_CHANGE", "com.norlevia.app.AudioCache.broadcast.DOWNLOADING",
            "com.norlevia.app.AudioCache.broadcast.DOWNLOADED", "com.norlevia.app.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.norlevia.app.AudioCache.broadcast.DELETED", "com.norlevia.app.AudioCache.broadcast.SAVED",
            "com.norlevia.app.AudioCache.broadcast.LOADED", "com.norlevia.app.AudioCache.broadcast.CANCELLED",
            "com.norlevia.app.AudioCache.broadcast.ERROR",
            "com.norlevia.app.FileDownloader.broadcast.DOWNLOADING", "com.norlevia.app.FileDownloader.broadcast.PROGRESS",
            "com.norlevia.app.FileDownloader.broadcast.DOWNLOADED", "com.norlevia.app.FileDownloader.broadcast.ERROR",
            "com.norlevia.app.AudioCacheSaver.broadcast.SAVED", "com.norlevia.app.AudioCacheSaver.broadcast.ERROR",
            "com.norlevia.app.AudioCacheLoader.broadcast.LOADED", "com.norlevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "com.norlevia.app.AudioCacheLoader.broadcast.ERROR",
            "com.norlevia.app.AudioCacheUpdater.broadcast.SAVED", "com.norlevia.app.AudioCacheUpdater.broadcast.ERROR",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            PlaylistManager.getActionPrefix() + "broadcast.ERROR",
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear it to look only at broadcasts sent after that point.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so repeated starts reach the same instance, as on Android.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increases with each delivered start, so every onStartCommand gets a new id.
     */
    private int startId;

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS)
            filter.addAction(action);
        // Intents carrying CATEGORY_DEFAULT still match; intents with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        setConnected(true);
        // Background tasks run when they are executed; their results still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void setConnected(boolean connected) {
        // With null active network info the connectivity service reports no connection.
        NetworkInfo network = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    // The instance that Android created for this service, creating it now if it has none
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass).get();
    }

    private ServiceController<? extends Service> controller(Class<?> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create runs onCreate only; onStartCommand comes later from run.
            controller = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    // A client's startService, then what Android does
    void send(Intent intent) {
        app.startService(intent);
        run();
    }

    // Until nothing is left: started services get their intents, workers finish, broadcasts arrive
    void run() {
        // Handling starts and broadcasts can start more services, so the loop repeats until no
        // start is pending.
        do {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null)
                controller(classOf(next)).withIntent(next).startCommand(0, ++startId);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers of live worker threads are idled, which lets a worker such as an
                // IntentService's finish its queue.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            // The main looper goes last so results posted by workers and background tasks are
            // delivered in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
        // A service that stopped itself is destroyed once its work is done
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(serviceClass).get()).isStoppedBySelf())
                destroy(serviceClass);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Only explicit intents work here: the class comes from the component's name.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    // Android destroys the services when the app ends; their receivers go with them
    void destroy(Class<?> serviceClass) {
        // Removing the controller means a later start builds a new instance, as after the app
        // ends.
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null)
            controller.destroy();
    }

    void close() {
        for (Class<?> serviceClass : new ArrayList<>(services.keySet()))
            destroy(serviceClass);
        // Unregistering stops recording; intents already recorded stay in broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction());
        return actions;
    }

    // The last broadcast with this action, or null
    Intent last(String action) {
        // Scans the whole list so the latest match wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                found = intent;
        }
        return found;
    }
}
