/*
 * Marks one key as downloaded in a named cache file, as a foreground worker, and broadcasts SAVED
 * or ERROR with the request's extras. It prefers the map AudioCacheService has registered under
 * that name, so the in-memory state and its status listener see the change. Otherwise it reads the
 * file into an unregistered map, which lives only until it is written back.
 */
package com.belvadex.rayyan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download in a cache file that is not the current one: the map registered under that
 * name, else the file's, else a new one, is updated and written to the file, in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final String ACTION_SET_DOWNLOADED = "com.belvadex.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.belvadex.player.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file is written
                }
            }
            // The path is set first, then the flag, then the status, so a status listener that
            // hears DOWNLOADED finds the item already holding its path and flag. setStatus keeps
            // the stored download count.
            cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(answer(BROADCAST_PREFIX + result, intent));
    }
}
