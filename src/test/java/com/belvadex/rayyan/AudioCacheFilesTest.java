/*
 * Drives AudioCacheService's file operations under Robolectric. Each test triggers a save, load,
 * switch or merge, hands the worker intent that the service started to AudioCacheSaver or
 * AudioCacheLoader through handOn, and waits for the resulting broadcast. Cache files are written
 * and read directly through AudioCacheMap to check what was persisted. A second controller,
 * loading, plays the part of a fresh process that reads what the first one saved.
 */
package com.belvadex.rayyan;

import static com.belvadex.rayyan.AudioCacheServiceTest.BROADCAST;
import static com.belvadex.rayyan.AudioCacheServiceTest.EXTRA;
import static com.belvadex.rayyan.Broadcasts.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Collects SAVED, LOADED and ERROR broadcasts. Tests await one by action and clear received
     * between steps so that earlier broadcasts don't count.
     */
    final Broadcasts broadcasts = new Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    /**
     * Built but not created here; only the test that needs a second service calls create on it.
     */
    ServiceController<AudioCacheService> loading = Robolectric.buildService(AudioCacheService.class);

    /** Its receivers go, as they would with the process. */
    @After
    public void destroy() {
        cache.destroy();
        loading.destroy();
    }

    /** Hands the service the intent the cache service started, as Android would. */
    static <T extends AudioCacheWorker> T handOn(Class<T> service) {
        // get() returns the worker instance, so a test can inspect it, as the save test does with
        // its foreground notification.
        return Robolectric.buildService(service, started(service)).create().startCommand(0, 1).get();
    }

    AudioCacheMap file(String filename) throws IOException {
        // Reads into a fresh map of the service's cache size, so the assertions see only what is
        // on disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.read(app, filename);
        return map;
    }

    void writeFile(String filename, String key) throws IOException {
        // Writes a file holding one item set to CANCELLED, so a later load can be recognised by
        // that status.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.setStatus(key, CacheItem.Status.CANCELLED);
        map.write(app, filename);
    }

    /** Makes filename current; it has no file yet. */
    void current(String filename) {
        // A name with no file makes the loader report ERROR. Awaiting that broadcast and then
        // clearing received keeps it out of the test's own checks.
        cache.get().switchCache(filename);
        handOn(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");
        broadcasts.received.clear();
    }

    @Test
    public void saveCacheWritesTheItemsThenLoadRestoresThem() throws IOException {
        // Count 4 and status ERROR are set together so that both can be checked after the round
        // trip.
        cache.get().setDownloadCountAndStatus("http://host/a.mp3", 4, CacheItem.Status.ERROR);
        cache.withIntent(new Intent("com.belvadex.player.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache")).startCommand(0, 1);
        AudioCacheSaver saver = handOn(AudioCacheSaver.class);
        assertEquals("saved.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saver is expected to run in the foreground, on the audio_cache notification channel.
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        assertEquals(4, file("saved.cache").getItem("http://host/a.mp3").downloadCount);

        // A new process loads it
        AudioCacheService.putCacheMap("saved.cache", null);
        // Created only now, after the save has finished, so this second service has to read the
        // saved file.
        loading.create().get().switchCache("saved.cache");
        handOn(AudioCacheLoader.class);
        assertEquals("saved.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.ERROR, loading.get().getItem("http://host/a.mp3").status);
        assertEquals(4, loading.get().getItem("http://host/a.mp3").downloadCount);

        // A LOAD_CACHE for a file that doesn't exist is expected to end in ERROR.
        cache.withIntent(new Intent("com.belvadex.player.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "nothing.cache")).startCommand(0, 2);
        handOn(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");
    }

    @Test
    public void switchCacheSavesTheFirstAndMakesTheSecondCurrent() throws IOException {
        // The second file exists beforehand with one CANCELLED item; the first has no file until
        // the switch saves it.
        writeFile("second.cache", "http://host/second.mp3");
        current("first.cache");
        cache.get().setStatus("http://host/first.mp3", CacheItem.Status.QUEUED);

        // A switch is expected to start both a saver for the current file and a loader for the new
        // one, and both broadcasts must arrive.
        cache.get().switchCache("second.cache");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        assertEquals("second.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        broadcasts.await(BROADCAST + "SAVED");
        // first.cache must hold only its own item. Afterwards the service holds the second file's
        // item but no longer the first file's.
        assertTrue(file("first.cache").contains("http://host/first.mp3"));
        assertFalse(file("first.cache").contains("http://host/second.mp3"));
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getItem("http://host/second.mp3").status);
        assertFalse(cache.get().isInCache("http://host/first.mp3"));
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentCanBeMadeAgain() throws IOException {
        writeFile("another.cache", "http://host/another.mp3");
        current("loading.cache");
        Broadcasts loaded = new Broadcasts("com.belvadex.player.AudioCacheLoader.broadcast.LOADED");
        // Loading the same non-current file twice, with start ids 1 and 2, must give LOADED each
        // time, so a finished load does not block a repeat.
        for (int startId = 1; startId <= 2; startId++) {
            loaded.received.clear();
            cache.withIntent(new Intent("com.belvadex.player.AudioCache.action.LOAD_CACHE")
                    .putExtra(EXTRA + "FILENAME", "another.cache")).startCommand(0, startId);
            handOn(AudioCacheLoader.class);
            loaded.await("com.belvadex.player.AudioCacheLoader.broadcast.LOADED");
        }
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNext() throws Exception {
        current("saving.cache");
        cache.get().setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        Intent save = new Intent("com.belvadex.player.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache.withIntent(save).startCommand(0, 1);
        // The short pause lets the save get under way before the change to b, which must then
        // count as not yet saved.
        Thread.sleep(5);
        cache.get().setStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        handOn(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");

        // Repeating the conditional save must start another saver for saving.cache because of the
        // change made to b.
        cache.withIntent(save).startCommand(0, 2);
        assertEquals("saving.cache", started(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeBringsInTheItemsOfAnotherFileAndDeletesIt() throws IOException {
        writeFile("other.cache", "http://host/other.mp3");
        current("mine.cache");
        cache.get().setStatus("http://host/mine.mp3", CacheItem.Status.QUEUED);

        // A merge is expected to load other.cache into the current cache while keeping the current
        // items, and afterwards to delete the file. The deletion is polled for rather than checked
        // once.
        cache.get().mergeWithCurrentCache("other.cache");
        handOn(AudioCacheLoader.class);
        assertEquals("other.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.get().isInCache("http://host/mine.mp3"));
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getItem("http://host/other.mp3").status);
        Broadcasts.waitUntil(() -> !app.getFileStreamPath("other.cache").exists());

        // With the file gone, a second merge must start no service at all.
        cache.get().mergeWithCurrentCache("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
