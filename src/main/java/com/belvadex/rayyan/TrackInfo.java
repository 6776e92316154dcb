/*
 * Reads artist, album and genre from a media file through MediaMetadataRetriever and keeps them as
 * non-null strings.
 */
package com.belvadex.rayyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file; null when it has none or can't be read. A missing tag reads "".
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that can't be opened makes setDataSource throw a RuntimeException, which the
            // catch turns into null.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all three tags are absent. A file with just a genre still gives a
            // TrackInfo with empty artist and album.
            if (artist == null && album == null && genre == null) return null;
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every return path. release() is declared to throw IOException, so the
                // call needs its own try.
                retriever.release();
            } catch (IOException ignored) {
                // Released all the same
            }
        }
    }
}
