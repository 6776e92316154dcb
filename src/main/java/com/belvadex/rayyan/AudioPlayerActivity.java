/*
 * Base class of the player screens. onCreate shows a three-column list and asks the subclass's
 * playlist manager to load playlist.xml. playlistReceiver reacts to the answer by showing the
 * tracks or, when none is saved, by starting an expansion of the bundled resource arrays. Taps go
 * through loadTrack to play, and long presses go through readTrackInfo to requestTrackInfo. The
 * screen's state is used on the main thread: handler posts track info results back to it, and
 * trackInfoTimeout marks which request is still awaited.
 */
package com.belvadex.rayyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: each shows the tracks of its PlaylistManager's current
 * playlist, plays a tapped track and shows the info of a long-pressed one.
 */
abstract class AudioPlayerActivity extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.xml";
    /**
     * 10 seconds pass before requestTrackInfo's timeout runnable runs.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * Prefix of the extras of the EXPAND request, distinct from the cache workers' prefix.
     */
    private static final String EXTRA_PREFIX = "com.belvadex.rayyan.PlaylistManager.extra.";

    /**
     * The rows of the list, rebuilt by showTracks and read directly by the adapter.
     */
    final List<AudioItem> items = new ArrayList<>();
    RecyclerView trackList;
    MediaPlayer player;
    /**
     * The message dialog 2 shows; it is read only when that dialog is built.
     */
    String trackInfoText = "";
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout of the request being awaited, or null when none is. requestTrackInfo compares
     * against it by identity.
     */
    Runnable trackInfoTimeout;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are built from the subclass's prefix, so each screen hears only its own
            // manager's broadcasts.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // None saved yet: the bundled playlist is expanded into an empty one and saved
                setCurrentPlaylist(new Playlist());
                // The bundled arrays go as resource ids, with SAVE_AFTER_EXPANDING set and the
                // same FILENAME that the next load uses.
                startService(new Intent(actionPrefix() + "action.EXPAND", null, context, playlistManager())
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here; the playlist is taken from
                // the manager, not from the intent.
                showTracks(currentPlaylist());
            }
        }
    };

    abstract Class<?> playlistManager();

    abstract String actionPrefix();

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Has Loader load the track, answering through the screen's LoaderCallback.
     */
    abstract void loadTrack(AudioItem item);

    /**
     * Calls requestTrackInfo with the screen's callbacks.
     */
    abstract void readTrackInfo(AudioItem item);

    abstract void onTrackInfoDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);
        // The receiver is registered before the load starts, so the answer cannot arrive unheard.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // IntentFilter matching needs every category of a broadcast to be in the filter, so a
        // broadcast sent with CATEGORY_DEFAULT, as AudioCacheWorker.answer builds them, matches
        // only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Drops the pending timeout and any track info result still queued, so none of them runs
        // on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // The player is released here because play releases one only when it replaces it.
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * A track file's name is taken in the folder the audio files go to.
     */
    final void showTracks(Playlist playlist) {
        items.clear();
        // Only the directory is wanted here; EMPTY holds no items.
        String directory = AudioCacheMap.EMPTY.getDirectory();
        // The three arrays share one index, so titles and descriptions must be at least as long as
        // trackFiles. For example, the file "a.mp3" becomes the music folder path followed by
        // "/a.mp3".
        for (int i = 0; i < playlist.trackFiles.length; i++) {
            items.add(new AudioItem(playlist.trackTitles[i], new File(directory, playlist.trackFiles[i]).getPath(),
                    playlist.trackDescriptions[i]));
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Plays a loaded track in place of the one playing, or shows the message kept for the load.
     */
    final void play(LoadResult loadResult, String errorMessage) {
        // A failed load carries no player: the message the caller passes is shown and the current
        // track keeps playing.
        if (loadResult.player == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // The old player is released before the new one is kept, so only one MediaPlayer is held
        // at a time.
        if (player != null) player.release();
        player = loadResult.player;
        player.start();
    }

    /**
     * Shows dialog 3 while the track's TrackInfo is read off the main thread; callback hears it
     * on the main thread, timeout runs when no answer comes in time, noFile when there is no file.
     */
    final void requestTrackInfo(final String path, final TrackInfoCallback callback,
                                final Runnable timeout, final Runnable noFile) {
        // Any earlier wait is ended first, so its late answer fails the identity check below.
        access$5300(this);
        showDialog(3);
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file check and TrackInfo.read run on the new thread, so reading the file
                // does not block the main thread.
                final boolean hasFile = new File(path).isFile();
                final TrackInfo trackInfo = hasFile ? TrackInfo.read(path) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale answer, from a request that was replaced or ended by
                        // access$5300, is dropped; the timeout runnable object identifies the
                        // request.
                        if (trackInfoTimeout != timeout) return;
                        // Only the no-file branch ends the wait here before running its runnable;
                        // with a file, the callback receives the TrackInfo and this method leaves
                        // the timeout posted.
                        if (hasFile) {
                            callback.onTrackInfo(trackInfo);
                        } else {
                            access$5300(AudioPlayerActivity.this);
                            noFile.run();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stops waiting for track info: the timeout is dropped and a late answer is ignored.
     */
    static void access$5300(AudioPlayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
        activity.trackInfoTimeout = null;
    }

    /**
     * Drops the old dialog 2, so that showDialog(2) builds it with the new text.
     */
    static void access$5500(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate progress dialog, shown while track info is read.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        } else if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Tells the subclass the info dialog is gone.
                    onTrackInfoDismissed();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is given in pixels.
            view.setPadding(16, 32, 16, 32);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set on every bind with the row's current item, so a recycled view acts
            // on the track it now shows.
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    readTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
