/*
 * Drives the three playlist managers, which are IntentServices sharing one action and extra
 * protocol under different action prefixes, through the EXPAND, SAVE, LOAD and CANCEL actions.
 * run() registers a local receiver for five broadcast names, starts one service instance with each
 * intent, waits until it has stopped itself for the last start id, then idles the main looper so
 * the broadcasts arrive and are recorded in received. Each manager's outcome is read back through
 * its static current playlist and through readStatus. Playlist files live in the app's private
 * files, which the tests write, backdate and corrupt directly.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this fixed prefix plus a name, for all three managers; only the action
     * prefixes differ per manager.
     */
    private static final String EXTRA = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.";
    private static final Class<Audioplayer_1587023449_6411ae3942_PlaylistManager> FIRST =
            Audioplayer_1587023449_6411ae3942_PlaylistManager.class;
    private static final Class<Audioplayer_1587024413_ba98598c8b_PlaylistManager> SECOND =
            Audioplayer_1587024413_ba98598c8b_PlaylistManager.class;
    private static final Class<Audioplayer_1587025355_50f54e5f48_PlaylistManager> THIRD =
            Audioplayer_1587025355_50f54e5f48_PlaylistManager.class;

    /**
     * A single application context serves for resources, private files and local broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names with the prefix and "broadcast." removed, in delivery order; this
     * accumulates across run calls, so tests either clear it or assert on the combined list.
     */
    private final List<String> received = new ArrayList<>();

    /** Starts the manager with each intent as Android does, waits for its worker, then delivers its broadcasts. */
    private void run(Class<? extends IntentService> manager, String prefix, Intent... intents) throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every one of its categories is in the filter, so
        // adding the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "<prefix>broadcast.ERROR" is recorded as "ERROR".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created once, so every intent goes to the same service instance and its single worker,
        // in the order given.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids run 1, 2, … n, one for each intent.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        long deadline = System.currentTimeMillis() + 10000;
        // An IntentService calls stopSelf with each intent's start id once it has handled that
        // intent, so reaching intents.length means that all of them are done. After 10 seconds the
        // loop gives up without failing and leaves the later assertions to catch it.
        while (shadowOf(controller.get()).getStopSelfId() < intents.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Local broadcasts are delivered on the main looper, so they must be drained before the
        // receiver is removed or they would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so that a later run with a different prefix does not record into this
        // receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent action(Class<?> manager, String prefix, String action) {
        // An explicit intent with the action, no data URI, and the manager class as its component.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expandAndSave(Class<?> manager, String prefix, String filename) {
        // EXPAND names the four resource arrays to build tracks from, and asks for the result to
        // be saved under filename.
        return action(manager, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Its id and description are checked after LOAD, which proves that the loaded playlist came
     * from the saved file.
     */
    private static Playlist seed() {
        Playlist playlist = new Playlist();
        playlist.id = "seed";
        playlist.name = "Seed";
        playlist.title = "Seed";
        playlist.description = "Songs from res";
        return playlist;
    }

    /** EXPAND with a save, then LOAD of the saved file with another current playlist. */
    private void expandSaveAndLoad(Class<? extends IntentService> manager, String prefix,
                                   Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                                   Function<Application, PlaylistStatus> readStatus,
                                   Function<String, Intent> createLoadIntent) throws Exception {
        setCurrent.accept(seed());
        run(manager, prefix, expandAndSave(manager, prefix, "songs.json"));
        // After EXPAND, the audio service holds the very same object as the manager's current
        // playlist.
        assertSame(current.get(), AudioService.playlist);
        // The current playlist is replaced with an empty one, so the values checked after LOAD can
        // only have come from songs.json.
        setCurrent.accept(new Playlist());
        run(manager, prefix, createLoadIntent.apply("songs.json"));

        // Broadcasts from both runs together: EXPAND with its save gives two, and LOAD gives one.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        // A file that has just been saved loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        Playlist loaded = current.get();
        assertEquals("seed", loaded.id);
        assertEquals("Songs from res", loaded.description);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // EXPAND built one track for each entry of playlist_files, pairing path and title by
        // index.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).path);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
    }

    @Test
    public void firstManagerExpandsSavesAndLoads() throws Exception {
        // The first manager keeps its playlist through get/setLoadedPlaylist, while the other two
        // use get/setCurrentPlaylist.
        expandSaveAndLoad(FIRST, Audioplayer_1587023449_6411ae3942_PlaylistManager.getActionPrefix(),
                Audioplayer_1587023449_6411ae3942_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1587023449_6411ae3942_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1587023449_6411ae3942_PlaylistManager::readStatus,
                name -> Audioplayer_1587023449_6411ae3942_PlaylistManager.createLoadIntent(app, name));
    }

    @Test
    public void secondManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(SECOND, Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix(),
                Audioplayer_1587024413_ba98598c8b_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1587024413_ba98598c8b_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587024413_ba98598c8b_PlaylistManager::readStatus,
                name -> Audioplayer_1587024413_ba98598c8b_PlaylistManager.createLoadIntent(app, name));
    }

    @Test
    public void thirdManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(THIRD, Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix(),
                Audioplayer_1587025355_50f54e5f48_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1587025355_50f54e5f48_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587025355_50f54e5f48_PlaylistManager::readStatus,
                name -> Audioplayer_1587025355_50f54e5f48_PlaylistManager.createLoadIntent(app, name));
    }

    @Test
    public void loadFailsForAnEmptyNameAMissingFileAndAStaleFile() throws Exception {
        // An empty name sets ERROR_LOADING and sends the generic ERROR broadcast.
        run(FIRST, Audioplayer_1587023449_6411ae3942_PlaylistManager.getActionPrefix(),
                Audioplayer_1587023449_6411ae3942_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1587023449_6411ae3942_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR"), received);

        // Cleared so that the next assertion sees only the second manager's broadcast.
        received.clear();
        // A name with no file behind it gives NOT_FOUND and PLAYLIST_NOT_LOADED, which is not
        // treated as an error.
        run(SECOND, Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix(),
                Audioplayer_1587024413_ba98598c8b_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1587024413_ba98598c8b_PlaylistManager.readStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received);

        new Playlist.PlaylistLoader(seed()).save(app, "old.json");
        File file = app.getFileStreamPath("old.json");
        // Backdated by 2 × 86400000 = 172800000 ms, twice the 86400000 ms MAX_AGE given below, so
        // the file counts as stale.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Null beforehand, so the null afterwards shows that the stale file was not applied.
        Audioplayer_1587025355_50f54e5f48_PlaylistManager.setCurrentPlaylist(null);
        run(THIRD, Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix(),
                Audioplayer_1587025355_50f54e5f48_PlaylistManager.createLoadIntent(app, "old.json")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1587025355_50f54e5f48_PlaylistManager.readStatus(app));
        assertNull(Audioplayer_1587025355_50f54e5f48_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        // The file exists but is not a playlist; unlike an empty name, this gives ERROR_LOADING
        // together with PLAYLIST_NOT_LOADED from each manager.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        run(FIRST, Audioplayer_1587023449_6411ae3942_PlaylistManager.getActionPrefix(),
                Audioplayer_1587023449_6411ae3942_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1587023449_6411ae3942_PlaylistManager.readStatus(app));
        run(SECOND, Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix(),
                Audioplayer_1587024413_ba98598c8b_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1587024413_ba98598c8b_PlaylistManager.readStatus(app));
        run(THIRD, Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix(),
                Audioplayer_1587025355_50f54e5f48_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1587025355_50f54e5f48_PlaylistManager.readStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), received);
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylist() throws Exception {
        String prefix = Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix();
        // With no current playlist there is nothing to expand, and the save that was requested as
        // part of EXPAND does not happen either.
        Audioplayer_1587024413_ba98598c8b_PlaylistManager.setCurrentPlaylist(null);
        run(SECOND, prefix, expandAndSave(SECOND, prefix, "songs.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1587024413_ba98598c8b_PlaylistManager.readStatus(app));

        prefix = Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix();
        Audioplayer_1587025355_50f54e5f48_PlaylistManager.setCurrentPlaylist(null);
        // SAVE with no current playlist gives ERROR_SAVING.
        run(THIRD, prefix, action(THIRD, prefix, "SAVE").putExtra(EXTRA + "FILENAME", "songs.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1587025355_50f54e5f48_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR", "ERROR"), received);
        // Neither failure wrote songs.json.
        assertTrue(!app.getFileStreamPath("songs.json").exists());
    }

    @Test
    public void cancelBeforeLoadCancelsIt() throws Exception {
        String prefix = Audioplayer_1587023449_6411ae3942_PlaylistManager.getActionPrefix();
        // A valid file is saved first, so only the cancel can explain why the load below fails.
        new Playlist.PlaylistLoader(seed()).save(app, "songs.json");
        Audioplayer_1587023449_6411ae3942_PlaylistManager.setLoadedPlaylist(null);
        // CANCEL gets start id 1 and LOAD gets id 2, so the worker handles CANCEL first.
        run(FIRST, prefix, action(FIRST, prefix, "CANCEL"),
                Audioplayer_1587023449_6411ae3942_PlaylistManager.createLoadIntent(app, "songs.json"));
        // Because of the earlier CANCEL, the LOAD ends as CANCELLED_LOADING with an ERROR
        // broadcast, and the loaded playlist stays null.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1587023449_6411ae3942_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR"), received);
        assertNull(Audioplayer_1587023449_6411ae3942_PlaylistManager.getLoadedPlaylist());
    }
}
