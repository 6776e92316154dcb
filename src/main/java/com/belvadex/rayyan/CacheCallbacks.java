/*
 * Lets a bound client of AudioCacheService hear the status changes of cache items through
 * StatusListener.
 */
package com.belvadex.rayyan;

/**
 * What a bound client of AudioCacheService can hand it.
 */
public interface CacheCallbacks {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The listener is told of every status change of the current cache; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
