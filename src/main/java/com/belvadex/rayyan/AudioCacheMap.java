/*
 * Keeps the download state of each URI in a LinkedHashMap ordered by access, so every get or put
 * makes a key the most recent. Past the limit, the eviction hook drops the least recent item and
 * deletes its downloaded file on a background task. Getters and setters synchronize on the map
 * object itself; setters create a missing item, while getters hand out a blank CacheItem without
 * storing it. write and read keep the map in a private app file in one fixed field order, and
 * mergeFrom folds another map in.
 */
package com.belvadex.rayyan;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: key (the URI) -> CacheItem, holding at most size items. Past that the least
 * recently used item is dropped, and its file deleted when it was downloaded.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Has a limit of 0, so any item put into it is evicted at once and it stays empty; the player
     * screens use it only for getDirectory, which reads no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per change into a local by setDownloadCountAndStatus; it is volatile so a listener
     * set on another thread is seen.
     */
    public volatile CacheCallbacks.StatusListener statusListener;
    /**
     * Read when a delete finishes, not when the item is evicted, so the listener current at that
     * moment is the one told.
     */
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, not insertion: get and put move a key
        // to the end, while containsKey and iteration do not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() is the LinkedHashMap's count and size is the limit. With limit 2 and keys
                // a then b, putting c gives 3 > 2, so a, the least recently touched, is removed.
                if (size() <= size) return false;
                // Key and path are copied into finals because the entry is gone by the time the
                // delete completes.
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                // Only a file that was downloaded and has a non-empty path is deleted; for any
                // other item the entry just goes.
                if (eldest.getValue().downloaded && path.length() > 0) {
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public void onComplete(boolean success) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) listener.onDeleted(key, path, success);
                        }
                    }).execute(path);
                }
                // Returning true removes the eldest entry even when no file is deleted.
                return true;
            }
        };
    }

    /**
     * The folder the audio files go to.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the directory named after the URI's file name.
     */
    public String createPath(String uri) {
        return new File(getDirectory(), AudioCacheService.fileNameOf(uri)).getPath();
    }

    /**
     * get counts as an access, so even a read makes the key most recent. A missing key yields a
     * blank item with status READY and an empty path, and that item is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers hold the lock; the put here may evict another item.
     */
    private CacheItem itemToSet(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the access order.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setPath(String key, String path) {
        itemToSet(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemToSet(key).downloaded = downloaded;
    }

    public synchronized void setDownloadCount(String key, int downloadCount) {
        itemToSet(key).downloadCount = downloadCount;
    }

    /**
     * Keeps the stored download count, which is 0 for a missing key. The read and the write take
     * the lock separately.
     */
    public void setStatus(String key, CacheItem.Status status) {
        setDownloadCountAndStatus(key, getItem(key).downloadCount, status);
    }

    /**
     * The statusListener is told when the status changes.
     */
    public void setDownloadCountAndStatus(String key, int downloadCount, CacheItem.Status status) {
        boolean changed;
        // The comparison and the assignment share one lock, so when two threads set the same
        // status only the first sees a change.
        synchronized (this) {
            CacheItem item = itemToSet(key);
            item.downloadCount = downloadCount;
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock, so it may call back into this map. The volatile
        // field is read once, so the null check and the call see the same listener.
        CacheCallbacks.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * The other map's items are put in this one, replacing those under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The items are copied under other's lock and then put under this one, so no thread holds
        // both monitors and two maps merging into each other cannot wait on each other. The
        // CacheItem objects are shared, not copied, so later field changes show in both maps.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Entries go in other's access order, so other's most recent items end up most recent
            // here; past the limit the oldest are evicted, along with their downloaded files.
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the items, least recently used first, to the named file of the app's private files.
     */
    public void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The lock is held for the whole loop, so no setter changes the map during iteration,
            // which would throw ConcurrentModificationException. Iterating does not change the
            // access order.
            synchronized (this) {
                // The layout is the item count, then for each item the key, status name and path
                // as modified UTF-8, the downloaded flag and the count. read must follow the same
                // order.
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.downloadCount);
                }
            }
        } finally {
            // Closing flushes the buffered bytes to the file, and it also runs when writing fails.
            out.close();
        }
    }

    /**
     * Reads the items that write wrote; FileNotFoundException when there is no such file.
     */
    public void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of 0 or less reads no items; a file shorter than its count ends in
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                // valueOf throws IllegalArgumentException for a name not in Status, and the catch
                // below turns it into an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.downloadCount = in.readInt();
                synchronized (this) {
                    // Items come least recent first, so putting them in file order restores the
                    // saved order. Keys already present are replaced, and items put before a
                    // failure stay. If the file holds more than the limit, the oldest are evicted
                    // and their downloaded files deleted.
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        } finally {
            in.close();
        }
    }
}
