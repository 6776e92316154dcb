/*
 * Runs the same screen tests against two AudioPlayerActivity subclasses, each paired with its own
 * IntentService playlist manager, both loaded by name. launch builds the screen, runs the jobs it
 * starts on its manager until tracks appear, and records the controller so close destroys it. The
 * helpers lay out the track list to get row views and create track files whose metadata is
 * registered with the Robolectric shadows. They also read the track-info dialog.
 */
package com.belvadex.rayyan;

import static com.belvadex.rayyan.Broadcasts.started;
import static com.belvadex.rayyan.Broadcasts.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job for each of the two player screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is passed to the constructor as the name, and "{0}" uses it as the test
        // label.
        return Arrays.asList(new Object[][] {{"Audioplayer_1592464588_f8c3e02b6e"}, {"Audioplayer_1592539714_6868ae46e5"}});
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends AudioPlayerActivity> screen;
    final Class<? extends IntentService> manager;
    final List<ActivityController<? extends AudioPlayerActivity>> launched = new ArrayList<>();

    public PlayerScreenTest(String name) throws ClassNotFoundException {
        // The manager's class name is the screen's name plus "_PlaylistManager". asSubclass fails
        // at once if either class has an unexpected type.
        screen = Class.forName("com.belvadex.rayyan." + name).asSubclass(AudioPlayerActivity.class);
        manager = Class.forName("com.belvadex.rayyan." + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @After
    public void close() {
        // Destroys every activity launched during the test, including both launches in
        // showsTheBundledTracksThenThoseOfTheSavedFile.
        for (ActivityController<? extends AudioPlayerActivity> controller : launched) controller.destroy();
    }

    /** Launches the screen and hands its PlaylistManager the intents it starts until the tracks show. */
    AudioPlayerActivity launch() {
        ActivityController<? extends AudioPlayerActivity> controller = Robolectric.buildActivity(screen).setup();
        launched.add(controller);
        AudioPlayerActivity activity = controller.get();
        // handleIntent runs the manager's first started job on the test thread.
        Robolectric.buildIntentService(manager, started(manager)).create().handleIntent();
        // An always-true condition just idles the main looper once, so the job's broadcasts reach
        // the screen.
        waitUntil(() -> true);
        // When the first job leaves the list empty, the screen is expected to have started a
        // second job. That job is run, and the wait lasts until tracks show.
        if (activity.items.isEmpty()) {
            Robolectric.buildIntentService(manager, started(manager)).create().handleIntent();
            waitUntil(() -> !activity.items.isEmpty());
        }
        return activity;
    }

    RecyclerView.ViewHolder track(AudioPlayerActivity activity, int position) {
        // A measure and layout pass at 1080 by 1920 makes the RecyclerView create and bind row
        // views. findViewHolderForAdapterPosition needs that pass to return the row.
        activity.trackList.measure(1080, 1920);
        activity.trackList.layout(0, 0, 1080, 1920);
        return activity.trackList.findViewHolderForAdapterPosition(position);
    }

    /** The track's file, with the tags given as key, value. */
    String file(AudioPlayerActivity activity, int position, String... tags) throws IOException {
        String path = activity.items.get(position).fileName;
        new File(path).getParentFile().mkdirs();
        // An empty file at the track's path is enough for the screen to find the track present.
        new File(path).createNewFile();
        // Tags are read in pairs: an integer metadata key as text, then its value. They are
        // registered against the same path the retriever will be given.
        for (int i = 0; i < tags.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(path, Integer.parseInt(tags[i]), tags[i + 1]);
        }
        return path;
    }

    /** Dialog 2's text, once it shows after dialog 3; it is then closed. */
    String infoAfterLongPress(AudioPlayerActivity activity, int position) {
        track(activity, position).itemView.performLongClick();
        // The progress dialog shows at once, on the long press itself.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The info dialog replaces it once the background lookup has finished.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        // The message is read after dismissing, from what the shadow kept.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void showsTheBundledTracksThenThoseOfTheSavedFile() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        AudioPlayerActivity first = launch();
        assertEquals(titles.get(0), first.items.get(0).title);
        assertEquals(titles.size(), first.trackList.getAdapter().getItemCount());
        // The first launch must have saved the playlist to app storage.
        assertTrue(app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILENAME).exists());

        // Clearing the in-memory playlist makes the second launch read the saved file.
        first.setCurrentPlaylist(null);
        AudioPlayerActivity later = launch();
        assertEquals(titles.get(titles.size() - 1), later.items.get(titles.size() - 1).title);
        // Nothing is left started, so the second launch needed only one job.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingATrackPlaysIt() throws IOException {
        AudioPlayerActivity activity = launch();
        // Track 0's file is registered with the shadow player as a 1000 ms medium, so it can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(activity, 0)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        track(activity, 0).itemView.performClick();
        waitUntil(() -> activity.player != null);
        assertTrue(activity.player.isPlaying());

        track(activity, 1).itemView.performClick();
        waitUntil(() -> true);
        // Track 1 has no file, so the screen shows the missing-file toast with its path.
        assertEquals(app.getString(R.string.track_file_missing, activity.items.get(1).fileName), ShadowToast.getTextOfLatestToast());
        // Track 2 has a file but no registered media, so playing it fails. The toast appears and
        // the earlier player keeps playing.
        String unplayable = file(activity, 2);
        track(activity, 2).itemView.performClick();
        waitUntil(() -> true);
        assertEquals(app.getString(R.string.track_cannot_play, unplayable), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void longPressingATrackShowsItsInfo() throws IOException {
        AudioPlayerActivity activity = launch();
        file(activity, 0, String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST), "An artist",
                String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM), "An album",
                String.valueOf(MediaMetadataRetriever.METADATA_KEY_GENRE), "A genre");
        String[] expected = {"Title: " + activity.items.get(0).title, "Artist: An artist", "Album: An album", "Genre: A genre"};
        String info = infoAfterLongPress(activity, 0);
        // Each field line must end in a newline.
        for (String line : expected) assertTrue(info, info.contains(line + "\n"));

        file(activity, 1);
        info = infoAfterLongPress(activity, 1);
        // Without tags, every field line is still present with an empty value.
        assertTrue(info, info.contains("Title: " + activity.items.get(1).title + "\nArtist: \nAlbum: \nGenre: \n"));

        track(activity, 2).itemView.performLongClick();
        waitUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // Track 2 has no file, so the lookup ends in a toast and the progress dialog stays the
        // latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
