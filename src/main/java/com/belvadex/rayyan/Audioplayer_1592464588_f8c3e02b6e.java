/*
 * Player screen bound to Audioplayer_1592464588_f8c3e02b6e_PlaylistManager: the overrides route
 * the base class's playlist calls to that manager's static members. Its track info text ends with
 * the file name, and trackInfoVisible is cleared when the info dialog is dismissed. The static
 * access$3300 and access$5100 take the activity as a parameter to play a load result and to build
 * that text.
 */
package com.belvadex.rayyan;

import android.content.Intent;

/**
 * The player of Audioplayer_1592464588_f8c3e02b6e_PlaylistManager's playlist.
 */
public class Audioplayer_1592464588_f8c3e02b6e extends AudioPlayerActivity {

    String loadErrorMessage = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackFileName = "";
    boolean trackInfoVisible;

    /**
     * Plays the result, with loadErrorMessage as the message for a load that has no player; item
     * is not used.
     */
    static void access$3300(Audioplayer_1592464588_f8c3e02b6e activity, AudioItem item, LoadResult loadResult) {
        activity.play(loadResult, activity.loadErrorMessage);
    }

    /**
     * The six fields fill the placeholders of track_info_with_file in this order. The result is
     * read only when dialog 2 is built, so this must run before it is shown.
     */
    static void access$5100(Audioplayer_1592464588_f8c3e02b6e activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_with_file, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackFileName);
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadTrack(AudioItem item) {
        // The path built by showTracks is what Loader loads.
        Loader.load(this, item.fileName, new Audioplayer_1592464588_f8c3e02b6e$16(this, item));
    }

    @Override
    void readTrackInfo(AudioItem item) {
        // The argument positions fix the roles: $17 is the TrackInfoCallback, $18 the timeout, and
        // $19, which gets no item, the no-file runnable.
        requestTrackInfo(item.fileName, new Audioplayer_1592464588_f8c3e02b6e$17(this, item),
                new Audioplayer_1592464588_f8c3e02b6e$18(this, item), new Audioplayer_1592464588_f8c3e02b6e$19(this));
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoVisible = false;
    }
}
