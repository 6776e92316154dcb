/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Callers start it with the action
 * strings, for example through createLoadIntent. onStartCommand sees every intent first, on the
 * main thread, so a CANCEL can set the volatile flags and cancel the store or expander while the
 * worker is still busy. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets readStatus and the static is* checks answer from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE intents read.
 */
package com.belvadex.rayyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592464581_9fd1e8dcb0_PlaylistManager extends IntentService
{
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.belvadex.rayyan.Audioplayer_1592464581_9fd1e8dcb0.PlaylistManager";
    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix returns it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.belvadex.rayyan.Audioplayer_1592464581_9fd1e8dcb0.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use their own prefix, different from the action and broadcast prefix, so senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.belvadex.rayyan.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Static, so the playlist outlives any one service instance and is shared by every intent
     * handled in the process; getCurrentPlaylist and setCurrentPlaylist read and replace it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it and
     * then report a CANCELLED_ status instead of a result.
     */
    private volatile boolean cancelled;

    public Audioplayer_1592464581_9fd1e8dcb0_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592464581_9fd1e8dcb0_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts here and also in isSavingOrExpanding, so an expand reports true from both
     * checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so any saved file that
        // loads is used. A sender that leaves the extra out gets the one-day default instead.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1592464581_9fd1e8dcb0_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise valueOf maps the stored text
     * back to the enum, which works because writeStatus stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops. The store is marked CANCELLED only when the
     * status is not SAVING, so a save in progress is left to finish. The expander is cancelled
     * whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {

        // Cancel the playlist store and expander if they are still running
        if (status != PlaylistStatus.SAVING && playlistStore != null)
        {
            if (playlistStore.isPending() || playlistStore.isRunning())
            {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn. Each branch sets a starting
     * status, does its work and then broadcasts the outcome; the status field keeps the last value
     * set.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {

        // See if we got any intent
        if (intent != null)
        {

            // Get the intent action
            String action = intent.getAction();

            // See if we need to load a playlist
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so readers see the job as busy while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                String playlistLoadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is left out. A value of 0 or below skips the age check
                // completely.
                long playlistLoadMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once. broadcastError then carries ERROR_LOADING,
                // and it carries the filename only when the name is empty rather than null.
                if (playlistLoadFilename == null || "".equals(playlistLoadFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistLoadFilename, null);
                    return;
                }
                else
                {

                    // Load the playlist
                    Playlist playlist = loadPlaylist(playlistLoadFilename, playlistLoadMaxAgeMillisecs);

                    // Make sure we haven't been cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // A cancel from onStartCommand, a cancelled store or a cancelled expander
                        // all take priority over the load result, even when a playlist came back.
                        // This replaces whatever status loadPlaylist left.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistLoadFilename, null);
                        return;
                    }
                    else
                    {

                        // See if the playlist was loaded
                        if (playlist != null)
                        {

                            // Broadcast playlist loaded message
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast, so receivers reacting to
                            // PLAYLIST_LOADED already find it through getCurrentPlaylist. The
                            // status stays FRESH, as loadPlaylist set it.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, playlistLoadFilename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.currentFilename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        else
                        {

                            // Broadcast that the playlist was not loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, playlistLoadFilename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }

            // See if we need to expand the playlist
            else if (ACTION_EXPAND.equals(action))
            {
                // From here until a later setStatus, isLoadingOrExpanding and isSavingOrExpanding
                // both report true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistOld = getCurrentPlaylist();
                // Expansion builds on an existing playlist, so without a current one it fails with
                // ERROR_EXPANDING and a broadcast that has neither a filename nor a playlist id.
                if (playlistOld == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now, so the later error broadcasts still name the playlist that was
                // being expanded.
                String playlistId = playlistOld.currentFilename;
                // Each resource id is 0 when its extra is absent; the ids go straight to
                // getStringArray below.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an empty filename gives false whatever the flag says. A missing (null)
                // filename passes the first test, so with the flag set savePlaylist is reached and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Make sure we haven't been cancelled
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistOld.currentFilename);
                    return;
                }
                else
                {

                    // Expand the playlist
                    Resources resources = getResources();
                    // Without resources the playlist stays null, and the branch ends with
                    // ERROR_EXPANDING.
                    if (resources != null)
                    {

                        // Expand the playlist
                        playlistExpander = new Playlist.PlaylistExpander(playlistOld.currentFilename,
                            playlistOld.queuedFilename);

                        String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                        String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                        String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                        String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
                        // The expander starts from the current playlist's track arrays. expand
                        // adds the arrays read from resources, and toPlaylist builds the result.
                        playlistExpander.files = playlistOld.trackFiles;
                        playlistExpander.descriptions = playlistOld.trackDescriptions;
                        playlistExpander.titles = playlistOld.trackTitles;
                        playlistExpander.types = playlistOld.trackTypes;
                        playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions,
                            playlistTrackTypes).toPlaylist();
                    }
                }

                // Check if we've been cancelled
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    // A cancel found after expansion discards the result, even when one was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // See if we were able to expand the playlist
                else if (playlist != null)
                {
                    // AudioService receives the new playlist first. Then it becomes current and
                    // the broadcast is sent. Only after that does the optional save run, which
                    // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Put the expanded playlist in the old one's place in the audio service
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast playlist expanded message
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.currentFilename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // See if we need to save the playlist
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, playlistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // See if we need to save the playlist
            else if (ACTION_SAVE.equals(action))
            {
                // The save always targets the static current playlist. If none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            }

            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before IntentService queues the intent, so
     * a CANCEL takes effect while another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // See if we need to cancel the current operation
        if (intent != null)
        {

            // Get the intent action
            String action = intent.getAction();

            // See if we need to cancel the current operation
            if (ACTION_CANCEL.equals(action))
            {

                // Stop any running playlist store or expander
                cancelled = true;
                if (playlistStore != null)
                {
                    // Unlike onDestroy, this marks the store cancelled even during a save.
                    playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stop this service
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file into a new store held in playlistStore, so a cancel can reach it. Returns the
     * playlist only when it is fresh; otherwise it returns null and leaves the reason in status. A
     * cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistLoadMaxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        try
        {
            // The clock is read before loading, so time spent reading the file does not count
            // towards the playlist's age.
            long currentTime = System.currentTimeMillis();
            playlistStore.load(this, playlistFilename);

            // Ensure that this playlist load wasn't cancelled
            if (playlistStore.isCancelled())
            {
                // Loading was cancelled.
            }
            else if (!playlistStore.hasFailed())
            {
                // Example: currentTime 10,000 and fileTimestampMillis 4,000 give an age of 6,000.
                // With a maximum of 5,000 the playlist is STALE. A negative age, meaning
                // fileTimestampMillis is in the future, is also treated as stale.
                long playlistAge = currentTime - playlistStore.fileTimestampMillis;

                if (playlistLoadMaxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > playlistLoadMaxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only a fresh playlist is converted and handed to AudioService; a stale file
                    // is read but yields null.
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Add the playlist to the Audio Service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store built from it, held in playlistStore so a cancel can
     * reach it. Success sends PLAYLIST_SAVED and returns early. A missing argument or an
     * IOException both end in ERROR_SAVING and an error broadcast that carries the filename when
     * it is non-null.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {

        // Save the playlist
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        else
        {
            // The status is set to SAVING again because this method is also reached from the
            // EXPAND branch, where the status is EXPANDED at that point.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            try
            {
                playlistStore.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The status extra holds whatever status was set just before the call, so each caller runs
     * setStatus first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String currentPlaylistId)
    {

        // Broadcast error message
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (currentPlaylistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Updates the field this instance uses and persists the same value for the static readers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, this.status);
    }

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the filename; no playlist id is attached.
     */
    private void broadcastPlaylistSaved(String playlistFilename)
    {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
