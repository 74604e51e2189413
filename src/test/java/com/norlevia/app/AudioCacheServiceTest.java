/*
 * Tests the audio cache service end to end against a local HTTP server, with Host doing what
 * Android would do to start services and deliver broadcasts. Each test starts the service with a
 * START intent. It then drives the service either by sending action intents through Host.send,
 * which runs all the resulting work to completion, or by calling the service's methods directly
 * and then Host.run. Results are checked through the status listener's record, the files written,
 * the local broadcasts Host recorded, and cache files read back with AudioCacheMap. registerCache
 * and getCache are static, so forget is what lets a later service start without the earlier cache
 * still in memory.
 */
package com.norlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The audio cache, started and bound as Android does
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Created per test on port 0 so the system picks a free port; url reads the actual port back.
     */
    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    /**
     * Each status change as "<last path segment> <status>", in the order the listener was called;
     * tests clear it to look at one step alone.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Serves "audio of <path>" as audio/mpeg, text/html for .html, and 404 for missing.mp3
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with "audio of " plus the path, so a test can compare a stored file's
        // bytes with the name it asked for.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body is never empty, so its length is sent up front and the response is not
            // chunked; missing.mp3 still carries a body with its 404.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host();
        // START goes first so Host has already created the service; host.service then returns that
        // same instance rather than building a new one.
        host.send(action("START"));
        service = host.service(AudioCacheService.class);
        // Set after START, so nothing START itself reports reaches heard; only the last path
        // segment is kept, e.g. "song.mp3 QUEUED".
        service.setStatusListener((file, status) -> heard.add(file.substring(file.lastIndexOf('/') + 1) + " " + status));
    }

    @After
    public void tearDown() {
        // close destroys the services through their controllers, so their onDestroy runs before
        // the server goes away.
        host.close();
        server.stop(0);
    }

    /**
     * Explicit intents naming AudioCacheService: Host finds the service class from the component
     * name.
     */
    private Intent action(String name) {
        return new Intent("com.norlevia.app.AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
    }

    /**
     * The full URL is also the cache key, so tests compare it with FROM_URI extras and pass it to
     * the service's lookups.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String name) {
        return action("DOWNLOAD").putExtra("com.norlevia.app.extra.FROM_URI", url(name));
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.norlevia.app.extra." + name);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads a cache file straight from the app's files directory, with no service involved, so a
     * test sees exactly what was written.
     */
    private AudioCacheMap saved(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(fileName))) {
            map.readFrom(in);
        }
        return map;
    }

    // A new process: the saved file is all that is left of a cache
    private void forget(String fileName) {
        // Registering null under the name drops the in-memory cache, so a later service can only
        // get the items back from the file.
        AudioCacheService.registerCache(fileName, null);
    }

    /**
     * START must have created the audio_cache channel and registered the receiver for the
     * downloader's results; the download only shows in containsItem once those results reach the
     * service.
     */
    @Test
    public void startCreatesChannelAndListens() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // The downloader's results reach the service's receiver
        host.send(download("song.mp3"));
        assertTrue(service.containsItem(url("song.mp3")));
    }

    @Test
    public void downloadStoresServedBytesAndSendsAutoplay() throws IOException {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.send(download("one.mp3").putExtra("com.norlevia.app.extra.AUTOPLAY", true)
                .putExtra("com.norlevia.app.extra.AUTOPLAY_INTENT", autoplay));
        host.send(download("two.mp3"));

        assertEquals(Arrays.asList("one.mp3 QUEUED", "one.mp3 DOWNLOADING", "one.mp3 DOWNLOADED",
                "two.mp3 QUEUED", "two.mp3 DOWNLOADING", "two.mp3 DOWNLOADED"), heard);
        assertEquals("audio of /one.mp3", read(service.getFilePath(url("one.mp3"))));
        assertEquals("audio of /two.mp3", read(service.getFilePath(url("two.mp3"))));
        // last picks the latest match, so these DOWNLOADED and DOWNLOADING broadcasts are the
        // two.mp3 ones, with the same path getFilePath gives.
        Intent downloaded = host.last("com.norlevia.app.AudioCache.broadcast.DOWNLOADED");
        assertEquals(url("two.mp3"), extra(downloaded, "FROM_URI"));
        assertEquals(service.getFilePath(url("two.mp3")), extra(downloaded, "TO_PATH"));
        Intent downloading = host.last("com.norlevia.app.AudioCache.broadcast.DOWNLOADING");
        assertEquals(url("two.mp3"), extra(downloading, "FROM_URI"));
        assertEquals(service.getFilePath(url("two.mp3")), extra(downloading, "TO_PATH"));
        // Only the first download carried the autoplay intent, so "play" is broadcast exactly
        // once.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        // With nothing left to download the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Each case starts with the results of the previous one cleared, so heard and the counted
     * broadcasts belong to that case alone.
     */
    @Test
    public void downloadCheckedCases() {
        host.send(download("song.mp3"));
        heard.clear();
        // Already downloaded, and its file is there
        assertTrue(service.enqueueDownload(url("song.mp3")));
        // enqueueDownload returned true at once; the READY status and the ALREADY_IN_CACHE
        // broadcast only come once host.run delivers the work.
        host.run();
        assertEquals(Arrays.asList("song.mp3 READY"), heard);
        assertEquals(url("song.mp3"), extra(host.last("com.norlevia.app.AudioCache.broadcast.ALREADY_IN_CACHE"), "FROM_URI"));
        // An empty key, or no network, starts nothing
        assertFalse(service.enqueueDownload(""));
        host.setConnected(false);
        assertFalse(service.enqueueDownload(url("other.mp3")));
        // Neither false return started a service, so no start intent is waiting.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.setConnected(true);
        // An HTTP error and an HTML page are errors
        host.broadcasts.clear();
        host.send(download("missing.mp3"));
        host.send(download("page.html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("page.html")).status);
        // The HTML page is marked ERROR and is not kept as a cached file.
        assertFalse(service.containsItem(url("page.html")));
        // One ERROR broadcast per failed download; clearing the record first keeps earlier
        // broadcasts out of the count.
        assertEquals(2, host.actions().stream().filter("com.norlevia.app.AudioCache.broadcast.ERROR"::equals).count());
        // Nothing is downloading any more: the download notification is gone
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        host.send(download("song.mp3"));
        String path = service.getFilePath(url("song.mp3"));
        // DELETE removes the file but not the key: containsItem turns false while getCacheItem
        // still finds the item, with status READY.
        host.send(action("DELETE").putExtra("com.norlevia.app.extra.FROM_URI", url("song.mp3")));

        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(url("song.mp3")));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url("song.mp3")).status);
        Intent deleted = host.last("com.norlevia.app.AudioCache.broadcast.DELETED");
        assertEquals(url("song.mp3"), extra(deleted, "FROM_URI"));
        assertEquals(path, extra(deleted, "TO_PATH"));
        // A key that was never downloaded: nothing happens
        host.broadcasts.clear();
        // A key never downloaded gives no broadcast and no item.
        host.send(action("DELETE").putExtra("com.norlevia.app.extra.FROM_URI", url("never.mp3")));
        assertTrue(host.broadcasts.isEmpty());
        assertFalse(service.hasItem(url("never.mp3")));
    }

    @Test
    public void savedCacheComesBackInNewService() {
        // With no file saved under "saved", switching reports ERROR but still makes "saved" the
        // current file, so later saves go there.
        service.switchToFile("saved", false);
        host.run();
        // Nothing was saved under that name yet
        assertNotNull(host.last("com.norlevia.app.AudioCache.broadcast.ERROR"));
        host.send(download("one.mp3"));
        String path = service.getFilePath(url("one.mp3"));
        // two.mp3 gets a value and status but no file, so after reloading it must be known to
        // hasItem and not to containsItem.
        service.setItemValueStatus(url("two.mp3"), 7, CacheItem.Status.QUEUED);
        // An empty FILENAME saves under the current file's name, as the SAVED broadcast shows.
        host.send(action("SAVE_CACHE").putExtra("com.norlevia.app.extra.FILENAME", ""));
        assertEquals("saved", extra(host.last("com.norlevia.app.AudioCache.broadcast.SAVED"), "FILENAME"));
        // Unchanged since: not saved again
        host.broadcasts.clear();
        host.send(action("SAVE_CACHE").putExtra("com.norlevia.app.extra.ONLY_IF_CHANGED", true));
        assertFalse(host.actions().contains("com.norlevia.app.AudioCache.broadcast.SAVED"));

        // Destroying the service and forgetting its cache leaves only the file, so next must read
        // everything from it.
        host.destroy(AudioCacheService.class);
        forget("saved");
        host.send(action("START"));
        AudioCacheService next = host.service(AudioCacheService.class);
        next.switchToFile("saved", false);
        host.run();
        assertEquals("saved", extra(host.last("com.norlevia.app.AudioCache.broadcast.LOADED"), "FILENAME"));
        assertTrue(next.containsItem(url("one.mp3")));
        // The stored path comes back unchanged after the reload.
        assertEquals(path, next.getFilePath(url("one.mp3")));
        assertTrue(next.hasItem(url("two.mp3")));
        assertFalse(next.containsItem(url("two.mp3")));
        assertEquals(7, next.getCacheItem(url("two.mp3")).value);
        assertEquals(CacheItem.Status.QUEUED, next.getCacheItem(url("two.mp3")).status);
        // LOAD_CACHE reads the current file again
        host.broadcasts.clear();
        host.send(action("LOAD_CACHE"));
        assertEquals("saved", extra(host.last("com.norlevia.app.AudioCache.broadcast.LOADED"), "FILENAME"));
        assertTrue(next.containsItem(url("one.mp3")));
    }

    @Test
    public void mergeAndDeleteJoinsOldFileIntoCurrent() {
        // "old" is saved with a.mp3 and both.mp3; then "current" gets b.mp3 and a newer both.mp3,
        // and is not saved before the merge.
        service.switchToFile("old", false);
        service.setItemValue(url("a.mp3"), 1);
        service.setItemValue(url("both.mp3"), 10);
        // With no FILENAME the current file, "old", is saved.
        host.send(action("SAVE_CACHE"));
        service.switchToFile("current", false);
        service.setItemValue(url("b.mp3"), 2);
        service.setItemValue(url("both.mp3"), 20);
        // Runs the switch to "current" and its load attempt, then clears the record so only the
        // merge's broadcasts remain.
        host.run();
        host.broadcasts.clear();

        // The loader is started directly, not through the cache service; with MERGE_AND_DELETE the
        // old file's items join the current cache, then the old cache and its file are removed.
        host.send(new Intent(host.app, AudioCacheLoader.class).putExtra("com.norlevia.app.extra.FILENAME", "old")
                .putExtra("com.norlevia.app.extra.MERGE_AND_DELETE", true));
        assertEquals(1, service.getCacheItem(url("a.mp3")).value);
        assertEquals(2, service.getCacheItem(url("b.mp3")).value);
        // The current items win over the old file's
        assertEquals(20, service.getCacheItem(url("both.mp3")).value);
        // The merged items are in the registry entry for "current", the same map the service
        // reads.
        assertTrue(AudioCacheService.getCache("current").hasItem(url("a.mp3")));
        assertNull(AudioCacheService.getCache("old"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // LOADED names the file merged in, not the current one.
        assertEquals("old", extra(host.last("com.norlevia.app.AudioCache.broadcast.LOADED"), "FILENAME"));
        // A missing old file is only recorded as not found
        host.broadcasts.clear();
        host.send(new Intent(host.app, AudioCacheLoader.class).putExtra("com.norlevia.app.extra.FILENAME", "gone")
                .putExtra("com.norlevia.app.extra.MERGE_AND_DELETE", true));
        assertFalse(host.actions().contains("com.norlevia.app.AudioCache.broadcast.ERROR"));
        assertFalse(host.actions().contains("com.norlevia.app.AudioCache.broadcast.LOADED"));
        // Both names end up flagged in the service's preferences as "notfound_" plus the file
        // name.
        android.content.SharedPreferences settings = host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("notfound_old", false));
        assertTrue(settings.getBoolean("notfound_gone", false));
    }

    @Test
    public void downloadForAnotherCacheFileReachesIt() throws IOException {
        service.switchToFile("first", false);
        host.run();
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The download is started while "first" is current, and the service switches away before
        // host.run lets the download run.
        assertTrue(service.startDownload(url("late.mp3"), false, true, autoplay));
        // The user moves on before the download ends
        service.switchToFile("second", false);
        host.run();

        // The result still reaches "first": its saved file holds the item and its bytes, autoplay
        // fires once, and the current cache never gains the key.
        Intent downloaded = host.last("com.norlevia.app.AudioCache.broadcast.DOWNLOADED");
        assertEquals(url("late.mp3"), extra(downloaded, "FROM_URI"));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        AudioCacheMap first = saved("first");
        assertTrue(first.containsItem(url("late.mp3")));
        assertEquals("audio of /late.mp3", read(first.getFilePath(url("late.mp3"))));
        assertFalse(service.hasItem(url("late.mp3")));
    }

    @Test
    public void boundCallsChangeItemsAndOldestIsPurged() throws IOException {
        // setItemValue adds a key with no file; it is known to hasItem but not yet to
        // containsItem.
        String key = url("x.mp3");
        service.setItemValue(key, 3);
        assertTrue(service.hasItem(key));
        assertFalse(service.containsItem(key));
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.setItemValueStatus(key, 4, CacheItem.Status.ERROR);
        service.setFlagForFile(key, true);
        // setFlagForFile(key, true) is what makes containsItem true, with no download.
        assertTrue(service.containsItem(key));
        assertEquals(4, service.getCacheItem(key).value);
        // Only the two status changes reach the listener; the value and flag changes do not.
        assertEquals(Arrays.asList("x.mp3 QUEUED", "x.mp3 ERROR"), heard);
        // STATUS_CHANGE broadcasts wait for host.run; the last one carries the final status and
        // the key as FILE.
        host.run();
        Intent change = host.last("com.norlevia.app.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("ERROR", extra(change, "STATUS"));
        assertEquals(key, extra(change, "FILE"));

        // Past the map's size the oldest items go: one whose file cannot be deleted, then a download
        File busy = new File(service.getCacheDirectory(), "busy");
        new File(busy, "inside").mkdirs();
        service.cacheMap.setFilePath(key, busy.getPath());
        host.send(download("first.mp3"));
        String path = service.getFilePath(url("first.mp3"));
        assertEquals(new File(path).getName(), service.getFileName(url("first.mp3")));
        // Adding as many new keys as the default size pushes the older items out; key0, the oldest
        // of the new ones, must stay.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemValue("key" + i, i);
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url("first.mp3")));
        assertTrue(service.hasItem("key0"));
        assertEquals(url("first.mp3"), extra(host.last("com.norlevia.app.AudioCache.broadcast.DELETED"), "FROM_URI"));
        Intent error = host.last("com.norlevia.app.AudioCache.broadcast.ERROR");
        // The failed delete is reported as an ERROR broadcast naming the path.
        assertEquals("Unable to delete " + busy.getPath(), extra(error, "ERROR_MESSAGE"));
    }

    @Test
    public void destroySavesChangedCache() throws IOException {
        service.switchToFile("kept", false);
        host.run();
        // The status change marks the cache as changed, so destroying the service has to save it.
        service.setItemStatus(url("a.mp3"), CacheItem.Status.QUEUED);
        host.destroy(AudioCacheService.class);
        host.run();

        // After onDestroy the service's map is null, yet the change is in the saved file.
        assertNull(service.cacheMap);
        AudioCacheMap kept = saved("kept");
        assertEquals(CacheItem.Status.QUEUED, kept.getItem(url("a.mp3")).status);
        // Its receivers are gone: the saver's result reached no service
        assertFalse(host.actions().contains("com.norlevia.app.AudioCache.broadcast.SAVED"));
    }
}
