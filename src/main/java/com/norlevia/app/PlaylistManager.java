/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and may save it, SAVE writes the current playlist, and CANCEL is acted on in
 * onStartCommand. Results go out as local broadcasts, and each status step is also committed to
 * SharedPreferences so the static helpers can read it. The static currentPlaylist links requests:
 * a successful LOAD or EXPAND replaces it and EXPAND and SAVE read it, so one of the former or
 * setCurrentPlaylist must come first.
 */
package com.norlevia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norlevia.app.Playlist.PlaylistExpander;
import com.norlevia.app.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Shared by every instance of this service and by its static callers. Set only when a load or
     * expand result is broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent, and used by every broadcast
     * helper.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Also written by broadcastLoaded and broadcastExpanded on the worker thread, just before
     * their broadcasts.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
        // Sets only the in-memory status. The stored status keeps the value left by any earlier
        // instance until the first setStatus, so getStatus may report that older value.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running load is marked cancelled. While status is SAVING the loader
        // holds a save and is left alone.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == PlaylistLoader.LoaderState.PENDING ||
                        playlistLoader.state == PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel() marks the expander, whose addTracks loop checks the mark between tracks.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        // IntentService quits its worker looper here, so requests still queued are dropped; the
        // request being handled runs on and sees the marks set above.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs on the main thread as each intent arrives. So CANCEL
        // takes effect at once, even while another request is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.CANCEL".equals(action)) {
                // Never set back to false in this instance, so any LOAD or EXPAND it still handles
                // is reported as cancelled.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id ends the service even when other requests were
                // queued after this one.
                stopSelf();
            }
        }

        // Every action is still queued, so a CANCEL also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.LOAD".equals(action)) {
                // Committed before the file is opened, so getStatus reports LOADING during the
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.norlevia.app.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or
                // less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.norlevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    // Blocks this worker thread until the file is read; requests queued behind it
                    // wait.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and before broadcasting. A playlist
                    // read by a cancelled load is reported as CANCELLED_LOADING and never
                    // broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error carries the file name but no playlist id, with STATUS
                        // CANCELLED_LOADING.
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        // Status stays FRESH, as loadPlaylist set it; broadcastLoaded also makes
                        // this the current playlist.
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING. When the loader failed or was cancelled, it is still
                        // LOADING.
                        Intent is = new Intent();
                        is.setAction("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        is.addCategory(Intent.CATEGORY_DEFAULT);
                        is.putExtra("com.norlevia.app.PlaylistManager.extra.STATUS", status.name());
                        is.putExtra("com.norlevia.app.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(is);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename is null or empty here, so the error carries an empty name or none
                    // at all.
                    broadcastError(filename, null);
                }
            } else if ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist exportedPlaylist;
                Playlist playlist;
                Resources resources;
                int fileId;
                int titleId;
                int descriptionId;
                int typeId;
                String filename;
                boolean saveAfterExpansion = false;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already made current by an earlier LOAD or
                // EXPAND broadcast or by setCurrentPlaylist; with none, the error has neither a
                // file name nor an id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so the cancel and error broadcasts below can name the playlist.
                    String playlistId = playlist.id;

                    // All four array resource ids must name string arrays. The 0 default is not a
                    // valid resource id.
                    fileId = intent.getIntExtra("com.norlevia.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    titleId = intent.getIntExtra("com.norlevia.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionId = intent.getIntExtra("com.norlevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typeId = intent.getIntExtra("com.norlevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.norlevia.app.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test. In that case savePlaylist broadcasts
                    // ERROR_SAVING after the expansion succeeds.
                    saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.norlevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    exportedPlaylist = null;
                    // A CANCEL that came before this request was handled stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The new expander replaces the field at once, so a CANCEL arriving from
                        // now on reaches it through onStartCommand.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(fileId);
                            String[] titles = resources.getStringArray(titleId);
                            String[] descriptions = resources.getStringArray(descriptionId);
                            String[] trackTypes = resources.getStringArray(typeId);

                            // The result keeps the current playlist's id, name and header fields,
                            // but its tracks come only from the four arrays; the current tracks
                            // are not carried over.
                            playlistExpander.title = playlist.title;
                            playlistExpander.subtitle = playlist.subtitle;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            // Example: four arrays of three entries give a playlist of three
                            // tracks, each with the title, description and type from the same
                            // index.
                            exportedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during addTracks/build wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (exportedPlaylist != null) {
                        // Status is set before the broadcast, so receivers that call getStatus
                        // already see EXPANDED. The save runs only after that broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist before receivers hear of it, and
                        // broadcastExpanded makes it current before sending.
                        AudioService.onPlaylistExpanded(exportedPlaylist);
                        broadcastExpanded(exportedPlaylist);
                        if (saveAfterExpansion) {
                            // The save moves the stored status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is visible only until then.
                            savePlaylist(exportedPlaylist, filename);
                        }

                        return;
                    } else {
                        // Reached only when getResources returned null, so nothing was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.norlevia.app.PlaylistManager.extra.FILENAME");

                // The playlist saved is the one current when this request runs, not when it was
                // sent.
                savePlaylist(playlist, filename);
            } else if ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null for a stale, missing, failed or cancelled playlist. Only a FRESH one is built
     * and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces any earlier loader, including one left by a save, so onStartCommand and
        // onDestroy act on this one.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The age is measured from before the load. Example: with a limit of 86,400,000 ms
                // and a file stamped 90,000,000 ms earlier, the playlist is STALE. A negative age,
                // meaning a timestamp in the future, also counts as stale.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.state == PlaylistLoader.LoaderState.FAILED) {
                    ;
                } else {
                    long playlistAgeMillis = now - playlistLoader.timestamp;

                    // Example: with maxAgeMillis 0, as createLoadIntent sends, a file stamped at
                    // any time, even in the future, loads as FRESH.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Copies the loader's playlist into a new Playlist; the Track objects are
                        // shared with the one read from the file.
                        playlist = new Playlist(playlistLoader, this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty playlist or filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the playlistLoader field. onDestroy checks for SAVING so that it
            // does not cancel this loader.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls getStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad input or when the save threw; the error names the file, which may be
        // null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted so that other components can read it through the static getStatus.
     * It must be set before broadcastError, which sends the current status name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is what broadcastError and the PLAYLIST_NOT_LOADED broadcast send as
        // STATUS.
        status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        String name;

        name = getActionPrefix();
        // The trailing "." is dropped from the action prefix. getStatus repeats this, so both use
        // the same preferences file.
        name = name.substring(0, name.length() - 1);
        // MODE_PRIVATE keeps the preferences file to this app.
        prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the constant's name; getStatus turns it back with valueOf, which
                // throws for a name that is not a PlaylistStatus constant.
                prefsEditor.putString(key, value.name());
                // commit writes synchronously. The status is stored before the broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status committed by setStatus, through whatever context the caller has; any
     * ContextWrapper of this app reaches the same file.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = getActionPrefix();
        name = name.substring(0, name.length() - 1);
        final SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (prefs != null) {
            // A missing key reads as UNKNOWN.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

            return (status);
        }

        return (PlaylistStatus.UNKNOWN);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING can both come before a write of a playlist file, since EXPAND may end
     * in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD request for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent is = new Intent("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.action.LOAD",
                null, ctx, PlaylistManager.class);

        is.putExtra("com.norlevia.app.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check, so a playlist of any age loads as FRESH.
        is.putExtra("com.norlevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return (is);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent is;

        // A null playlist sends nothing and leaves the current playlist as it was.
        if (playlist != null) {
            is = new Intent();
            is.setAction("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            is.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before sending, so receivers can fetch it by the id
            // in the broadcast.
            setCurrentPlaylist(playlist);

            is.putExtra("com.norlevia.app.PlaylistManager.extra.FILENAME", filename);
            is.putExtra("com.norlevia.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(is);
        }
    }

    private void broadcastSaved(String filename) {
        Intent is;

        is = new Intent();
        // Sent only after the loader has written and closed the file.
        is.setAction("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.broadcast.PLAYLIST_SAVED");
        is.addCategory(Intent.CATEGORY_DEFAULT);

        is.putExtra("com.norlevia.app.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(is);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent is;

        if (playlist != null) {
            is = new Intent();
            is.setAction("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            is.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast.
            setCurrentPlaylist(playlist);
            // Only the id goes with the broadcast; the playlist itself is held in the
            // current-playlist field.
            is.putExtra("com.norlevia.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(is);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent is;

        is = new Intent();
        // Used for cancellations, failed expansions and saves, and a missing filename on LOAD. A
        // stale, missing or unreadable playlist file is reported through PLAYLIST_NOT_LOADED
        // instead.
        is.setAction("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager.broadcast.ERROR");
        is.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are added only when non-null. STATUS is always
        // present.
        is.putExtra("com.norlevia.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            is.putExtra("com.norlevia.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            is.putExtra("com.norlevia.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(is);
    }

    /**
     * Ends in a dot; putStatusPref and getStatus strip it to name the preferences file.
     */
    public static String getActionPrefix() {
        return ("com.norlevia.app.Audioplayer_1606893420_6d686e7598.PlaylistManager" + ".");
    }
}
