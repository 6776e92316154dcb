/*
 * Tests, under Robolectric, that the playlist expander appends incoming tracks after its seed
 * tracks without duplicates, keeping titles, descriptions and types in step, and that a cancel set
 * beforehand makes an expansion or a file load end as cancelled.
 */
package com.belvadex.rayyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expandPutsOnlyTheTracksItLacksAfterTheSeeds() {
        // The two arguments come back unchanged as currentFilename and queuedFilename of the built
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x.mp3", "z.mp3");
        expander.files = new String[] {"x.mp3"};
        expander.titles = new String[] {"X"};
        expander.descriptions = new String[] {"Ex"};
        expander.types = new String[] {"audio/mpeg"};
        // x.mp3 is already a seed and the second y.mp3 repeats, so only y.mp3 and z.mp3 are
        // appended, each with the title, description and type of its first occurrence.
        Playlist playlist = expander.expand(new String[] {"y.mp3", "x.mp3", "y.mp3", "z.mp3"},
                new String[] {"Y", "X again", "Y again", "Z"}, new String[] {"Why", "", "", "Zed"},
                new String[] {"audio/ogg", "", "", "audio/flac"}).toPlaylist();
        assertArrayEquals(new String[] {"x.mp3", "y.mp3", "z.mp3"}, playlist.trackFiles);
        assertArrayEquals(new String[] {"X", "Y", "Z"}, playlist.trackTitles);
        assertArrayEquals(new String[] {"Ex", "Why", "Zed"}, playlist.trackDescriptions);
        assertArrayEquals(new String[] {"audio/mpeg", "audio/ogg", "audio/flac"}, playlist.trackTypes);
        assertEquals("x.mp3 z.mp3", playlist.currentFilename + " " + playlist.queuedFilename);
    }

    @Test
    public void aCancelStopsAnExpansionOrALoad() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("", "");
        expander.cancel();
        // Because the expander was cancelled first, this call leaves files null.
        expander.expand(new String[] {"y.mp3"}, new String[] {"Y"}, new String[] {""}, new String[] {""});
        assertTrue(expander.isCancelled());
        assertNull(expander.files);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The state is set directly. Load on a missing path then returns normally and still
        // reports cancelled.
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        file.load(RuntimeEnvironment.getApplication(), "no such file");
        assertTrue(file.isCancelled());
    }
}
