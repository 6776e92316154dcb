/*
 * Base class of the cache workers. IntentService runs onHandleIntent on one worker thread, one
 * intent at a time, and stops itself when the queue is empty. A foreground subclass shows the
 * saving notification from creation to destruction. answer and send turn a request into a local
 * broadcast for the app's receivers.
 */
package com.belvadex.rayyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService that AudioCacheService hands work to: it works off the main thread, one
 * intent after another, and answers with local broadcasts that carry the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Prefix of the extras of requests and answers; answer copies them all, so each broadcast
     * carries the request's FILENAME, KEY or URI.
     */
    static final String EXTRA_PREFIX = "com.belvadex.player.extra.";

    private final boolean foreground;

    /**
     * A foreground one is started with startForegroundService: it stays in the foreground, on
     * AudioCacheService's "audio_cache" channel, until it has done its work and is destroyed.
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // Called in onCreate, before any intent is handled, because a service started with
            // startForegroundService must call startForeground soon after it starts.
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        if (foreground) stopForeground(true);
        super.onDestroy();
    }

    final Intent answer(String action, Intent request) {
        // CATEGORY_DEFAULT is added, so a receiver's filter must list that category too in order
        // to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent answer) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
