/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the work from the Intent action. LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a larger
 * playlist from four string-array resources with a Playlist.PlaylistExpander. SAVE writes the
 * current playlist. A successful load or expansion replaces a static current playlist shared with
 * the static accessors, and each status change is also written to SharedPreferences so the static
 * helpers can read it from another component. A cancel request is handled in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks after loading or expanding.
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

public class Audioplayer_1587024413_ba98598c8b_PlaylistManager extends IntentService {

  /**
   * Shared by the action names this service accepts and the broadcasts it sends, so
   * getActionPrefix is enough to rebuild any broadcast action name below.
   */
  private static final String ACTION_PREFIX =
      "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587024413_ba98598c8b.PlaylistManager.";

  private static final String EXTRA_PREFIX =
      "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.";

  // Actions handled by this service (actions passed to the service in Intents):
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Extras that may be passed to this service to control its operation.
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  // Save the playlist after expanding it:
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * A value of 0 or less turns off the age check in loadPlaylist; a LOAD intent without this extra
   * uses one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  // Broadcasts sent from this service:
  private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Keys for extras on outgoing broadcasts; STATUS carries the PlaylistStatus constant's name.
   */
  private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String STATUS = EXTRA_PREFIX + "STATUS";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * The same preferences file is read back by readStatus.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES =
      "com.MiraLor.YoungBoyNBA.allsong.Audioplayer_1587024413_ba98598c8b.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance. EXPAND and SAVE read it, and a successful load
   * or expansion replaces it.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true here, so each later LOAD or EXPAND handled by the same instance reports
   * cancellation.
   */
  private volatile boolean cancelled;

  /**
   * A new object is stored here for each load, save or expansion, so the main thread can reach and
   * cancel the one in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audioplayer_1587024413_ba98598c8b_PlaylistManager() {
    super("Audioplayer_1587024413_ba98598c8b_PlaylistManager");
  }

  // Creates an Intent that loads the playlist at 'filename' regardless of its age.
  static Intent createLoadIntent(Context context, String filename) {

    // A maximum age of 0 makes loadPlaylist skip the staleness test.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587024413_ba98598c8b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {

    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // Cancel any pending load or expand operation:
  @Override
  public void onDestroy() {

    // The loader is left alone while saving, because savePlaylist stores its writing loader in the
    // same field.
    if (	    status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning()) ) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (	    expander != null &&
        (expander.isPending() || expander.isRunning()) ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    String filename;
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    // Load playlist:
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the default age limit is one day.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

      // A null or empty filename is reported as ERROR_LOADING; broadcastError then adds no
      // filename extra when it is null.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation wins even when a playlist came back, so no LOADED broadcast is sent and
      // currentPlaylist keeps its old value. The expander test also sees an expander left from an
      // earlier EXPAND in this instance.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist != null) {
        sendPlaylistLoadedBroadcast(playlist, filename);
      } else {	// Couldn't get the playlist
        // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell a stale file from a missing one.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // Expand the currently loaded playlist:
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Snapshot of the shared playlist, so the whole expansion works from one object even if the
      // static field is replaced meanwhile.
      final Playlist playlistBeforeExpanding = currentPlaylist;
      if (playlistBeforeExpanding == null) {	// Nothing to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = playlistBeforeExpanding.id;
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      boolean saveAfterExpanding = false;
      final Resources resources;
      Playlist expandedPlaylist = null;

      // Callers must supply all four array ids; a missing extra leaves 0, which names no resource,
      // and getStringArray throws Resources.NotFoundException for such an id.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

      // Only the empty string blocks saving. A null filename passes this test, and savePlaylist
      // then reports ERROR_SAVING.
      if (!"".equals(expandedPlaylistFilename)) {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }

      // Checked before any work is done, so a cancel request that arrived earlier skips the
      // resource reads entirely.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistBeforeExpanding.id);
        return;
      } else if (playlistBeforeExpanding != null &&
          (resources = getResources()) != null &&
          (expander = new Playlist.PlaylistExpander(playlistBeforeExpanding.id, playlistBeforeExpanding.name)) != null
          ) {
        // The expander is stored in the field before building so onStartCommand or onDestroy can
        // cancel it. It starts from the old playlist's id and name, takes its title, artist,
        // description and cover image, and build() returns the expanded playlist.
        final String[] files = resources.getStringArray(filesResId);
        final String[] titles = resources.getStringArray(titlesResId);
        final String[] descriptions = resources.getStringArray(descriptionsResId);
        final String[] trackTypes = resources.getStringArray(trackTypesResId);
        expander.title = playlistBeforeExpanding.title;
        expander.artist = playlistBeforeExpanding.artist;
        expander.description = playlistBeforeExpanding.description;
        expander.coverImage = playlistBeforeExpanding.coverImage;
        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
      }
      // Tested before the result, so a cancelled build is reported as cancelled even if it
      // produced a playlist.
      if (expander != null && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expandedPlaylist != null) {
        // AudioService is told first, then the broadcast helper makes this the current playlist,
        // and only then is it saved when requested.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          sendPlaylistExpandedBroadcast(expandedPlaylist);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, expandedPlaylistFilename);
        }
      } else {	// Couldn't expand playlist
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }

      // Save current playlist
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever is current; with nothing loaded, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);

    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  /**
   * Replaces currentPlaylist before sending, so a receiver calling getCurrentPlaylist already sees
   * the expanded playlist.
   */
  private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_EXPANDED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = expandedPlaylist;
    broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Like the expanded broadcast, this sets currentPlaylist before sending, so receivers read the
   * new playlist.
   */
  private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {

    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Always includes the current status name; filename and playlist id are added only when not
   * null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * This runs on the main thread as soon as the request arrives, not after queued work, so a
   * cancel can reach a load or expansion already running. The Intent is still queued by super, but
   * onHandleIntent does nothing for CANCEL.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // On a cancel request, stop any running load or expansion and stop the service:
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // Loads the playlist found at 'filename'.  If it's older than 'maxAgeMillisecs'
  // the status is set to STALE and null is returned.
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        final long timeNow = System.currentTimeMillis();

        // Load the playlist, then check its age:
        loader.load(this, filename);
        // A cancelled loader leaves the status at LOADING; only a failure sets ERROR_LOADING.
        if (loader.isCancelled() || loader.isFailed()) {
          // Cancelled or failed - simply return playlist == null:
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          final long age = timeNow - loader.timestamp;
          // With the default limit of 86,400,000 ms and a timestamp two days old, the age is
          // 172,800,000, which is over the limit, so the result is STALE. A timestamp later than
          // now gives a negative age, which is also STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to be reported as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {

    // A missing playlist or filename is reported as ERROR_SAVING before any loader is created.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader field is reused for writing. While the status is SAVING, onDestroy does not mark
    // this loader cancelled.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
      return;
    }
    try {
      // Save the playlist:
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // The status is also stored in SharedPreferences so that it can be read outside this service.
  private void setStatus(PlaylistStatus status) {

    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String preferenceName, PlaylistStatus status) {

    SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(preferenceName, status.name());
        // commit writes before returning, on the worker thread, so the stored status is already
        // current when setStatus returns.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS)) {
      // The stored string is always a constant name written by saveStatus, so valueOf can map it
      // back.
      result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The next EXPAND or SAVE works from this playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {

    currentPlaylist = playlist;
  }

  /**
   * Reads the stored status, not an instance field, so callers need no reference to the service.
   * The stored status also outlives the service, so these helpers report the last status any
   * instance wrote.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
}
