/*
 * Each test starts a list screen through start(), which sets up the activity and runs every
 * service the screen starts until the list adapter appears. choose() clicks an item, waits for
 * progress dialog 3 to close, and reads the message of alert dialog 2. Track tags and read
 * failures are faked per path through ShadowMediaMetadataRetriever. Screens are kept in a list so
 * that @After can destroy every one that a test leaves running.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player screens under Robolectric, with their playlist managers started as Android would:
 * the songs they list and the track info they show.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Every controller that start() creates, so that destroyScreens can tear each one down after
     * the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Actions of the service intents that start() ran, in order; the saved-playlist test clears
     * this and checks it.
     */
    private final List<String> startedActions = new ArrayList<>();

    @After
    public void destroyScreens() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    @Test
    public void firstScreenListsSongsAndShowsTrackInfoWithYear() throws Exception {
        String info = chooseTaggedSong(start(Audioplayer_1587024413_ba98598c8b.class));
        assertTrue(info, info.contains("1999"));
    }

    @Test
    public void secondScreenListsSongsAndShowsTrackInfoWithGenre() throws Exception {
        String info = chooseTaggedSong(start(Audioplayer_1587025355_50f54e5f48.class));
        assertTrue(info, info.contains("Hip hop"));
    }

    @Test
    public void missingLocalFileGivesToastAndNoTrackInfo() throws Exception {
        ListActivity screen = start(Audioplayer_1587024413_ba98598c8b.class);
        // This changes the playlist that the screen itself reads, since the screen and its manager
        // share it.
        Audioplayer_1587024413_ba98598c8b_PlaylistManager.getCurrentPlaylist().tracks.get(0).path = "/no/such/song.mp3";
        assertNull(choose(screen, 0));
        // A nonexistent file gives no dialog 2, so choose returns null and the only feedback is
        // the toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableSourceShowsTitleAndPathOnly() throws Exception {
        ListActivity screen = start(Audioplayer_1587024413_ba98598c8b.class);
        String path = screen.getResources().getStringArray(R.array.playlist_files)[1];
        String title = screen.getResources().getStringArray(R.array.playlist_titles)[1];
        // Registering an exception for this source makes the retriever fail, so the expected
        // message passes the title, four empty strings and the path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertEquals(screen.getString(R.string.track_info_text_1587024413_ba98598c8b, title, "", "", "", "", path),
                choose(screen, 1));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistWithoutExpanding() throws Exception {
        ListActivity screen = start(Audioplayer_1587024413_ba98598c8b.class);
        // Wait until the first start has reached SAVED, so that a playlist file exists before the
        // second start.
        waitFor(() -> Audioplayer_1587024413_ba98598c8b_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Removed from the list as well as destroyed, so that @After does not destroy it a second
        // time.
        screens.remove(0).destroy();
        // Only actions from the next start are recorded, which lets the assertion below see
        // exactly what it asks for.
        startedActions.clear();
        assertListsSongsFromRes(start(Audioplayer_1587024413_ba98598c8b.class));
        // Exactly one service action, LOAD, so the second start reads the saved file and never
        // sends EXPAND.
        assertEquals(Collections.singletonList(Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix()
                + "action.LOAD"), startedActions);
    }

    /** Starts the screen, and each service it asks for, until it lists songs. */
    private <T extends ListActivity> T start(Class<T> screenClass) throws Exception {
        // setup() drives the activity through create, start and resume, which is when it asks for
        // its services.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        screens.add(controller);
        // Each poll starts at most one pending service intent, so a chain of requests is handled
        // one round at a time.
        waitFor(() -> {
            Intent intent = shadowOf(controller.get().getApplication()).getNextStartedService();
            if (intent != null) {
                startedActions.add(intent.getAction());
                // The service class comes from the intent's component name, so whichever manager
                // the screen names is the one that gets built.
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // A non-null adapter is taken to mean that the songs are listed.
            return controller.get().getListAdapter() != null;
        });
        return controller.get();
    }

    private static void assertListsSongsFromRes(ListActivity screen) {
        ListAdapter adapter = screen.getListAdapter();
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add(adapter.getItem(i));
        }
        // Compares the items with the titles array by position, so both order and count must
        // match.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.playlist_titles)), listed);
    }

    /** Checks the listed songs, then chooses the first with tags held; returns dialog 2's text. */
    private static String chooseTaggedSong(ListActivity screen) throws Exception {
        assertListsSongsFromRes(screen);
        String path = screen.getResources().getStringArray(R.array.playlist_files)[0];
        // Metadata is keyed by the path of the first song and must be added before the click that
        // reads it.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Hip hop");
        String info = choose(screen, 0);
        String title = screen.getResources().getStringArray(R.array.playlist_titles)[0];
        // Title, artist, album and path must each appear; the year and genre are left to the
        // tests, since each screen shows a different one.
        for (String expected : new String[] {title, "An Artist", "An Album", path}) {
            assertTrue(info, info.contains(expected));
        }
        return info;
    }

    /** Chooses a song and waits till the progress dialog closes; returns dialog 2's text, or null if none shows. */
    private static String choose(ListActivity screen, int position) throws Exception {
        // Clicks with a null view; position and id are both the index.
        screen.getListView().performItemClick(null, position, position);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // The progress dialog must be showing right after the click, before any looper idling.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> shadowOf(screen).getDialogById(3) == null); // Robolectric's removeDialog only forgets it
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        // No dialog 2 means the screen could not read the track's info.
        if (dialog == null) {
            return null;
        }
        assertTrue(dialog.isShowing());
        // The alert's title must be the track_info string.
        assertEquals(screen.getString(R.string.track_info), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the main looper until done, as the app's worker threads post to it. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 10ms for up to 10 seconds; done is checked before each idle, so a condition
        // that is already true returns without running the looper.
        for (long deadline = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            // Fails with "timed out" once the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
