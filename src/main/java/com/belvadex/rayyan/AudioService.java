package com.belvadex.rayyan;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists the player knows: the playlist managers add each one they load and drop
 * each one they have expanded into a new one.
 */
public final class AudioService {

    static final Set<Playlist> playlists = Collections.newSetFromMap(new ConcurrentHashMap<Playlist, Boolean>());

    private AudioService() {}

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null) playlists.add(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) playlists.remove(playlist);
    }
}
