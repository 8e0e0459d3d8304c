/*
 * Runs playlist jobs, queued as intents, on an IntentService worker thread. LOAD reads a playlist
 * file through Playlist.PlaylistLoader and rejects it if it is older than a maximum age. EXPAND
 * builds a new playlist from four resource string arrays through Playlist.PlaylistExpander, and
 * SAVE writes the current playlist back to a file. Each outcome is stored as a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers, and results go out as local broadcasts. A CANCEL intent is acted on
 * at once in onStartCommand on the main thread, setting flags that the worker checks between
 * steps.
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

public class Audioplayer_1587025355_50f54e5f48_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND set it, EXPAND and SAVE
     * read it, and package code reaches it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status given to setStatus. broadcastError and the NOT_LOADED broadcast copy its name,
     * and onDestroy reads it on the main thread while the worker thread writes it, hence volatile.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander of the latest job, kept so onStartCommand and onDestroy can cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean                   cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
     * status saying why: STALE, ERROR_LOADING or NOT_FOUND. A cancelled load leaves the status as
     * it was and is reported by the caller. A maxAgeMillis of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {

                // load playlist...

                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {

                    long loadedTimeMillis = loader.timestamp;
                    long fileAgeMillis = startTimeMillis - loadedTimeMillis;
                    if(maxAgeMillis <= 0L || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader, kept in the loader field, and
     * reports SAVED with a broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field first and then persists the same value, so the field and what readStatus
     * returns agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit blocks until written; every setStatus call comes from onHandleIntent, so
                // this runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Callers must call setStatus first, because the STATUS extra copies the current status field.
     * A null filename or playlistID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every ACTION_ constant in this class starts with this string; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Works from any context and returns UNKNOWN when nothing has been stored yet; a stored name
     * matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Both this and isSaving count EXPANDING as busy, so a running expand reads as loading and as
     * saving at once.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; the one-day default
     * applies only when a LOAD intent carries no max-age extra.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587025355_50f54e5f48_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1587025355_50f54e5f48_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1587025355_50f54e5f48_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast below finds the
        // broadcaster set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before earlier queued intents finish,
     * which is what lets CANCEL reach a job already running in onHandleIntent. The CANCEL intent
     * is still passed to super, so it is also queued and later reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    // onHandleIntent checks loader.isCancelled after loadPlaylist returns, so this
                    // turns the load's result into CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark the save cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {

                // cancel loading playlist...

                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {

                // cancel expanding playlist...

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so pollers see the job start even
            // when it fails at once.
            setStatus(PlaylistStatus.LOADING);

            // handle loading playlist...

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load so that a CANCEL arriving during it wins over any result: the
            // playlist is then not stored or broadcast as loaded, though loadPlaylist may already
            // have passed it to AudioService.
            if(cancelled ||
               (loader != null && loader.isCancelled()) ||
               (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {

                if(playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else {
                // A null playlist here means stale, missing or unreadable, and the STATUS extra
                // carries which one, as set by loadPlaylist.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // handle expanding playlist...

            Playlist expandee = currentPlaylist;
            if(expandee == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String  expandeeID = expandee.id;
            int     filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                 false);
            Playlist expanded = null;

            if(cancelled) {

                // cancel expanding playlist...

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandee.id);
                return;
            }
            else if(expandee != null) {

                // expand playlist...

                Resources resources = getResources();
                if(resources != null) {

                    // The expander takes the source playlist's id and name here, and its
                    // description, image name, category and type below.
                    expander = new Playlist.PlaylistExpander(expandee.id,
                                                             expandee.name);
                    if(expander != null) {

                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        expander.description = expandee.description;
                        expander.imageName = expandee.imageName;
                        expander.category = expandee.category;
                        expander.type = expandee.type;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a build cancelled through
            // onStartCommand reports CANCELLED_EXPANDING even if it returned a playlist.
            if(expander != null && expander.isCancelled()) {

                // cancel expanding playlist...

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandeeID);
            }
            else if(expanded != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(expanded);

                if(expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // The save runs on the same worker thread after the EXPANDED broadcast and sets
                // its own SAVING, then SAVED or ERROR_SAVING status.
                if(saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandeeID);
            }
        }
        else if(ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again and turns a null currentPlaylist or a null or empty
            // filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private static final String PREFS_NAME = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_PLAYLIST_SAVED = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_ERROR = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * One day, used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_PLAYLIST_EXPANDED = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587025355_50f54e5f48.PlaylistManager.action.SAVE";

    static final String EXTRA_FILENAME = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
