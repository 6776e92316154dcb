/*
 * An immutable row of the track list; fileName holds the full path that showTracks builds in the
 * music folder.
 */
package com.belvadex.rayyan;

/**
 * One track of the playlist, as a player screen shows it.
 */
public class AudioItem {

    public final String title;
    public final String fileName;
    public final String description;

    public AudioItem(String title, String fileName, String description) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
    }
}
