/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time. It keeps the active playlist in a static field shared across the process and reports each
 * outcome through local broadcasts. Every status change is written both to a volatile field and to
 * private SharedPreferences, so the static helpers can query progress from any context. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the running file or
 * expander before the worker checks them. Expanding works on the playlist stored by an earlier
 * load or by setCurrentPlaylist, and it can be followed by a save.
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

public class Audioplayer_1592539714_6868ae46e5_PlaylistManager extends IntentService {

	//region Constants.Actions
	private static final String ACTION_LOAD = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.action.CANCEL";
	// endregion

	//region Extras
	private static final String EXTRA_FILENAME = "com.belvadex.rayyan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.belvadex.rayyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belvadex.rayyan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvadex.rayyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvadex.rayyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belvadex.rayyan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belvadex.rayyan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvadex.rayyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belvadex.rayyan.PlaylistManager.extra.STATUS";
	// endregion

	//region Broadcasts
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.broadcast.ERROR";
	// endregion

	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
	 * inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the most recent setStatus value; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it affects every later job handled by this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1592539714_6868ae46e5_PlaylistManager() {
		super("Audioplayer_1592539714_6868ae46e5_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592539714_6868ae46e5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null unless the file loaded without being cancelled or failing and passed the age
	 * check; the status it leaves explains why.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		try {
			// The time is sampled before reading, so a slow read does not add to the file's
			// measured age.
			long currentTimeMillisecs = System.currentTimeMillis();
			playlistFile.load(this, playlistFilename);
			// A file that reports cancelled without failing sets no status here; onHandleIntent
			// then replaces LOADING with CANCELLED_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = currentTimeMillisecs - playlistFile.fileTimestampMillis;
				// Example: with maxAge 86,400,000 (one day) and a file written two hours earlier,
				// the age is 7,200,000, which gives FRESH. A timestamp in the future gives a
				// negative age and is STALE unless maxAge is 0 or less.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					result = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException fnfe) {
			// NOT_FOUND is kept separate from ERROR_LOADING, so receivers can tell a missing file
			// from a failed read.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename skips the disk and goes straight to
	 * ERROR_SAVING. A successful save returns early after its broadcast, and an IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile while the status is SAVING means onDestroy leaves this write
			// alone instead of marking it cancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * The field and the stored value change together, and commit writes synchronously, so
	 * readStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Matches the prefix of the action and broadcast names, so receivers can filter on it. The
	 * extra keys use a shorter prefix and do not start with it.
	 */
	static public String getActionPrefix() {
		return "com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager.";
	}

	/**
	 * Copies the current status field, so each caller sets the failure status first.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belvadex.rayyan.Audioplayer_1592539714_6868ae46e5.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The value lives only in memory, is shared by every instance in the process, and does not
	 * survive process death.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored value, so they work from any ContextWrapper without a reference
	 * to a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a write is not cut short; loads and expansions
		// are stopped.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true as soon as the job starts.
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit falls back to one day. createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if (playlistFilename == null || ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation wins over the result: even a playlist that loaded is discarded and
				// reported as CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist != null) {
					// The loaded broadcast carries the requested filename and uses the playlist's
					// currentFilename as EXTRA_PLAYLIST_ID.
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(playlist);

					result.putExtra(EXTRA_FILENAME, playlistFilename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.currentFilename);

					localBroadcastManager.sendBroadcast(result);
				}
				else {
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers
					// decide whether to rebuild the playlist.
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);

					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, playlistFilename);

					localBroadcastManager.sendBroadcast(result);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;

				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion, so cancellation and error broadcasts name the
				// playlist that was being expanded.
				String playlistId = playlist.currentFilename;

				Resources res = getResources();

				// A missing extra leaves the resource id at 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. In that case the save runs and savePlaylist
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.currentFilename);
					return;
				}
				else if (res != null) {
					// The expander takes the current and queued filenames, track indices and
					// positions, so the expanded playlist keeps its playback place.
					playlistExpander = new Playlist.PlaylistExpander(playlist.currentFilename, playlist.queuedFilename);
					String[] files = res.getStringArray(filesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					playlistExpander.currentTrack = playlist.currentTrack;
					playlistExpander.currentTrackPosition = playlist.currentTrackPosition;
					playlistExpander.queuedTrack = playlist.queuedTrack;
					playlistExpander.queuedTrackPosition = playlist.queuedTrackPosition;
					// The arrays are passed in the order files, titles, descriptions, trackTypes,
					// which differs from the order they are read above.
					result = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
				}

				// Checked after expand returns, so a cancel that arrives during expansion discards
				// the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (result != null) {
					// Order: set EXPANDED, notify AudioService, replace the current playlist,
					// broadcast, then optionally save, which moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(result);

					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.currentFilename);

					localBroadcastManager.sendBroadcast(expandedIntent);
					if (saveAfterExpanding)
						savePlaylist(result, playlistFilename);
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here also covers the
				// null-playlist path before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while a job is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
		// where that branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
