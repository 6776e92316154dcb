/*
 * Holds every playlist loaded or expanded, in a set backed by ConcurrentHashMap, so managers on
 * different threads can add to it.
 */
package com.belvadex.rayyan;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists the player knows: the playlist managers add each one they load, and each
 * one they expand takes the place of the playlist it was expanded from.
 */
public final class AudioService {

    static final Set<Playlist> playlists = Collections.newSetFromMap(new ConcurrentHashMap<Playlist, Boolean>());

    private AudioService() {}

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null) playlists.add(playlist);
    }

    /**
     * An expansion keeps the playlist's id, its currentFilename: the one known under that id goes.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            for (Playlist known : playlists) {
                // The set's iterator is weakly consistent, so removing during the loop throws no
                // ConcurrentModificationException. Every known playlist with the same
                // currentFilename is removed, not just the first.
                if (known.currentFilename.equals(playlist.currentFilename)) playlists.remove(known);
            }
            playlists.add(playlist);
        }
    }
}
