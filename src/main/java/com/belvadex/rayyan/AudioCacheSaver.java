/*
 * Saves the map registered under the request's FILENAME back to that same file while showing the
 * saving notification, then broadcasts SAVED or ERROR with the request's extras. When no map is
 * registered, the answer is ERROR and the file is never opened; a write failure is printed and
 * also gives ERROR.
 */
package com.belvadex.rayyan;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under a file name to that file, in the foreground,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String BROADCAST_PREFIX = "com.belvadex.player.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(answer(BROADCAST_PREFIX + result, intent));
    }
}
