/*
 * Loads one named cache file into a fresh map that is sized by AudioCacheService.cacheSize(). It
 * then answers with a local broadcast that carries the request's extras, FILENAME among them. The
 * map is registered only when the whole file was read, so a missing, truncated or foreign file
 * leaves any map already registered under that name as it was.
 */
package com.belvadex.rayyan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name before it answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    private static final String BROADCAST_PREFIX = "com.belvadex.player.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        String result = "LOADED";
        try {
            cache.read(this, filename);
            AudioCacheService.putCacheMap(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        send(answer(BROADCAST_PREFIX + result, intent));
    }
}
