/*
 * Checks the path on disk, then prepares a MediaPlayer asynchronously and reports through
 * LoaderCallback. Every path ends in exactly one onLoadComplete. On failure, onLoadMessage comes
 * first with the error code, followed by a LoadResult whose player is null.
 */
package com.belvadex.rayyan;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Loads a track's file for playback into a MediaPlayer. A file that is missing is told with the
 * code -1, one that can't be played with -3, before the LoadResult.
 */
public final class Loader {

    public interface LoaderCallback {
        void onLoadComplete(LoadResult loadResult);

        void onLoadMessage(String message, int resultCode);
    }

    static final int FILE_MISSING = -1;
    static final int CANNOT_PLAY = -3;

    private Loader() {}

    static void load(final Context context, final String path, final LoaderCallback callback) {
        // isFile is false for a directory too, so a directory is reported as missing.
        if (!new File(path).isFile()) {
            callback.onLoadMessage(context.getString(R.string.track_file_missing, path), FILE_MISSING);
            callback.onLoadComplete(new LoadResult(null));
            return;
        }
        // On success the prepared player is handed over unreleased, so whoever receives the
        // LoadResult owns it and must release it.
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                callback.onLoadComplete(new LoadResult(player));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                cannotPlay(context, path, player, callback);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        // setDataSource and prepareAsync can fail at once, for example with an IOException or an
        // IllegalStateException. That is reported the same way as an error while preparing.
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            cannotPlay(context, path, player, callback);
        }
    }

    /**
     * Releases the player before reporting, so a failed load never hands out a player.
     */
    private static void cannotPlay(Context context, String path, MediaPlayer player, LoaderCallback callback) {
        player.release();
        callback.onLoadMessage(context.getString(R.string.track_cannot_play, path), CANNOT_PLAY);
        callback.onLoadComplete(new LoadResult(null));
    }
}
