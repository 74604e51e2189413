/*
 * Holds a playlist's identity, header text and ordered tracks as serializable data. PlaylistLoader
 * reads or writes a timestamp followed by the Playlist in an app-private file, and
 * PlaylistExpander builds a new playlist from parallel string arrays. Both keep a volatile state
 * that another thread may set to CANCELLED; they check it between steps and give up without a
 * result.
 */
package com.norlevia.app;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A PlaylistLoader reads and writes it in the app's private files, a
 * PlaylistExpander builds it from string arrays.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Immutable once built: all fields are final and set only by the package-private constructor.
     */
    public static class Track implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Builds the playlist that the loader read
    Playlist(PlaylistLoader loader, Context context) {
        // The copy gets a new list holding the same Track objects. loader.playlist is read without
        // a check, so the loader must hold a playlist.
        this(loader.playlist.id, loader.playlist.name);
        title = loader.playlist.title;
        subtitle = loader.playlist.subtitle;
        description = loader.playlist.description;
        artwork = loader.playlist.artwork;
        tracks.addAll(loader.playlist.tracks);
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loading thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;   // When the file was saved, in ms
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // A missing file throws FileNotFoundException; a file that holds no playlist leaves FAILED
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The file holds a long timestamp and then the Playlist, in the order save writes
                // them.
                long savedAt = in.readLong();
                Playlist read = (Playlist) in.readObject();
                // A cancel during the read discards the result: timestamp and playlist keep their
                // old values, and the state stays CANCELLED.
                if (isCancelled())
                    return;
                timestamp = savedAt;
                playlist = read;
                state = LoaderState.DONE;
            } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The time of the save goes in the file, on the same clock that load measures the age with
            timestamp = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
            }
            // Set only after the stream is closed; a failed write throws and leaves the state
            // RUNNING.
            state = LoaderState.DONE;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String subtitle;
        public String description;
        public String artwork;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        // One track for each file, with the title, description and type at the same index
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = ExpanderState.RUNNING;
            // The other three arrays must be at least as long as files. Example: three files and
            // two titles throw ArrayIndexOutOfBoundsException at index 2. A cancel between tracks
            // stops with the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The header fields are copied at build time, so values set after addTracks still count.
         * The playlist is returned even when cancelled; only the state shows the cancel.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            if (!isCancelled())
                state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
