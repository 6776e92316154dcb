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

/**
* An {@link IntentService} subclass for asynchronously loading,
* expanding and saving playlists.
* <p>
* Load requests are built with the {@link #buildLoadIntent} helper method, and
* a {@link LocalBroadcastManager} is used for callbacks to the requestor.
* <p>
* We can cancel a load or an expand, but we can't cancel a save.
*/
public class Audioplayer_1592464588_f8c3e02b6e_PlaylistManager extends IntentService {

	// Broadcast actions: [package name].[class name]-prefixed to ensure uniqueness 
	private static final String ACTION_PREFIX = 
			"com.belvadex.rayyan.Audioplayer_1592464588_f8c3e02b6e.PlaylistManager."; //$NON-NLS-1$
	/**
	 * Receivers can build their own filters from this prefix; every action and broadcast name
	 * below starts with it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	/**
	 * Public so receivers can register for these names with a LocalBroadcastManager. Local
	 * broadcasts stay inside this app's process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$ 
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	// Extras: They are prefixed to distinguish them from Android's extras.
	private static final String EXTRA_PREFIX = 
			"com.belvadex.rayyan.PlaylistManager."; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	// Shared preferences holding the service's status.
	private static final String PREFS_KEY = 
			"com.belvadex.rayyan.Audioplayer_1592464588_f8c3e02b6e.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$

	// Default maximum age of a playlist file when loading (one day).
	private static final long XML_FILE_OLDEST_ALLOWED_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * works on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Currently-loaded playlist:
	private static Playlist playlist;
	/**
	 * Static, so the loaded playlist outlives a single service instance and is shared by every
	 * caller in the process.
	 */
	static Playlist getCurrentPlaylist() { return playlist; }
	static void setCurrentPlaylist(Playlist p) { playlist = p; }
	
	// Status-tracking: We can logically put it into and get it
	// out of a shared preference, in addition to keeping track
	// of it in the status variable itself.
	private final void setStatus(PlaylistStatus stat) { status = stat; saveStatus(PREFS_STATUS, status); }
	/**
	 * Reads the persisted status so components without a reference to the service can query it.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	final static PlaylistStatus getStatus(ContextWrapper context) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(
						PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	/**
	 * commit() writes synchronously, so a getStatus call made after setStatus returns already sees
	 * the new value.
	 */
	private void saveStatus(String keyname, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyname, stat.name());
				editor.commit();
			}
		}
	}
	final static boolean 
	isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return ( (stat == PlaylistStatus.LOADING) ||
				(stat == PlaylistStatus.EXPANDING) );
	}
	final static boolean 
	isExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}
	final static boolean 
	isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return ( (stat == PlaylistStatus.SAVING) ||
				(stat == PlaylistStatus.EXPANDING) );
	}

	public Audioplayer_1592464588_f8c3e02b6e_PlaylistManager() {
		super(Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loads unless saving, and cancel any running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning()) ) {
				playlistLoader.state = 
					Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning()) ) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel anything we can.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = 
						Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// Cancel intents are still queued here; onHandleIntent then treats them as a no-op.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Builds an intent that starts this service to load the playlist
	 * from the given file, without a maximum file age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1592464588_f8c3e02b6e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent newIntent;
		Playlist p = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, XML_FILE_OLDEST_ALLOWED_MILLISECS);
				
				// Both null and empty names fail before any loader is created, and are reported as
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					// No (or empty) file name specified. Bail!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// (File name confirmed.) Load the playlist.
				p = loadPlaylist(filename, maxAgeMillis);
												
				// Don't broadcast messages about any playlist we may have 
				// loaded if loading or expanding was cancelled.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				
				// Receivers learn why from the status extra. It is STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (p == null) {
					// Loading failed: Inform of error.
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
					return;
				} else {
					// Loading succeeded: Inform of success.
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared current playlist is replaced only on success; on every failure
					// path the previous one stays.
					playlist = p;
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, 
							playlist.currentFilename);
					broadcastManager.sendBroadcast(newIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String filename = playlist.currentFilename;
				// Each of the four array IDs must be supplied, because 0 is not a valid resource
				// ID for getStringArray.
				final int stringArrayResIdFiles = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int stringArrayResIdTitles = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int stringArrayResIdDescriptions = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int stringArrayResIdTrackTypes = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off the save. A null name still passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(saveFilename)) && //$NON-NLS-1$
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Create StringArrays from resource IDs,
				// and use them to create new playlist.
				Resources res;
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.currentFilename);
					return;
				} else if ((res = getResources()) == null) {
					p = null;
				} else {
					String[] files, titles, descriptions, trackTypes;
					playlistExpander = new Playlist.PlaylistExpander(
							playlist.currentFilename,
							playlist.queuedFilename );
					files = 
						res.getStringArray(stringArrayResIdFiles);
					titles = 
						res.getStringArray(stringArrayResIdTitles);
					descriptions = 
						res.getStringArray(stringArrayResIdDescriptions);
					trackTypes = 
						res.getStringArray(stringArrayResIdTrackTypes);
					// Hashes and the file scheme are copied so the expanded playlist keeps the
					// source playlist's values.
					playlistExpander.currentHash = 
						playlist.currentHash;
					playlistExpander.queuedHash = 
						playlist.queuedHash;
					playlistExpander.previousHash = 
						playlist.previousHash;
					playlistExpander.fileScheme = 
						playlist.fileScheme;
					p = playlistExpander.expand(
							files, 
							titles, 
							descriptions, 
							trackTypes).toPlaylist();
				}
				
				// Don't broadcast messages about any playlist we may have 
				// expanded if the expansion was cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, filename);
					return;
				}
				
				if (p == null) {
					// Error on expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, filename);
					return;
				} else {
					// Succeeded on expanding
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded result takes the old playlist's place in the audio service.
					AudioService.onPlaylistExpanded(p);
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlist = p;
					newIntent.putExtra(EXTRA_PLAYLIST_ID, 
							playlist.currentFilename);
					broadcastManager.sendBroadcast(newIntent);
					// The save runs on the same worker thread, after EXPANDED has been broadcast.
					if (saveAfterExpanding) {
						// After having expanded, now save.
						savePlaylist(p, saveFilename);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), saveFilename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The status is read when sending, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Informs the service's listeners of an error,
		// sending them the service's status,
		// plus the name of the file currently being processed.
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(newIntent);
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// Save the given playlist to the given filename.
		if (pl == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			// Nothing to save!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Must save.
			setStatus(PlaylistStatus.SAVING);
			// The save goes through playlistLoader with status SAVING, so onDestroy leaves it
			// running.
			playlistLoader = new Playlist.PlaylistFile(pl);
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				// Saving failed.
				e.printStackTrace();							    					
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
	 * I/O error. The status records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		// Here is where the actual work is done.
		playlistLoader = new Playlist.PlaylistFile();
		try {
			// Load from file.
			long millisLoadingStarted = System.currentTimeMillis();
			playlistLoader.load(this,
							filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// Loading stopped.
				// Playlist p will be null.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// Loading succeeded.
				long ageOfFileMillis =
					millisLoadingStarted - playlistLoader.fileTimestampMillis;
				// A negative age means the file timestamp is later than the load start. With a
				// limit set, that is treated as stale too.
				if (maxAgeMillis > 0 
						&& (ageOfFileMillis < 0
							|| ageOfFileMillis > maxAgeMillis) ) {
					// File too old.
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				// Refresh playlist object.
				p = playlistLoader.toPlaylist(
						this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException fnfe) {
			// No file; Notify.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Loading failed while reading the file.
			e.printStackTrace();							    
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	   

		return p;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}
}
