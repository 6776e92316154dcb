/*
 * Streams an HTTP(S) response into a file on the IntentService worker thread, one request after
 * another, and reports through local broadcasts that carry the request's extras. A CANCEL is not
 * queued work. onStartCommand, on the main thread, records its time in cancelTimes before the
 * intent is queued. The download checks that map before connecting, before each chunk and at the
 * end. An error or a cancel deletes the target file before the answer is sent.
 */
package com.belvadex.rayyan;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one download after another, and answers with the
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. A failed or cancelled
 * download leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String ACTION_CANCEL = "com.belvadex.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.belvadex.player.FileDownloader.broadcast.";
    /**
     * PROGRESS is sent at most about four times a second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set on the main thread as a CANCEL arrives, read by the download on the worker thread: the
     * URI -> the TIMESTAMP of its latest CANCEL.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /**
     * A CANCEL is taken in here, so that it reaches a download that is queued or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE and so cancels every download of
            // that URI, whatever its stamp; a later CANCEL replaces the earlier one.
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE));
        }
        // IntentService still queues the CANCEL, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled by a CANCEL of its URI stamped no earlier than the download.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // For example, a CANCEL stamped 500 stops a download stamped 400 or 500 but not one
        // stamped 600. A request without TIMESTAMP counts as 0, so any CANCEL of its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // A cancel that came while this request was queued gets CANCELLED before any connection is
        // made or the file is created.
        if (isCancelled(request)) {
            send(answer(BROADCAST_PREFIX + "CANCELLED", request));
            return;
        }
        send(answer(BROADCAST_PREFIX + "DOWNLOADING", request));
        boolean done;
        try {
            done = download(request, file);
        } catch (IOException e) {
            // Any partial file is removed; for a file that was never created, delete just returns
            // false.
            file.delete();
            send(answer(BROADCAST_PREFIX + "ERROR", request)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
            return;
        }
        // A download cancelled midway has its partial file dropped.
        if (!done) file.delete();
        send(answer(BROADCAST_PREFIX + (done ? "DOWNLOADED" : "CANCELLED"), request));
    }

    /**
     * Returns false when the download was cancelled before it finished.
     */
    private boolean download(Intent request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes of 400 and above fail before the file is opened, so no file is created for
            // them.
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" gives "audio/mpeg", which is matched against
            // UNACCEPTABLE_MIME_TYPES; a missing type gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the length is unknown, and PROGRESS then carries -1
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting from 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream creates the file or truncates an existing one.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The check comes before writing each chunk, so a cancel stops the loop within
                    // one read.
                    if (isCancelled(request)) return false;
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        send(answer(BROADCAST_PREFIX + "PROGRESS", request)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams are closed on every exit, including the early return for a cancel.
                out.close();
                in.close();
            }
            // A cancel that arrives after the last chunk but before this check still counts, and
            // the complete file is then deleted.
            return !isCancelled(request);
        } finally {
            // Disconnecting also runs when the response code or content type check throws.
            connection.disconnect();
        }
    }
}
