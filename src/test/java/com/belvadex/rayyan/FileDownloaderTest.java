/*
 * Exercises the download path from AudioCacheService through FileDownloader against a local HTTP
 * server. A test sends a DOWNLOAD command to the cache service and takes the intent that service
 * started for FileDownloader from Robolectric's started-service record. It then runs
 * FileDownloader with that intent and checks the broadcasts, files, cache item status and
 * notifications. The server picks its answer by path prefix: /page is HTML, /missing is 404, /slow
 * sends half of a 20000-byte body and holds until slowRelease opens, and any other path returns
 * SONG.
 */
package com.belvadex.rayyan;

import static com.belvadex.rayyan.AudioCacheServiceTest.BROADCAST;
import static com.belvadex.rayyan.AudioCacheServiceTest.EXTRA;
import static com.belvadex.rayyan.Broadcasts.started;
import static com.belvadex.rayyan.Broadcasts.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The body of every ordinary path. Its length is also the declared Content-Length.
     */
    static final byte[] SONG = "the song's bytes".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A count of one: the first countDown lets every held /slow response finish, and later
     * countDowns change nothing.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    HttpServer server;
    ServiceController<AudioCacheService> cache;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a /slow request held on one thread does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
            // The content type is set before the status, so /page answers 200 yet is marked
            // text/html, which the error test expects to be refused.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Declares 20000 bytes but sends 10000 and flushes. The client can count progress
                // while the handler waits up to 10 s on the latch before sending the rest.
                exchange.sendResponseHeaders(200, 20000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[10000]);
                out.flush();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {}
                out.write(new byte[10000]);
            } else {
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            }
            exchange.close();
        });
        server.start();
        // One service instance per test: every DOWNLOAD command and cancel in a test goes through
        // it.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void stop() {
        // Releases any held /slow response before the server stops, so its handler does not sit
        // out the 10 s wait.
        slowRelease.countDown();
        server.stop(0);
        cache.destroy();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void download(String uri, Intent... extras) {
        Intent intent = new Intent("com.belvadex.player.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        // putExtras copies each given intent's extras onto the command, which is how the autoplay
        // options are added.
        for (Intent extra : extras) intent.putExtras(extra);
        cache.withIntent(intent).startCommand(0, 1);
    }

    /** Hands FileDownloader the intent the cache service started, on its worker thread. */
    ServiceController<FileDownloader> downloader() {
        // started throws unless the cache service has already started FileDownloader, so download
        // must be called first.
        return Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
    }

    @Test
    public void downloadsAUriIntoTheCacheFolder() throws Exception {
        // Built before the download, so the early DOWNLOADING broadcast is recorded too.
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // After the download finishes, the autoplay PendingIntent is expected to have been sent,
        // which shows up as a broadcast with the action "autoplay".
        download(url("/music/song.mp3"), new Intent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        downloader();

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        // The file is named after the last path segment, "song.mp3", inside the cache directory.
        File file = new File(cache.get().getCacheDirectory(), "song.mp3");
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(url("/music/song.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // Index 0 shows DOWNLOADING came before any other recorded broadcast.
        assertEquals(BROADCAST + "DOWNLOADING", broadcasts.received.get(0).getAction());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.get().getItem(url("/music/song.mp3")).status);
        assertTrue(cache.get().isDownloaded(url("/music/song.mp3")));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A repeat request for a downloaded URI is answered with ALREADY_IN_CACHE without running
        // a downloader, and no foreground notification is raised.
        download(url("/music/song.mp3"));
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(cache.get()).getLastForegroundNotification());
    }

    @Test
    public void progressUpdatesTheDownloadNotification() {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED");
        download(url("/slow.mp3"));
        downloader();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero means the first 10000 bytes have been counted while the server holds
        // the rest.
        waitUntil(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("slow.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum comes from the declared Content-Length of 20000.
        assertEquals(20000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // At most 10000, since the server has sent only the first half.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) <= 10000);

        slowRelease.countDown();
        broadcasts.await(BROADCAST + "DOWNLOADED");
        // A length of 20000 shows both halves were written to the cached file.
        assertEquals(20000, new File(cache.get().getPath(url("/slow.mp3"))).length());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorEndsInError() {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "ERROR");
        // The list is cleared on each pass, so await finds this URI's ERROR and not the one from
        // the previous pass.
        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            broadcasts.received.clear();
            download(uri);
            downloader();
            Intent error = broadcasts.await(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // For the HTML page the message must name text/html, and for the missing file it must
            // name 404. The message is passed to assertTrue so it shows on failure.
            assertTrue(message, message.contains(uri.endsWith("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, cache.get().getItem(uri).status);
            // No file, partial or empty, may be left at the cache path after an error.
            assertFalse(new File(cache.get().getPath(uri)).exists());
        }
    }

    @Test
    public void cancelEndsAQueuedOrRunningDownload() {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE");
        // Queued: the CANCEL reaches the downloader before it takes the download
        download(url("/music/song.mp3"));
        // The download's intent is taken before cancelling. The intent taken on the next call is
        // then the one cancelDownload started.
        Intent queued = started(FileDownloader.class);
        cache.get().cancelDownload(url("/music/song.mp3"));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, queued).create();
        // The CANCEL is delivered with startId 2 before handleIntent runs the queued download, so
        // the downloader learns of it before it starts.
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
        downloader.handleIntent();
        waitUntil(() -> cache.get().getItem(url("/music/song.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.get().getPath(url("/music/song.mp3"))).exists());

        // Running: cancelled while its first bytes are in
        download(url("/slow.mp3"));
        ServiceController<FileDownloader> running = downloader();
        // Waits until the download is running and has written bytes, while the server holds the
        // second half.
        waitUntil(() -> cache.get().getItem(url("/slow.mp3")).status == CacheItem.Status.DOWNLOADING
                && new File(cache.get().getPath(url("/slow.mp3"))).length() > 0);
        cache.get().cancelDownload(url("/slow.mp3"));
        // The cancel reaches the running service through startCommand while its worker is still
        // waiting on the held transfer.
        running.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Releasing the server lets the blocked read return, so the running download can end on
        // the cancel.
        slowRelease.countDown();
        waitUntil(() -> cache.get().getItem(url("/slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.get().getPath(url("/slow.mp3"))).exists());
    }

    @Test
    public void aDownloadThatFinishesAfterASwitchIsWrittenIntoItsFormerFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED");
        // Switching starts AudioCacheLoader with the file name. started consumes that start, so
        // the next call to started finds the downloader.
        cache.get().switchCache("former.cache");
        assertEquals("former.cache", started(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        download(url("/music/song.mp3"), new Intent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // This intent is taken while former.cache is the active cache, before the switch below.
        Intent stamped = started(FileDownloader.class);
        cache.get().switchCache("later.cache");

        Robolectric.buildService(FileDownloader.class, stamped).create().startCommand(0, 1);
        // This waits for FileDownloader's own DOWNLOADED action, which is a different string from
        // the cache service's BROADCAST one.
        new Broadcasts("com.belvadex.player.FileDownloader.broadcast.DOWNLOADED")
                .await("com.belvadex.player.FileDownloader.broadcast.DOWNLOADED");
        // The cache's DOWNLOADED broadcast is awaited only after AudioCacheFilesTest.handOn has
        // been called with AudioCacheUpdater.
        AudioCacheFilesTest.handOn(AudioCacheUpdater.class);
        assertEquals(url("/music/song.mp3"), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // former.cache is read from storage into a fresh map to show the item was recorded there.
        // The live cache, now on later.cache, does not hold it.
        AudioCacheMap former = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        former.read(app, "former.cache");
        assertTrue(former.isDownloaded(url("/music/song.mp3")));
        assertFalse(cache.get().isInCache(url("/music/song.mp3")));
    }

    @Test
    public void aDownloadThatFailsAfterASwitchEndsItsNotification() {
        cache.get().switchCache("left.cache");
        download(url("/missing.mp3"));
        // A foreground notification is up while the download is pending.
        assertNotNull(shadowOf(cache.get()).getLastForegroundNotification());
        Intent stamped = started(FileDownloader.class);
        cache.get().switchCache("right.cache");

        Robolectric.buildService(FileDownloader.class, stamped).create().startCommand(0, 1);
        new Broadcasts("com.belvadex.player.FileDownloader.broadcast.ERROR")
                .await("com.belvadex.player.FileDownloader.broadcast.ERROR");
        // The error must still clear the foreground notification, even though the active cache
        // changed before the download ran.
        assertNull(shadowOf(cache.get()).getLastForegroundNotification());
    }
}
