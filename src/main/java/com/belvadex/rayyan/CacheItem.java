/*
 * A mutable record of one cached URI; AudioCacheMap changes its fields only under its own lock.
 */
package com.belvadex.rayyan;

/**
 * One item of an AudioCacheMap: its status, the path of its file, whether that file was
 * downloaded, and how many times it was.
 */
public class CacheItem {

    /**
     * These names are what write stores, so renaming one makes read reject files written before
     * the rename.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean downloaded;
    public int downloadCount;

    /**
     * The item given for a key the cache lacks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
