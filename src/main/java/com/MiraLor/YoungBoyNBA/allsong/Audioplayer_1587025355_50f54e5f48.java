/*
 * Lists the songs of its own playlist. It loads the saved playlist through its playlist manager
 * service or, when the manager broadcasts that none could be loaded, has the manager expand one
 * from resource arrays. Tapping a song shows progress dialog 3 and starts a TrackResolver on its
 * path. The result arrives on the resolver's thread and is moved to the main thread. There the
 * details callback or the fallback writes title, artist, album, genre, comment and location into
 * the activity's fields, formats them into trackInfoText and opens dialog 2. A null result only
 * removes the progress dialog and shows a toast.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen that lists its playlist's songs; choosing a song shows its track info (title,
 * artist, album, genre, comment and path) in dialog 2, after progress dialog 3.
 */
public class Audioplayer_1587025355_50f54e5f48 extends ListActivity {

    /**
     * The same name goes to the load intent and, as EXTRA_FILENAME, to the expand intent, so the
     * expansion is saved where the next launch looks.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1587025355_50f54e5f48.playlist";
    /**
     * Built from the manager's own prefix, so the three filter actions below are the strings it
     * broadcasts.
     */
    private static final String ACTION_PREFIX =
            Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix();

    /**
     * Holds the URI of the last track the resolver stopped with reason -3 or -1.
     */
    String trackInfoError;
    /**
     * Written by the details or fallback callback and read only by composeTrackInfo.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation;
    boolean trackInfoReady;

    /**
     * Assigned in showPlaylist; a tapped row's position indexes this list directly.
     */
    private List<AudioItem> tracks;
    private TrackResolver trackResolver;
    private AudioItem trackInfoItem;
    /**
     * Message of dialog 2; both onCreateDialog and onPrepareDialog read it.
     */
    private String trackInfoText;

    /**
     * Only PLAYLIST_NOT_LOADED triggers expansion; both other filtered actions mean a playlist is
     * ready to list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // The manager's broadcasts carry this category, so the filter must have it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is asked to load, so its reply cannot be
        // lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1587025355_50f54e5f48_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        // The playlist comes from the manager's static current playlist rather than from the
        // broadcast.
        tracks = Audioplayer_1587025355_50f54e5f48_PlaylistManager.getCurrentPlaylist().tracks;
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        // One row per track in playlist order: with three tracks, tapping the third row gives
        // position 2 and tracks.get(2).
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    // No saved playlist: the songs in res make it, and the manager saves it for the next start.
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "1587025355_50f54e5f48";
        playlist.name = "Audioplayer_1587025355_50f54e5f48";
        // The new playlist, with only an id and a name, becomes the manager's current one before
        // the expand request is sent.
        Audioplayer_1587025355_50f54e5f48_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1587025355_50f54e5f48_PlaylistManager.class);
        // These keys are the manager's own constants, so they stay equal to what it reads; the
        // values are array resource ids.
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1587025355_50f54e5f48_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Stored before the resolver starts, together with the progress dialog that every outcome
        // removes.
        trackInfoItem = tracks.get(position);
        showDialog(3);
        trackResolver = new TrackResolver();
        // The listener is given this item, so the song it reports is the one tapped even if
        // another tap follows.
        trackResolver.resolve(trackInfoItem.path,
                new TrackInfoListener(this, trackInfoItem));
    }

    // Called on the resolver's thread; the rest of the lookup runs on the main thread.
    private void onTrackResult(final AudioItem item, final TrackResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1587025355_50f54e5f48 activity = Audioplayer_1587025355_50f54e5f48.this;
                // A null result is treated as failure; a non-null one chooses between the details
                // callback and the fallback inside loadDetails.
                if (result == null) {
                    new TrackInfoFailure(activity).run();
                } else {
                    result.loadDetails(new TrackInfoDetails(activity, item),
                            new TrackInfoFallback(activity, item));
                }
            }
        });
    }

    private void dropTrackResolver() {
        trackResolver = null;
    }

    private void composeTrackInfo() {
        // Arguments fill the resource's placeholders in order: title, artist, album, genre,
        // comment, location.
        trackInfoText = getString(R.string.track_info_text_1587025355_50f54e5f48,
                trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }

    private void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Runs only when dialog 2 is first built; later showings reuse it, which is why
            // onPrepareDialog sets the message again.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing, so a second song's info replaces the first song's in the
        // reused dialog.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private static final class TrackInfoListener implements TrackResolver.TrackListener {

        final Audioplayer_1587025355_50f54e5f48 outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult) {
            // Runs on the resolver's thread and forwards the captured item with the result.
            outer.onTrackResult(item, trackresult);
        }

        @Override
        public final void onTrackStatus(String trackUri, int stopReason) {
            // Only stop reasons -3 and -1 record the track URI as the error; any other reason is ignored.
            if (stopReason == -3 || stopReason == -1) {
                outer.trackInfoError = trackUri;
            }
        }
    }

    private static final class TrackInfoDetails implements DetailsCallback {

        final Audioplayer_1587025355_50f54e5f48 outer;
        final AudioItem item;

        TrackInfoDetails(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails trackdetails) {
            // Removing dialog 3 with removeDialog makes the next tap create it anew rather than
            // reuse the old one.
            outer.removeDialog(3);
            outer.dropTrackResolver();
            outer.trackInfoTitle = item.title;
            // With no details, the three tag fields are set to empty strings instead of keeping a
            // previous song's values.
            if (trackdetails != null) {
                outer.trackInfoArtist = trackdetails.artist;
                outer.trackInfoAlbum = trackdetails.album;
                outer.trackInfoGenre = trackdetails.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            outer.trackInfoComment = "";
            outer.trackInfoLocation = item.path;
            // The text is composed before showDialog(2), so the prepared dialog shows this song.
            outer.composeTrackInfo();
            outer.trackInfoReady = true;
            outer.clearTrackInfoItem();
            outer.showDialog(2);
        }
    }

    private static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1587025355_50f54e5f48 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.dropTrackResolver();
            // The fallback reads its own item field, so clearing trackInfoItem before the fields
            // are set changes nothing here.
            outer.clearTrackInfoItem();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoComment = "";
            outer.trackInfoLocation = item.path;
            outer.composeTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and reports failure with a long toast.
     */
    private static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1587025355_50f54e5f48 outer;

        TrackInfoFailure(Audioplayer_1587025355_50f54e5f48 audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // The info fields and dialog 2 are left as they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
