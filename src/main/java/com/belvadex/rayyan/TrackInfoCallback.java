/*
 * Single-method interface, so a lambda can serve as the listener.
 */
package com.belvadex.rayyan;

/**
 * Hears, on the main thread, the TrackInfo read from a track's file (null when it has none).
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
