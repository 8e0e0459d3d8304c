/*
 * Runs playlist loading, expansion and saving on the IntentService's single worker thread and
 * reports each outcome to in-process listeners through local broadcasts. Callers start it with
 * LOAD, EXPAND or SAVE intents, and a CANCEL intent is caught early in onStartCommand. One static
 * field holds the playlist that LOAD produces, which EXPAND and SAVE later use, so EXPAND or SAVE
 * needs a successful LOAD or a setLoadedPlaylist call first. Each step writes a status both to an
 * instance field, which travels in broadcast extras, and to shared preferences, so other
 * components can poll progress through the static readStatus helpers.
 */
package com.MiraLor.YoungBoyNBA.allsong;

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

public class Audioplayer_1587023449_6411ae3942_PlaylistManager
        extends IntentService {

    /**
     * The one playlist shared by the service and its callers, within the process. broadcastLoaded
     * and broadcastExpanded replace it before they broadcast, and EXPAND and SAVE read it, so
     * EXPAND finds nothing if no load has succeeded.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Prefix for the action and broadcast names. It ends with a dot, so a suffix like
     * "action.LOAD" joins it directly.
     */
    private static final String PACKAGE = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587023449_6411ae3942.PlaylistManager.";

    // Name of the shared preferences file holding the status
    private static final String PREFS_NAME =
            "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587023449_6411ae3942.PlaylistManager";

    // Intent extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX =
            "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.";

    /**
     * Actions handled in onHandleIntent. ACTION_CANCEL is instead acted on in onStartCommand.
     */
    private static final String ACTION_LOAD =
            PACKAGE + "action.LOAD";
    private static final String ACTION_EXPAND =
            PACKAGE + "action.EXPAND";
    private static final String ACTION_SAVE =
            PACKAGE + "action.SAVE";
    private static final String ACTION_CANCEL =
            PACKAGE + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them. Receivers can build these names from getActionPrefix.
     */
    private static final String BROADCAST_ERROR =
            PACKAGE + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Used when expanding a loaded playlist and also when
    // saving it afterwards
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Used when loading a playlist but then ignoring it if it
    // is older than this number of milliseconds old
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries the name of the PlaylistStatus value the service held when an error or not-loaded
     * broadcast was sent.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    // Used when expanding a playlist; gives the resource id
    // for the Files array resource
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Used when expanding a playlist; gives the resource id
    // for the Titles array resource
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // Used when expanding a playlist; gives the resource id
    // for the Descriptions array resource
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id of the track types string array, passed to the expander along with the other
     * three arrays.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Current status of this instance. It is kept in step with the preferences copy by setStatus
     * and read when broadcasts are built.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent sets and reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * One day in milliseconds. Used only when a load intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            DateUtils.DAY_IN_MILLIS;

    private LocalBroadcastManager broadcastManager;


    /**
     * Builds an explicit LOAD intent for this service. Its zero max age makes loadPlaylist skip
     * the age check, so the one-day default applies only to intents built elsewhere without the
     * extra.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1587023449_6411ae3942_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero means the playlist is always accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // local static getters and setters
    // -----------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a service instance. They also reflect whatever status was last written, even by an earlier
     * run.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences file has no "STATUS" key. Otherwise it maps the stored
     * name back to the enum. The key must match the one setStatus writes.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName =
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf only accepts a name written by writeStatus. Any other string makes
                // it throw IllegalArgumentException.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Uses commit rather than apply, so the value is on disk before the worker continues. A
     * readStatus call made right after setStatus therefore sees the new status.
     */
    private void writeStatus(
            String property, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor =
                prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(property, value.name());
        editor.commit();
    }

    // lifecycle methods
    // -----------------------------------------------------------------------

    public Audioplayer_1587023449_6411ae3942_PlaylistManager() {
        super("Audioplayer_1587023449_6411ae3942_PlaylistManager");
    }

    // IntentService methods
    // -----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread. A LOAD, EXPAND and
     * SAVE sent together therefore run in the order they were sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // puts 0, which disables the age check.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails before any loader is created. The error broadcast
            // then has no filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING. Only
            // cancellation changes the status after it returns.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The service-wide flag and both workers' states are checked, so a cancel that arrives
            // mid-load becomes CANCELLED_LOADING even if a playlist came back. A null result that
            // was not cancelled becomes a not-loaded broadcast carrying the status loadPlaylist
            // set.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The playlist id is captured up front, so the error broadcast after a failed
            // expansion can still name the playlist that was being expanded.
            setStatus(PlaylistStatus.EXPANDING);
            String loadedPlaylistId;

            Playlist loadedPlaylist = getLoadedPlaylist();
            boolean saveAfterExpanding = false;
            if (loadedPlaylist != null) {
                loadedPlaylistId = loadedPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // First, get the resource ids for the arrays which govern
            // how this playlist will be expanded.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only for a non-empty filename with the flag set. A null filename
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources = null;
            // Retrieve the arrays from the resources and
            // create an expanded playlist
            Playlist result = null;
            // A cancel that arrived before expansion starts skips the work and the checks below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist == null) {
                result = null;
            } else if ((resources =
                    getResources()) == null) {
                result = null;
            } else if ((expander =
                    new Playlist.PlaylistExpander(
                            loadedPlaylist.id,
                            loadedPlaylist.title)) == null) {
                result = null;
            } else {
                String[] files =
                        resources.getStringArray(filesResId);
                String[] titles =
                        resources.getStringArray(titlesResId);
                String[] descriptions =
                        resources.getStringArray(descsResId);
                String[] trackTypes =
                        resources.getStringArray(trackTypesResId);
                expander.description = loadedPlaylist.description;
                expander.link = loadedPlaylist.link;
                expander.thumbnailUrl = loadedPlaylist.thumbnailUrl;
                expander.author = loadedPlaylist.author;
                // The new playlist keeps the loaded playlist's id, title, description, link,
                // thumbnail and author. Only the tracks come from the four resource arrays.
                result =
                        expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
            }
            // The expander may have been cancelled while expanding
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expanded playlist; broadcastExpanded then replaces
                // the shared playlist with it too.
                AudioService.onPlaylistExpanded(result);
                broadcastExpanded(loadedPlaylist, result);
                // The save runs after the expanded broadcast and uses the expanded playlist, not
                // the one that was first loaded.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the shared playlist, which after an EXPAND is the expanded one. A null
            // playlist or filename ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getLoadedPlaylist();
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else {
            // ignore, unknown action
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a running load or
     * expansion at once instead of waiting behind it. The cancel intent is still handed on to
     * super, and onHandleIntent ignores it as an unknown action.
     */
    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is not cancelled while the status is SAVING, because savePlaylist reuses the loader
     * field for writing. Only a load or expansion still running or pending is stopped.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //Loads a playlist
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSecs) {

        Playlist result = null;
        // Stored in the field so that onStartCommand and onDestroy can cancel this load from the
        // main thread.
        loader = new Playlist.PlaylistLoader();

        // Retrieve the playlist
        try {
            if (loader != null) {
                // The time is taken before loading, so the time spent loading is not counted in
                // the playlist's age.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Only use the playlist when loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, now = 100,000,000 and timestamp = 40,000,000 give an age of
                    // 60,000,000 ms, which is within the one-day default of 86,400,000, so the
                    // playlist is FRESH. An age of 90,000,000 would be STALE.
                    long diffMilliSecs =
                            nowMilliSecs - loader.timestamp;
                    // A max age of zero or less accepts any timestamp. Otherwise a negative age,
                    // meaning a timestamp after now, counts as STALE.
                    if (maxAgeMilliSecs <= 0 ||
                            (diffMilliSecs >= 0 &&
                                    diffMilliSecs <= maxAgeMilliSecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about a fresh playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            result = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reports invalid input as ERROR_SAVING with an error broadcast, without creating a loader. On
     * success it sends PLAYLIST_SAVED with the filename, and an IOException gives ERROR_SAVING.
     */
    private void savePlaylist(
            Playlist playlist, String filename) {
        boolean validInput =
                playlist != null && filename != null &&
                        !"".equals(filename);
        if (!validInput) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel that arrives during the save reaches this save
        // loader and not the earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // broadcast methods
    // -----------------------------------------------------------------------

    private void broadcastLoaded(
            String filename, Playlist playlist) {
        // Does nothing for a null playlist. onHandleIntent only calls it with a non-null one.
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so a receiver that calls
            // getLoadedPlaylist while handling the broadcast sees the new playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason from loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell
        // a missing file from an old one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(
            Playlist loadedPlaylist, Playlist expandedPlaylist) {
        Intent intent;
        if (expandedPlaylist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
            // tracks.
            setLoadedPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(
            String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when known. Receivers must allow either one to
        // be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(
            String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    // private methods
    // -----------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // The field is assigned before the write, so a broadcast built right after sees the same
        // status that readStatus will return.
        this.status = status;
        writeStatus("STATUS", status);

    }

    /**
     * Lets receivers in other classes build the broadcast action names to register for, such as
     * this prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return PACKAGE;
    }

}
