/*
 * Keeps the playlist last handed over after a fresh load or an expansion in a volatile static, so
 * every thread sees it.
 */
package com.norlevia.app;

/**
 * Keeps the playlist that the audio service plays. The playlist manager hands it each playlist it
 * loads or expands.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
