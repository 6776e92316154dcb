/*
 * Holds a playlist as parallel arrays indexed by track number, plus its current and queued track
 * state. PlaylistFile round-trips that state through an XML file in private app storage. save
 * writes one playlist element carrying every scalar field as an attribute, plus one track child
 * per index, and load reads them back and rebuilds the four arrays. PlaylistExpander builds a new
 * Playlist from seeded arrays plus extra tracks, skipping files it already holds. Both helpers
 * keep a volatile LoadState, so another thread can watch or cancel a run.
 */
package com.belvadex.rayyan;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: its tracks (file, title, description and type of each), the current and queued
 * track, and the hashes and file scheme that come with them.
 */
public class Playlist {

    public String currentFilename = "";
    public String queuedFilename = "";
    /**
     * The four track arrays are parallel: index i in each describes the same track, so they must
     * keep equal lengths; save walks trackFiles and indexes the others by the same i.
     */
    public String[] trackFiles = new String[0];
    public String[] trackTitles = new String[0];
    public String[] trackDescriptions = new String[0];
    public String[] trackTypes = new String[0];
    public String currentHash = "";
    public String queuedHash = "";
    public String previousHash = "";
    public String fileScheme = "";
    /**
     * These track indices and positions are stored and restored as they are; neither helper checks
     * them against the array length.
     */
    public int currentTrack;
    public int currentTrackPosition;
    public int queuedTrack;
    public int queuedTrackPosition;

    /**
     * Loads a playlist from, or saves one to, an XML file in the app's private files. A load or a
     * save can be cancelled through state while it runs.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the load loop at its next
         * parser event.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved.
         */
        public long fileTimestampMillis;
        /**
         * load writes into this object and save reads from it; toPlaylist returns this same
         * instance, not a copy.
         */
        private final Playlist playlist;

        public PlaylistFile() {
            this(new Playlist());
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoadState.PENDING; }
        public boolean isRunning() { return state == LoadState.RUNNING; }
        public boolean isCancelled() { return state == LoadState.CANCELLED; }
        public boolean hasFailed() { return state == LoadState.FAILED; }

        /**
         * Only a running operation may end. A CANCELLED set meanwhile is kept, so a cancel is
         * never overwritten by DONE or FAILED.
         */
        private void finish(LoadState end) {
            if (state == LoadState.RUNNING) state = end;
        }

        /**
         * FileNotFoundException when there is no such file; a file that can't be parsed makes
         * the load fail.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before the load starts wins: the state stays CANCELLED and nothing is
            // read.
            if (state == LoadState.CANCELLED) return;
            state = LoadState.RUNNING;
            // openFileInput throws before the try when the file is absent, so in that case there
            // is no stream to close.
            InputStream in = context.openFileInput(filename);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                List<String[]> tracks = new ArrayList<>();
                boolean isPlaylist = false;
                // Walks every parser event, acting only on start tags. Playlist attributes are
                // copied straight into the playlist, while track rows are gathered first and
                // turned into arrays only after the document ends.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked once per event. A cancel returns at once and the finally still
                    // closes the stream. The playlist keeps any scalar fields already copied,
                    // while its track arrays stay as they were.
                    if (state == LoadState.CANCELLED) return;
                    if (event != XmlPullParser.START_TAG) continue;
                    if ("playlist".equals(parser.getName())) {
                        isPlaylist = true;
                        // Every playlist attribute is required. attribute() throws for a missing
                        // one and parseLong or parseInt throw NumberFormatException for a bad
                        // number; both end in FAILED.
                        fileTimestampMillis = Long.parseLong(attribute(parser, "savedTimeMillis"));
                        playlist.currentFilename = attribute(parser, "currentFilename");
                        playlist.queuedFilename = attribute(parser, "queuedFilename");
                        playlist.currentHash = attribute(parser, "currentHash");
                        playlist.queuedHash = attribute(parser, "queuedHash");
                        playlist.previousHash = attribute(parser, "previousHash");
                        playlist.fileScheme = attribute(parser, "fileScheme");
                        playlist.currentTrack = Integer.parseInt(attribute(parser, "currentTrack"));
                        playlist.currentTrackPosition = Integer.parseInt(attribute(parser, "currentTrackPosition"));
                        playlist.queuedTrack = Integer.parseInt(attribute(parser, "queuedTrack"));
                        playlist.queuedTrackPosition = Integer.parseInt(attribute(parser, "queuedTrackPosition"));
                    } else if ("track".equals(parser.getName())) {
                        // Each row holds the file at index 0, the title at 1, the description at 2
                        // and the type at 3, matching the column calls below.
                        tracks.add(new String[] {attribute(parser, "file"), attribute(parser, "title"),
                                attribute(parser, "description"), attribute(parser, "type")});
                    }
                }
                // A document without a playlist tag fails even if it has track tags, rather than
                // yielding an empty playlist.
                if (!isPlaylist) throw new XmlPullParserException("No playlist in " + filename);
                // The arrays are replaced only after a full parse, so a failed or cancelled parse
                // never leaves them with different lengths. Example: two track tags give four
                // arrays of length two.
                playlist.trackFiles = column(tracks, 0);
                playlist.trackTitles = column(tracks, 1);
                playlist.trackDescriptions = column(tracks, 2);
                playlist.trackTypes = column(tracks, 3);
                finish(LoadState.DONE);
            } catch (XmlPullParserException | NumberFormatException e) {
                finish(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * Looks the attribute up without a namespace. A missing attribute becomes an
         * XmlPullParserException naming the attribute and its tag, which load turns into FAILED.
         * An empty value is returned as it is.
         */
        private static String attribute(XmlPullParser parser, String name) throws XmlPullParserException {
            String value = parser.getAttributeValue(null, name);
            if (value == null) throw new XmlPullParserException("No " + name + " in " + parser.getName());
            return value;
        }

        /**
         * Takes one field across all rows in file order; for example, index 1 gives every title.
         * An empty list gives an empty array.
         */
        private static String[] column(List<String[]> tracks, int index) {
            String[] column = new String[tracks.size()];
            for (int i = 0; i < column.length; i++) column[i] = tracks.get(i)[index];
            return column;
        }

        /**
         * A save is not cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            // Overwrites any earlier state, including CANCELLED. Opening with MODE_PRIVATE
            // replaces an existing file of the same name rather than appending to it.
            state = LoadState.RUNNING;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                // The timestamp is taken at write time; this object's fileTimestampMillis is set
                // only by load.
                serializer.attribute(null, "savedTimeMillis", String.valueOf(System.currentTimeMillis()));
                serializer.attribute(null, "currentFilename", playlist.currentFilename);
                serializer.attribute(null, "queuedFilename", playlist.queuedFilename);
                serializer.attribute(null, "currentHash", playlist.currentHash);
                serializer.attribute(null, "queuedHash", playlist.queuedHash);
                serializer.attribute(null, "previousHash", playlist.previousHash);
                serializer.attribute(null, "fileScheme", playlist.fileScheme);
                serializer.attribute(null, "currentTrack", String.valueOf(playlist.currentTrack));
                serializer.attribute(null, "currentTrackPosition", String.valueOf(playlist.currentTrackPosition));
                serializer.attribute(null, "queuedTrack", String.valueOf(playlist.queuedTrack));
                serializer.attribute(null, "queuedTrackPosition", String.valueOf(playlist.queuedTrackPosition));
                // The loop bound comes from trackFiles alone, so the other three arrays must be at
                // least as long.
                for (int i = 0; i < playlist.trackFiles.length; i++) {
                    serializer.startTag(null, "track");
                    serializer.attribute(null, "file", playlist.trackFiles[i]);
                    serializer.attribute(null, "title", playlist.trackTitles[i]);
                    serializer.attribute(null, "description", playlist.trackDescriptions[i]);
                    serializer.attribute(null, "type", playlist.trackTypes[i]);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                // Reached only if every write succeeded; a thrown exception skips it and
                // propagates once the stream is closed.
                finish(LoadState.DONE);
            } finally {
                out.close();
            }
        }

        /**
         * The playlist that was loaded, or that is saved.
         */
        public Playlist toPlaylist(Context context) {
            // Returns the shared instance, so changes made to it after a load show up in the next
            // save.
            return playlist;
        }
    }

    /**
     * Puts the given tracks that it doesn't hold yet after the tracks it was seeded with. A cancel
     * stops the expansion.
     */
    public static class PlaylistExpander {

        /**
         * Seed these four with an existing playlist's parallel arrays before the first expand;
         * null counts as empty. After each expand they hold new arrays.
         */
        public String[] files, titles, descriptions, types;
        /**
         * These scalar fields are set by the caller; expand never touches them and toPlaylist
         * passes them through.
         */
        public String currentHash = "";
        public String queuedHash = "";
        public String previousHash = "";
        public String fileScheme = "";
        public int currentTrack;
        public int currentTrackPosition;
        public int queuedTrack;
        public int queuedTrackPosition;
        /**
         * Fixed at construction and carried into every playlist that toPlaylist builds.
         */
        private final String currentFilename;
        private final String queuedFilename;
        /**
         * Private, so cancel() is the only way to reach CANCELLED. Once cancelled, every later
         * expand returns at once.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(String currentFilename, String queuedFilename) {
            this.currentFilename = currentFilename;
            this.queuedFilename = queuedFilename;
        }

        public void cancel() { state = PlaylistFile.LoadState.CANCELLED; }
        public boolean isPending() { return state == PlaylistFile.LoadState.PENDING; }
        public boolean isRunning() { return state == PlaylistFile.LoadState.RUNNING; }
        public boolean isCancelled() { return state == PlaylistFile.LoadState.CANCELLED; }

        private static List<String> listOf(String[] seed) {
            // Copies into an ArrayList because Arrays.asList is fixed-size and can't take add.
            return seed == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(seed));
        }

        public PlaylistExpander expand(String[] trackFiles, String[] trackTitles,
                                       String[] trackDescriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = PlaylistFile.LoadState.RUNNING;
            List<String> newFiles = listOf(files), newTitles = listOf(titles),
                    newDescriptions = listOf(descriptions), newTypes = listOf(types);
            // The set starts with the seed files, so a given file already held is skipped, and
            // adding to the set also drops repeats within the given arrays. Example: seed [a, b]
            // and given [b, c, c] give [a, b, c], with c keeping its own title, description and
            // type. Repeats already in the seed stay.
            Set<String> held = new HashSet<>(newFiles);
            // A cancel from another thread stops the loop between tracks. The given arrays must be
            // parallel and at least as long as trackFiles.
            for (int i = 0; i < trackFiles.length && !isCancelled(); i++) {
                if (held.add(trackFiles[i])) {
                    newFiles.add(trackFiles[i]);
                    newTitles.add(trackTitles[i]);
                    newDescriptions.add(trackDescriptions[i]);
                    newTypes.add(trackTypes[i]);
                }
            }
            // The results are stored even after a cancel, so a cancelled expand leaves the seed
            // plus the tracks added before it stopped.
            files = newFiles.toArray(new String[0]);
            titles = newTitles.toArray(new String[0]);
            descriptions = newDescriptions.toArray(new String[0]);
            types = newTypes.toArray(new String[0]);
            // Only a RUNNING expand becomes DONE; a cancel during the loop leaves CANCELLED.
            if (state == PlaylistFile.LoadState.RUNNING) state = PlaylistFile.LoadState.DONE;
            // Returning this lets calls chain; a second expand seeds from the first one's result.
            return this;
        }

        /**
         * The expanded playlist, carrying the fields that were copied in.
         */
        public Playlist toPlaylist() {
            // Builds a fresh Playlist on each call. It shares the expander's arrays rather than
            // copying them, but a later expand assigns new arrays instead of changing these.
            Playlist playlist = new Playlist();
            playlist.currentFilename = currentFilename;
            playlist.queuedFilename = queuedFilename;
            playlist.trackFiles = files;
            playlist.trackTitles = titles;
            playlist.trackDescriptions = descriptions;
            playlist.trackTypes = types;
            playlist.currentHash = currentHash;
            playlist.queuedHash = queuedHash;
            playlist.previousHash = previousHash;
            playlist.fileScheme = fileScheme;
            playlist.currentTrack = currentTrack;
            playlist.currentTrackPosition = currentTrackPosition;
            playlist.queuedTrack = queuedTrack;
            playlist.queuedTrackPosition = queuedTrackPosition;
            return playlist;
        }
    }
}
