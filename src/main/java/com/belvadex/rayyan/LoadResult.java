/*
 * Carries Loader's outcome to onLoadComplete; player is null whenever the track could not be
 * loaded.
 */
package com.belvadex.rayyan;

import android.media.MediaPlayer;

/**
 * What Loader answers: the prepared MediaPlayer of the track, or null when it could not be
 * loaded.
 */
public class LoadResult {

    public final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
