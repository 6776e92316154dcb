/*
 * Tests AudioCacheService through the object that a bound client gets from onBind: item status and
 * counts, listener and broadcast notifications, deletion of downloaded files, and eviction of
 * items past the cache size. bind creates the service afresh for each test and destroy ends it
 * afterwards. downloaded() prepares an item with a real empty file in the cache directory, so
 * deletion can be checked on disk.
 */
package com.belvadex.rayyan;

import static com.belvadex.rayyan.Broadcasts.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra prefixes shared with AudioCacheFilesTest, which imports them statically.
     */
    static final String BROADCAST = "com.belvadex.player.AudioCache.broadcast.";
    static final String EXTRA = "com.belvadex.player.extra.";

    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The unchecked cast is what a bound client does with the IBinder it receives.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** An item that the service has queued for download and that is marked downloaded, with its file. */
    static File downloaded(AudioCacheService service, String uri) throws IOException {
        // download must accept the URI. The empty file is then created at getPath, so the delete
        // tests can watch it vanish.
        assertTrue(service.download(uri));
        File file = new File(service.getPath(uri));
        new FileOutputStream(file).close();
        service.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        List<String> heard = new ArrayList<>();
        // The listener records each change it hears as the key followed by the status name.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE");
        service.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        service.setDownloadCountAndStatus("http://host/a.mp3", 2, CacheItem.Status.DOWNLOADING);
        service.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADING);
        service.setDownloaded("http://host/a.mp3", true);
        service.setDownloadCount("http://host/a.mp3", 3);

        assertTrue(service.isInCache("http://host/a.mp3"));
        assertFalse(service.isInCache("http://host/b.mp3"));
        assertTrue(service.isDownloaded("http://host/a.mp3"));
        assertEquals(3, service.getItem("http://host/a.mp3").downloadCount);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://host/a.mp3").status);
        // An item never set reads as READY rather than null, even though isInCache is false for
        // it.
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/b.mp3").status);
        // Only two of the five calls reach the listener: QUEUED, then a single DOWNLOADING. The
        // downloaded flag and the download count set afterwards add no entry.
        assertEquals(Arrays.asList("http://host/a.mp3 QUEUED", "http://host/a.mp3 DOWNLOADING"), heard);
        // Status broadcasts are polled for until both have arrived; the second carries DOWNLOADING
        // and the item's URI.
        waitUntil(() -> broadcasts.received.size() == 2);
        assertEquals("DOWNLOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", broadcasts.received.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteIntentDeletesTheDownloadedFile() throws IOException {
        File file = downloaded(service, "http://host/music/song.mp3");
        // The cache file is named after the last path segment of the URI.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertEquals("song.mp3", service.getFileName("http://host/music/song.mp3"));
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED");
        Intent delete = new Intent("com.belvadex.player.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", "http://host/music/song.mp3");
        // DELETE is sent as a start command. The DELETED broadcast carries both the URI and the
        // path of the deleted file.
        controller.withIntent(delete).startCommand(0, 2);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals("http://host/music/song.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded("http://host/music/song.mp3"));

        // Downloaded again, but its file is gone: only reset
        service.setDownloaded("http://host/music/song.mp3", true);
        // A second DELETE must clear the flag without broadcasting again, so received still holds
        // one broadcast.
        controller.withIntent(delete).startCommand(0, 3);
        assertFalse(service.isDownloaded("http://host/music/song.mp3"));
        waitUntil(() -> true);
        assertEquals(1, broadcasts.received.size());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillBroadcast() throws IOException {
        File file = downloaded(service, "http://host/music/song.mp3");
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED");
        // deleteDownload must return true. Destroying the service right after it must stop neither
        // the broadcast nor the removal of the file.
        assertTrue(service.deleteDownload("http://host/music/song.mp3"));
        controller.destroy();

        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void itemsPastTheSizePushOutTheLeastRecentlyUsed() throws IOException {
        service.setStatus("http://host/older.mp3", CacheItem.Status.QUEUED);
        File file = downloaded(service, "http://host/newer.mp3");
        // Fills the cache exactly: older, newer and fillers numbered from 2 to size minus 1. With
        // a size of 5, that is older, newer, filler2, filler3 and filler4.
        for (int i = 2; i < AudioCacheService.cacheSize(); i++) service.setStatus("filler" + i, CacheItem.Status.QUEUED);
        // Reading older makes it recently used, leaving newer as the least recently used item.
        service.getItem("http://host/older.mp3");
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED");

        // One item past the size pushes newer out, and its downloaded file is deleted and
        // announced like a DELETE.
        service.setStatus("one more", CacheItem.Status.QUEUED);
        assertTrue(service.isInCache("http://host/older.mp3"));
        assertFalse(service.isInCache("http://host/newer.mp3"));
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertNull(AudioCacheService.getCacheMap(""));
    }
}
