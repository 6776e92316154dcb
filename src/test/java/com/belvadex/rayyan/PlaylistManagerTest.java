/*
 * Runs the playlist jobs (save, load, expand, cancel) and the status queries against three
 * IntentService playlist managers chosen by name. The managers share no type, so call finds their
 * static methods by name prefix through reflection, and action and broadcast strings come from
 * each manager's getActionPrefix. run builds the service with one intent, runs handleIntent on the
 * test thread and returns the last recorded broadcast. The current playlist lives in static state
 * on the manager and is cleared before each test.
 */
package com.belvadex.rayyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Each job for each of the three playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra keys are the same for every manager, unlike the action and broadcast names, which
     * use the manager's prefix.
     */
    static final String EXTRA = "com.belvadex.rayyan.PlaylistManager.extra.";

    /** The manager, whether it seeds the expansion with the old tracks, and what the expansion carries of "hash"/2. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The third column is the expected currentHash + "/" + currentTrack after expanding a
        // playlist whose hash is "hash" and track is 2. "/0" means an empty hash and track 0,
        // "hash/0" keeps the hash and resets the track, and "/2" keeps the track but not the hash.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1592464581_9fd1e8dcb0_PlaylistManager", true, "/0"},
                {"Audioplayer_1592464588_f8c3e02b6e_PlaylistManager", false, "hash/0"},
                {"Audioplayer_1592539714_6868ae46e5_PlaylistManager", false, "/2"}});
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends IntentService> manager;
    final boolean seeds;
    final String carried;
    final String prefix;
    final Broadcasts broadcasts;

    public PlaylistManagerTest(String name, boolean seeds, String carried) throws Exception {
        manager = Class.forName("com.belvadex.rayyan." + name).asSubclass(IntentService.class);
        this.seeds = seeds;
        this.carried = carried;
        // The prefix must be known before the broadcasts are registered, because every action name
        // depends on it.
        prefix = (String) call("getActionPrefix");
        // One recorder per test instance, kept for the whole test. run and the tests clear its
        // list between jobs.
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Before
    public void noPlaylist() throws Exception {
        setCurrent(null);
    }

    /** The manager's static method whose name starts with the given one, or with another of those split by |. */
    Object call(String names, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            // The names are used as a regex, so "readStatus|getStatus" matches either. The first
            // declared method with a matching prefix and the same argument count is taken.
            if (method.getName().matches("(" + names + ").*") && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // The receiver is null, so only static methods can be called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", playlist);
    }

    /** Runs the action, as Android hands the intent to the started service, and gives its broadcast. */
    Intent run(String action, Intent extras) {
        // The list is cleared so the wait below ends on this job's broadcast and not an earlier
        // one.
        broadcasts.received.clear();
        Robolectric.buildIntentService(manager, new Intent(prefix + "action." + action).putExtras(extras))
                .create().handleIntent();
        Broadcasts.waitUntil(() -> !broadcasts.received.isEmpty());
        // The last broadcast is returned. When a job sends several, as an expand that also saves
        // sends EXPANDED and then SAVED, the final one is the answer.
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.currentFilename = "two.mp3";
        playlist.trackFiles = new String[] {"one.mp3", "two.mp3"};
        playlist.trackTitles = new String[] {"One", "Two"};
        playlist.trackDescriptions = new String[] {"First", "Second"};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/ogg"};
        // Hash "hash" and track 2 are what the round trip expects back as "hash/2".
        playlist.currentHash = "hash";
        playlist.currentTrack = 2;
        return playlist;
    }

    Intent load(String filename, long maxAgeMillis) {
        // MAX_AGE_MILLISECS bounds how old a saved file may be: tests pass 60000 for a fresh load,
        // and 1 or 0 to cover the other outcomes.
        return run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() throws Exception {
        Playlist saved = playlist();
        setCurrent(saved);
        Intent done = run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.xml"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", done.getAction());
        setCurrent(null);

        Intent loaded = load("saved.xml", 60000);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved.xml", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("two.mp3", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertArrayEquals(saved.trackFiles, playlist.trackFiles);
        assertArrayEquals(saved.trackTitles, playlist.trackTitles);
        assertArrayEquals(saved.trackDescriptions, playlist.trackDescriptions);
        assertArrayEquals(saved.trackTypes, playlist.trackTypes);
        // The hash and track index must survive the save and load.
        assertEquals("hash/2", playlist.currentHash + "/" + playlist.currentTrack);
        assertEquals(PlaylistStatus.FRESH, call("readStatus|getStatus", app));
        // A loaded playlist is also registered in AudioService.playlists.
        assertTrue(AudioService.playlists.contains(playlist));
    }

    @Test
    public void aLoadThatFindsNoPlaylistSaysWhy() throws Exception {
        setCurrent(playlist());
        run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "old.xml"));
        // The 5 ms sleep makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = load("old.xml", 1);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", load("none.xml", 0).getStringExtra(EXTRA + "STATUS"));
        // An empty file name ends in an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        Intent error = load("", 0);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = app.openFileOutput("bad.xml", Context.MODE_PRIVATE);
        // The root element is never closed, so parsing fails. The load answers PLAYLIST_NOT_LOADED
        // with ERROR_LOADING.
        out.write("<playlist savedTimeMillis=\"1\">".getBytes());
        out.close();
        Intent failed = load("bad.xml", 0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", failed.getAction());
        assertEquals("ERROR_LOADING", failed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() throws Exception {
        Playlist old = playlist();
        // The old playlist is registered first, so the test can check that expanding replaces it.
        AudioService.onPlaylistLoaded(old);
        setCurrent(old);
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.xml").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, the last broadcast is SAVED, and the EXPANDED one is found
        // earlier in the list.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run("EXPAND", expand).getAction());

        Intent expanded = broadcasts.find(prefix + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("two.mp3", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        String[] bundled = app.getResources().getStringArray(R.array.playlist_files);
        // A seeding manager keeps one.mp3 and two.mp3 first, so the bundled files start at index
        // 2. Otherwise they make up the whole list from index 0.
        assertEquals(Arrays.asList(bundled), Arrays.asList(playlist.trackFiles).subList(seeds ? 2 : 0, playlist.trackFiles.length));
        assertEquals(seeds, playlist.trackFiles[0].equals("one.mp3"));
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0], playlist.trackTitles[seeds ? 2 : 0]);
        assertEquals(carried, playlist.currentHash + "/" + playlist.currentTrack);
        assertEquals("two.mp3", playlist.currentFilename);
        // The expanded playlist takes the old one's place in AudioService.playlists.
        assertFalse(AudioService.playlists.contains(old));
        assertTrue(AudioService.playlists.contains(playlist));
        assertTrue(app.getFileStreamPath("expanded.xml").exists());

        setCurrent(null);
        // With no current playlist there is nothing to expand, so the job answers ERROR with
        // ERROR_EXPANDING.
        Intent error = run("EXPAND", expand);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        setCurrent(playlist());
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            broadcasts.received.clear();
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager,
                    new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", "any.xml")).create();
            // The CANCEL is delivered before handleIntent runs the job, so the job ends as
            // cancelled. Its status is "CANCELLED_" plus the action plus "ING", as in
            // CANCELLED_LOADING.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            Broadcasts.waitUntil(() -> !broadcasts.received.isEmpty());
            assertEquals(prefix + "broadcast.ERROR", broadcasts.received.get(0).getAction());
            assertEquals("CANCELLED_" + action + "ING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        // The preferences name is the action prefix without its last character.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // Each row holds a stored status, then the expected isLoadingOrExpanding, isExpanding and
        // isSavingOrExpanding. For example, EXPANDING answers true to all three, and SAVED answers
        // false to all three.
        Object[][] cases = {{"EXPANDING", true, true, true}, {"SAVING", false, false, true}, {"LOADING", true, false, false}, {"SAVED", false, false, false}};
        for (Object[] c : cases) {
            // commit writes synchronously, so the reads below see the new status.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", (String) c[0]).commit();
            // The queries get a ContextWrapper around the app, so they must reach the same
            // preferences through a wrapped context.
            ContextWrapper context = new ContextWrapper(app);
            assertEquals(PlaylistStatus.valueOf((String) c[0]), call("readStatus|getStatus", context));
            assertEquals(c[0] + " loading", c[1], call("isLoadingOrExpanding", context));
            assertEquals(c[0] + " expanding", c[2], call("isExpanding", context));
            assertEquals(c[0] + " saving", c[3], call("isSavingOrExpanding", context));
        }
    }
}
