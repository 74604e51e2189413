/*
 * Tests PlaylistManager as a started service by sending it explicit intents through a Host and
 * checking the local broadcasts it answers with, the static current playlist and the status it
 * persists. Helpers build action names from the manager's own prefix and read the STATUS extra
 * from the latest broadcast of a given kind. Each test begins with no current playlist. The cancel
 * test pauses the service's loopers so that a request is still queued when CANCEL is handled.
 */
package com.norlevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;

// The playlist manager, started with intents as Android does
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions come from the manager's prefix, so renaming it keeps the tests in step; extra keys
     * are a fixed literal.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.norlevia.app.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The current playlist is static, so it is cleared here to keep one test's playlist out of
        // the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent request(String action) {
        // setClass makes the intent explicit, so it reaches the service whatever its action; for
        // example request("LOAD") gives PREFIX + "action.LOAD".
        return new Intent(PREFIX + "action." + action).setClass(host.app, PlaylistManager.class);
    }

    private Intent load(String filename) {
        return request("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private String status(String broadcast) {
        // A missing broadcast makes last return null here, and getStringExtra would then throw.
        return host.last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist mix() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Mix");
        expander.title = "Evening";
        expander.subtitle = "Slow songs";
        expander.description = "Songs for late";
        expander.artwork = "mix.png";
        // The four arrays are parallel, so index 0 gives the track a.mp3, titled A, described
        // first, of type audio.
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "podcast"}).build();
    }

    /**
     * Compares field by field rather than by reference, so a playlist rebuilt from a saved file
     * can match the one that was saved.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.subtitle, actual.subtitle);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.artwork, actual.artwork);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            assertEquals(expected.tracks.get(i).file, actual.tracks.get(i).file);
            assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
            assertEquals(expected.tracks.get(i).description, actual.tracks.get(i).description);
            assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
        }
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = mix();
        PlaylistManager.setCurrentPlaylist(saved);
        host.send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix"));
        assertEquals("mix", host.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the playlist means the later check can pass only if the load really read the
        // file.
        PlaylistManager.setCurrentPlaylist(null);

        host.send(PlaylistManager.createLoadIntent(host.app, "mix"));
        Intent loaded = host.last(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("mix", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadCheckedCases() throws InterruptedException {
        PlaylistManager.setCurrentPlaylist(mix());
        host.send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix"));
        // The pause makes the saved file older than 1 ms, so the next load is refused as STALE,
        // while a max age of 0 loads it anyway.
        Thread.sleep(5);
        host.send(load("mix").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        host.send(load("mix").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("mix-1", host.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        host.send(load("nothing"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, not as
        // NOT_FOUND.
        host.send(load(""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandMakesOneTrackPerItemAndSaves() {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mail-1", "Mail").build());
        // Platform arrays stand in for app resources; files and types share one array and titles
        // and descriptions another, so track 1 expects files[1] as both its file and its type.
        host.send(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "mail"));

        assertEquals("mail-1", host.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.postalAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(titles[1], expanded.tracks.get(1).description);
        assertEquals(files[1], expanded.tracks.get(1).type);
        // Expansion hands the same object to AudioService's static playlist.
        assertSame(expanded, AudioService.playlist);
        assertEquals("mail", host.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Loading the file back shows the save after expanding wrote the expanded tracks.
        host.send(PlaylistManager.createLoadIntent(host.app, "mail"));
        assertSamePlaylist(expanded, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // After setUp there is no current playlist, so EXPAND fails, and so does SAVE even with a
        // filename.
        host.send(request("EXPAND"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        host.send(request("SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        PlaylistManager.setCurrentPlaylist(mix());
        // With a playlist set, SAVE still fails when no filename is given, and no SAVED broadcast
        // is ever sent.
        host.send(request("SAVE"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(host.actions().contains(PREFIX + "broadcast.PLAYLIST_SAVED"));
    }

    // The request waits in the service's queue when CANCEL arrives
    private PlaylistManager cancelPending(Intent pending) {
        // The instance is taken before the request is started, so the caller can check whether it
        // stopped itself.
        PlaylistManager manager = host.service(PlaylistManager.class);
        // Only loopers whose thread name contains PlaylistManager are paused, leaving the rest of
        // the host running.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("PlaylistManager"))
                shadowOf(looper).pause();
        }
        // Started directly rather than through host.send, so the request only joins the paused
        // queue.
        host.app.startService(pending);
        host.send(request("CANCEL"));
        return manager;
    }

    @Test
    public void cancelEndsPendingLoadOrExpansion() {
        PlaylistManager.setCurrentPlaylist(mix());
        host.send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix"));

        PlaylistManager manager = cancelPending(load("mix"));
        // Cancelling leads the service to stop itself, and the queued load never reports
        // PLAYLIST_LOADED.
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertFalse(host.actions().contains(PREFIX + "broadcast.PLAYLIST_LOADED"));

        cancelPending(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes));
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // The cancelled expansion is also the status persisted and read back by getStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void statusFollowsWhatTheServicePersisted() throws IOException {
        // Also the load's checked case of an unreadable file
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(host.app));
        // A load that failed on an unreadable file is left LOADING
        try (OutputStream out = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // Bytes that do not form a playlist make the load fail after it has marked itself
            // LOADING.
            out.write("not a playlist".getBytes());
        }
        host.send(load("bad"));
        assertEquals("bad", host.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("LOADING", status("PLAYLIST_NOT_LOADED"));
        // LOADING counts as loading or expanding, but not as expanding, nor as saving or
        // expanding.
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
        PlaylistManager.setCurrentPlaylist(mix());
        host.send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix"));
        // A later save replaces the persisted status with SAVED, which clears the loading state.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        // Neither the failed load nor the save sent an ERROR broadcast.
        assertNull(host.last(PREFIX + "broadcast.ERROR"));
    }
}
