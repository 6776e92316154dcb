/*
 * Keeps one in-memory audio cache map as the current cache, keyed by source URI, and coordinates
 * downloading into it, saving it and loading other cache files through separate services that
 * answer over local broadcasts. Requests arrive as onStartCommand actions or through bound calls
 * to the public methods. Download requests go to FileDownloader, and its broadcasts update item
 * status, the pending-key set and the foreground notification. Each status change marks activity,
 * so saveIfChanged writes the map through AudioCacheSaver when the last download finishes or the
 * service is destroyed. A static name-to-map registry lets the saver and loader find map objects
 * by file name. onCreate must run first, because it creates the broadcast manager and the four
 * receivers that every other path depends on.
 */
package com.belvadex.rayyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents, and as a bound service, whose binder
 * wraps this instance so clients call the public methods directly.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static int cacheSize() { return 1024; }

    /**
     * Set by markActivity on every status change reported by the current map and on every
     * completed load; hasChanged compares it with lastSavedTime.
     */
    private long lastActivityTime;
    /**
     * Moved only by markSaved, to the start time of the save that finished, not to the time it
     * finished.
     */
    private long lastSavedTime;
    /**
     * Name of the cache file the current map belongs to. It is empty until a cache is first
     * selected, and it is stamped into download and cancel intents so their answers can be matched
     * after a switch.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this name is loaded once the running save answers, and it is cleared
     * whenever that name is loaded.
     */
    private String queuedFilename = "";
    /**
     * Keys handed to the downloader whose result has not yet been handled. The field goes back to
     * null when the set empties, so every reader must treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startForegroundNotification calls minus finishDownload calls, clamped at zero; the
     * service leaves the foreground when it reaches zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. A second save of the same name is refused while it is
     * set, and the saver receiver ignores answers for any other name.
     */
    private String savingFilename;
    /**
     * Wall-clock time at which the current save was started; markSaved copies it into
     * lastSavedTime.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the ordinary load in flight, or empty. Merge loads started by mergeWithCurrentCache
     * never set it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created in onCreate; all receivers register with it and all outgoing broadcasts go through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional outside listener, set through setStatusListener; cacheStatusListener forwards to it
     * after broadcasting.
     */
    private CacheCallbacks.StatusListener statusListener;

    /**
     * Handed to every map made current, so a file deletion done by the map becomes a DELETED
     * broadcast on success or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean success) {
            if (success) broadcastDeleted(filename, path);
            else {
                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate only if it is null or the EMPTY sentinel, and set to null in onDestroy,
     * which is why the public accessors check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(cacheSize(), deleteListener);

    /**
     * Attached to whichever map is current. Each change marks activity, which makes hasChanged
     * true, then broadcasts STATUS_CHANGE and finally calls the outside listener if one is set.
     */
    private CacheCallbacks.StatusListener cacheStatusListener = new CacheCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            markActivity();
            broadcastStatusChange(filename, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Each call counts one more active download and re-posts the same notification id, so repeated
     * calls replace the one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Does nothing unless all three strings are non-empty. It starts AudioCacheUpdater as a
     * foreground service to write a finished download into the named cache file.
     */
    private void startUpdater(final String audioCacheFilename,
                              final String key,
                              final String path,
                              final Intent downloaderIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.belvadex.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloaderIntent != null) {
                        // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first so that the three explicit extras set next override any of
                        // the same name.
                        intent.putExtras(downloaderIntent.getExtras());
                    }
                    intent.putExtra("com.belvadex.player.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    intent.putExtra("com.belvadex.player.extra.KEY", key);
                    intent.putExtra("com.belvadex.player.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Static and lazily created, so it outlives any one service instance. Other components find a
     * map through it by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cache != null) cacheMaps.put(filename, cache);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0
                && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets the flag "notfound_" plus the name in the private "AudioCacheService" preferences, and
     * mergeWithCurrentCache skips names carrying it. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name, then passes only the name to the saver, which must look
     * the map up in the registry. A request for the name already being saved is dropped. A
     * different name replaces savingFilename, so the earlier save's answer is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader as an ordinary service and skips a name already loading; the result
     * arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * With no registered map, a fresh empty map is made current, registered and loaded, and the
     * LOADED answer calls back here with merging on. For example, after switchCache("b") makes an
     * empty map current, LOADED "b" finds the registered map for "b", and mergeFrom runs only if
     * that map is no longer the same object as the current one.
     */
    private void selectCache(String filename, boolean mergeOldCache) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(cacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, currentCache);
            loadCache(filename);
        } else {
            // A reused map is given this service's listeners, so its later status changes and
            // deletions are reported here.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (mergeOldCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    // Merges the loaded cache into the current one and deletes its file
    private boolean mergeCache(String filename) {
        // Skips the current name. The registered map for the name takes over as current after
        // mergeFrom is called on it with the old current map, and it is registered under
        // currentFilename. It returns true only when a registered map was found.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCacheMap(filename);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // The loaded map now belongs to the current name, so a later lookup of
                // currentFilename finds it.
                putCacheMap(currentFilename, currentCache);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs on a background task, and its outcome is not reported.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean success) {
                            // The result is not needed here
                        }
                    });
                    task.execute(path);
                }
                // Flagged so that mergeWithCurrentCache will not ask the loader for this name
                // again.
                markNotFound(this, filename);
                // The registry is known to exist here, because getCacheMap just returned a map
                // from it.
                cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * lastSavedTime advances only on a matching SAVED broadcast, to the time that save started. A
     * cancelled or failed save leaves hasChanged true, so a later call tries again.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            // startSaver ignores an empty currentFilename, so nothing is saved before a cache has
            // been selected.
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given name even if it differs from currentFilename;
     * switchCache relies on this to save the outgoing map under its old name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * A set, so adding a key already pending changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removing an absent key is harmless; the set is dropped when it becomes empty.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Changes made after the save started, while it ran, still count as unsaved.
     */
    private void markSaved() {
        // Example: a save starts at 100 ms, a status change lands at 150 and SAVED arrives at 200.
        // lastSavedTime becomes 100, which is below 150, so hasChanged stays true.
        lastSavedTime = savingStartTime;
    }

    private boolean hasChanged() {
        // Strictly greater, so activity in the same millisecond a save started counts as saved.
        // Both fields start at zero, so nothing is saved before the first activity.
        return lastActivityTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; later calls set content text and progress on this same builder,
        // so those values carry into the next notification. The channel id matches the channel
        // created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: two downloads raise the count to 2. The first finish leaves 1 and the notification
     * stays; the second reaches 0, saves if changed and removes the notification. Extra calls are
     * absorbed by the clamp.
     */
    private void finishDownload() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; this low-importance channel has no
        // lights, vibration or badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Normally the field initializer already created the map, so this only catches a missing
        // map or the EMPTY sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // The map created at construction has no status listener until this line, so status
        // changes are broadcast only from here on.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered at most once, and the null check pairs with onDestroy, which
        // nulls each field after unregistering it.
        if (downloaderReceiver == null) {
            // Listens for all five downloader events; FileDownloaderReceiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.belvadex.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvadex.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvadex.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvadex.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvadex.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvadex.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvadex.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvadex.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Saving and loading state is reset together with registering the receiver that clears
            // it.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvadex.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvadex.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvadex.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvadex.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        // The updater handles results for cache files other than the current one; see
        // startUpdater.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvadex.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvadex.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvadex.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so answers that arrive afterwards are dropped.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFilename was reset, so a save already in flight cannot block this final
        // save. Its SAVED answer will not reach this instance.
        saveIfChanged();
        // Listeners are detached, so a map that stays in the registry no longer calls back into a
        // destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Keeps the part after the last '/', or after the last '\' if there is no '/', and maps null
     * to "". Examples: "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", "a\b/c" gives "c", and
     * "name" stays "name".
     */
    static String fileNameOf(String fullPath) {
        if (fullPath == null) fullPath = "";
        else {
            int pos = fullPath.lastIndexOf('/');
            if (pos < 0) pos = fullPath.lastIndexOf('\\');
            if (pos >= 0) fullPath = fullPath.substring(pos + 1);
        }
        return fullPath;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running and created; unknown actions
        // are ignored.
        if (action.equals("com.belvadex.player.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.belvadex.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
            // An empty FILENAME falls back to the current name. If both are empty, startSaver
            // receives an empty or null name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only if there was activity after the last
            // finished save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.belvadex.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) saveCache(filename);
        } else if (action.equals("com.belvadex.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loading the current name again leads, on LOADED, to selectCache with merging on.
            loadCache(filename);
        } else if (action.equals("com.belvadex.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.belvadex.player.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belvadex.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belvadex.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvadex.player.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.belvadex.player.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
            deleteDownload(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk (status READY
     * plus an ALREADY_IN_CACHE broadcast), or when it was handed to the downloader. It returns
     * false with no map, an empty URI or no network. An entry marked downloaded whose file is gone
     * is downloaded again.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite && currentCache.isDownloaded(uri)) {
                    final String path = currentCache.getPath(uri);
                    if (new File(path).exists()) {
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }
                if (NetworkChecker.isConnected()) {
                    // Status, directory and path are set before the intent is built, because the
                    // target path is read back from the map.
                    currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                    new File(currentCache.getDirectory()).mkdirs();
                    String path = currentCache.createPath(uri);
                    currentCache.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.belvadex.player.extra.FROM_URI", uri);
                    intent.putExtra("com.belvadex.player.extra.TO_PATH", currentCache.getPath(uri));
                    intent.putExtra("com.belvadex.player.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.belvadex.player.extra.AUTOPLAY", autoplay);
                    // The current cache name travels with the download so its answer can be routed
                    // to the right cache even after a switch.
                    intent.putExtra("com.belvadex.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.belvadex.player.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.belvadex.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the caller's overwrite flag
                    // only skips the already-in-cache check above.
                    intent.putExtra("com.belvadex.player.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.belvadex.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Foreground is entered and one download counted only for a download that is
                    // handed to the downloader, whose answer finishes it.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    startForegroundNotification(builder.setContentText("").build());
                    startService(intent);
                    // Marked pending last; isPending at the top then makes repeat requests return
                    // true until a result clears the key.
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a network connection even though it only deletes a local file. It returns true
     * whenever the entry is marked downloaded, even if the path is empty and nothing is done, and
     * returns false otherwise.
     */
    public final boolean deleteDownload(final String uri) {
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkChecker.isConnected()) {
                    if (currentCache.isDownloaded(uri)) {
                        final String path = currentCache.getPath(uri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The file is deleted on a background task, and the map is updated
                                // only in the callback, after a successful delete.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            // currentCache is null once the service is destroyed
                                            if (currentCache != null) {
                                                currentCache.setDownloaded(uri, false);
                                                currentCache.setStatus(uri, CacheItem.Status.READY);
                                            }
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // A file already gone is treated as deleted at once, with no
                                // DELETED broadcast; only the map's own status reporting runs.
                                currentCache.setDownloaded(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The downloader answers with a CANCELLED broadcast,
     * whose handler ends the foreground count for the item.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.belvadex.player.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.belvadex.player.extra.FROM_URI", uri);
                intent.putExtra("com.belvadex.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belvadex.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * This and the following accessors return defaults ("", false, an empty item) or do nothing
     * when currentCache is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final void setDownloadCount(String key, int downloadCount) {
        if (currentCache != null) {
            currentCache.setDownloadCount(key, downloadCount);
        }
    }

    public final void setDownloaded(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, cached);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setDownloadCountAndStatus(String key, int downloadCount, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setDownloadCountAndStatus(key, downloadCount, status);
        }
    }

    public final CacheItem getItem(String key) {
        // CacheItem.empty() stands in when there is no current map.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        return currentCache != null && currentCache.contains(key);
    }

    public final String getPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    final boolean isPending(String key) {
        // A null key or the absent, null set both mean not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Every downloader broadcast carries the URI key and the cache file name stamped when the
     * download was started. An event is applied to the current map when that stamp equals
     * currentFilename or when the key already exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.belvadex.player.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.belvadex.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download reported as running is added to the pending set even if it was
                    // not started here, so repeat requests for it are ignored.
                    if (isCurrentFilename || currentCache.contains(key)) {
                        final String path = intent.getStringExtra("com.belvadex.player.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.belvadex.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(key)) {
                        final String path = intent.getStringExtra("com.belvadex.player.extra.TO_PATH");
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.belvadex.player.extra.AUTOPLAY", false);
                        // Autoplay fires only for downloads stamped with the current cache; others
                        // get it from the updater path below.
                        if (autoplay && isCurrentFilename) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvadex.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Read before removePending, which erases the evidence, so that
                        // finishDownload runs only for downloads this service was counting.
                        boolean wasPending = isCurrentFilename || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // A result stamped with another cache file goes to the updater, which writes
                    // it into that file and autoplays. If the key is also in the current cache,
                    // both paths run.
                    if (!isCurrentFilename) {
                        final String path = intent.getStringExtra("com.belvadex.player.extra.TO_PATH");
                        startUpdater(audioCacheFilename, key, path, intent);
                    }
                }
            }
            // Updates the foreground notification in place, because the same notification id is
            // used. When TOTAL_BYTES is missing the total is 0, and the platform then shows no
            // progress bar.
            if ("com.belvadex.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(key)) {
                        final long progress = intent.getLongExtra("com.belvadex.player.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.belvadex.player.extra.TOTAL_BYTES", 0);
                        final String displayName;
                        final String path = intent.getStringExtra("com.belvadex.player.extra.TO_PATH");
                        if (path != null) {
                            displayName = fileNameOf(path);
                        } else displayName = "";
                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets status CANCELLED and ends the foreground count only for downloads that were
            // counted here.
            if ("com.belvadex.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean wasPending = isCurrentFilename || isPending(key);
                        if (wasPending) {
                            removePending(key);
                            finishDownload();
                        }
                    } else if (isPending(key)) {
                        // Stamped with a cache file switched away from, which had the key
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            if ("com.belvadex.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Sets status ERROR. A non-empty message is passed on in an ERROR broadcast
                    // naming the key; otherwise the generic ERROR broadcast with an empty FILE is
                    // sent.
                    if (isCurrentFilename || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        final String error = intent.getStringExtra("com.belvadex.player.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.belvadex.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.belvadex.player.extra.FILE", key);
                            errorIntent.putExtra("com.belvadex.player.extra.ERROR_MESSAGE", error);
                            broadcastIntent(errorIntent);
                        } else broadcastError();
                        boolean wasPending = isCurrentFilename || isPending(key);
                        if (wasPending) {
                            removePending(key);
                            finishDownload();
                        }
                    } else if (isPending(key)) {
                        // Stamped with a cache file switched away from, which had the key
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on answers for savingFilename, so answers for a superseded save are ignored. Each
     * outcome clears savingFilename, which allows the next save, and then loads a queued name if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvadex.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSavedTime; CANCELLED and ERROR leave
                    // hasChanged true so a later save tries again.
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belvadex.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.belvadex.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Merge loads, flagged MERGE_AND_DELETE, and ordinary loads are handled apart. Merge answers
     * never touch loadingFilename, because mergeWithCurrentCache does not set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvadex.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belvadex.player.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Returns early, so loadingFilename stays as it is for any ordinary load
                        // still running.
                        if (mergeCache(filename)) {
                            markActivity();
                            broadcastLoaded(filename);
                        }
                        return;
                    } else if (filename.equals(currentFilename)) {
                        // With merging on, the map that was current during the load is merged into
                        // the loaded one, so downloads made while it loaded are kept.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        markActivity();
                        broadcastLoaded(filename);
                    } else if (!filename.equals(loadingFilename)) return;
                    // The map of a name that is not current stays registered for a later switch
                    loadingFilename = "";
                }
            } else if ("com.belvadex.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.belvadex.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belvadex.player.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.belvadex.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvadex.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belvadex.player.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles answers for downloads written into another cache file. SAVED fires any autoplay
     * intent and broadcasts DOWNLOADED, and every outcome ends the foreground count if the key is
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvadex.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.belvadex.player.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.belvadex.player.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvadex.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belvadex.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.belvadex.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.belvadex.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    private void broadcastIntent(Intent intent) {
        // Sent only through the in-process LocalBroadcastManager, so only receivers registered
        // with it in this app see these events.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Item-level events carry FROM_URI and TO_PATH; cache-file events carry FILENAME; errors and
     * status changes carry FILE.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FROM_URI", key);
        intent.putExtra("com.belvadex.player.extra.TO_PATH", path);
        broadcastIntent(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FROM_URI", key);
        intent.putExtra("com.belvadex.player.extra.TO_PATH", path);
        broadcastIntent(intent);
    }

    /**
     * The generic error names no item: FILE is empty and there is no ERROR_MESSAGE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FILE", "");
        broadcastIntent(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
        broadcastIntent(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
        broadcastIntent(intent);
    }

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.belvadex.player.extra.STATUS", status.name());
        intent.putExtra("com.belvadex.player.extra.FILE", filename);
        broadcastIntent(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FROM_URI", key);
        intent.putExtra("com.belvadex.player.extra.TO_PATH", path);
        broadcastIntent(intent);
    }

    private void broadcastDownloading(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FROM_URI", key);
        intent.putExtra("com.belvadex.player.extra.TO_PATH", path);
        broadcastIntent(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
        broadcastIntent(intent);
    }

    final void broadcastError(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.belvadex.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvadex.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvadex.player.extra.FILE", key);
        broadcastIntent(intent);
    }

    /**
     * filename must be non-null, because length() is called on it. Names flagged as not found, and
     * the current name, are skipped.
     */
    public final void mergeWithCurrentCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // The loader is started with MERGE_AND_DELETE; its answer goes through the loader
                // receiver's merge branches, which call mergeCache or markNotFound.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.belvadex.player.extra.FILENAME", filename);
                intent.putExtra("com.belvadex.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null. Example: with current "a", switchCache("b") registers the current
     * map under "a", saves it as "a", then selects "b" without merging, loading it if "b" is not
     * registered. Switching to the current name does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                // With no current name, the unnamed map in use is merged into the selected one
                // instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Registered so that switching back to this name finds the same map without
                // loading it again.
                putCacheMap(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when currentCache is null after onDestroy, which simply selects the
            // named cache.
            selectCache(filename, false);
        }
    }

    public final boolean download(String uri) {
        // Plain request: no overwrite, no autoplay.
        return downloadFile(uri, false, false, null);
    }

    @Override
    public final void setStatusListener(CacheCallbacks.StatusListener listener) {
        // Holds one listener; setting another replaces it, and null stops the forwarding.
        statusListener = listener;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }
}
