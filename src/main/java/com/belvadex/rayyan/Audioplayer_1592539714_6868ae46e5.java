/*
 * Player screen bound to Audioplayer_1592539714_6868ae46e5_PlaylistManager, whose loads are built
 * by createLoadIntent; the other overrides forward to that manager's static members. Its track
 * info text ends with the track's description instead of a file name, and showTrackInfo is cleared
 * when the info dialog is dismissed. The static access$3300 and access$5100 take the activity as a
 * parameter to play a load result and to build that text.
 */
package com.belvadex.rayyan;

import android.content.Intent;

/**
 * The player of Audioplayer_1592539714_6868ae46e5_PlaylistManager's playlist.
 */
public class Audioplayer_1592539714_6868ae46e5 extends AudioPlayerActivity {

    String lastErrorMessage = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean showTrackInfo;

    /**
     * Plays the result, with lastErrorMessage as the message for a load that has no player; item
     * is not used.
     */
    static void access$3300(Audioplayer_1592539714_6868ae46e5 activity, AudioItem item, LoadResult loadResult) {
        activity.play(loadResult, activity.lastErrorMessage);
    }

    /**
     * The six fields fill the placeholders of track_info_with_description in this order. The
     * result is read only when dialog 2 is built, so this must run before it is shown.
     */
    static void access$5100(Audioplayer_1592539714_6868ae46e5 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_with_description, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment,
                activity.infoDescription);
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1592539714_6868ae46e5_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1592539714_6868ae46e5_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1592539714_6868ae46e5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1592539714_6868ae46e5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592539714_6868ae46e5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void loadTrack(AudioItem item) {
        // Loader gets the full path that showTracks put in fileName.
        Loader.load(this, item.fileName, new Audioplayer_1592539714_6868ae46e5$16(this, item));
    }

    @Override
    void readTrackInfo(AudioItem item) {
        // $17 takes the TrackInfoCallback position, $18 the timeout and $19, built without the
        // item, the no-file runnable.
        requestTrackInfo(item.fileName, new Audioplayer_1592539714_6868ae46e5$17(this, item),
                new Audioplayer_1592539714_6868ae46e5$18(this, item), new Audioplayer_1592539714_6868ae46e5$19(this));
    }

    @Override
    void onTrackInfoDismissed() {
        showTrackInfo = false;
    }
}
