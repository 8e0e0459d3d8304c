/*
 * Asks its playlist manager service to load a saved playlist, builds one from resource arrays when
 * none is saved, and lists the song titles once the manager broadcasts that a playlist is ready. A
 * tap starts a TrackResolver lookup of the song's path. The result comes back on the resolver's
 * thread, is moved to the main thread, and ends in one of three callbacks. The details and
 * fallback callbacks fill the shared info fields, format them into trackInfoText and show dialog
 * 2. The failure callback only removes the progress dialog and shows a toast.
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
 * artist, album, year, comment and path) in dialog 2, after progress dialog 3.
 */
public class Audioplayer_1587024413_ba98598c8b extends ListActivity {

    /**
     * Used both for the load request and as the save target of the expansion, so a playlist built
     * on one launch is found by the next.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1587024413_ba98598c8b.playlist";
    /**
     * Taken from the manager so the receiver's action strings match the ones it broadcasts.
     */
    private static final String ACTION_PREFIX =
            Audioplayer_1587024413_ba98598c8b_PlaylistManager.getActionPrefix();
    // The playlist manager keeps its extras' names private; these are the same strings.
    private static final String EXTRA_PREFIX = "com.MiraLor.YoungBoyNBA.allsong.PlaylistManager.extra.";

    /**
     * Written by TrackInfoListener on the resolver's thread, only for stop reasons -3 and -1.
     */
    String failedTrackUri;
    /**
     * Filled by TrackInfoDetails or TrackInfoFallback and passed, in this order, to the track info
     * string resource.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean trackInfoReady;

    private List<AudioItem> tracks;
    /**
     * Kept for the lookup in progress and set to null when the details callback or the fallback
     * finishes.
     */
    private TrackResolver trackResolver;
    private AudioItem trackInfoItem;
    private String trackInfoText;

    /**
     * The filter admits only three actions, so the else branch covers both PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED.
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
        // The receiver is registered before the load intent is sent, so a broadcast from the
        // manager cannot arrive before anything listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1587024413_ba98598c8b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        // The list shows whatever playlist the manager holds as current, not anything carried in
        // the broadcast.
        tracks = Audioplayer_1587024413_ba98598c8b_PlaylistManager.getCurrentPlaylist().tracks;
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        // Titles keep playlist order, so list position 2 maps to tracks.get(2) in onListItemClick.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    // No saved playlist: the songs in res make it, and the manager saves it for the next start.
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "1587024413_ba98598c8b";
        playlist.name = "Audioplayer_1587024413_ba98598c8b";
        // The empty playlist with this id and name becomes the manager's current one before the
        // EXPAND request is sent.
        Audioplayer_1587024413_ba98598c8b_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1587024413_ba98598c8b_PlaylistManager.class);
        // These extras carry the resource ids of the arrays, not their contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The progress dialog is shown before the lookup starts, so the callbacks find it there to
        // remove.
        trackInfoItem = tracks.get(position);
        showDialog(3);
        trackResolver = new TrackResolver();
        // The listener keeps the item tapped now, so a later tap that replaces trackInfoItem does
        // not change which song this lookup reports.
        trackResolver.resolve(trackInfoItem.path,
                new TrackInfoListener(this, trackInfoItem));
    }

    // Called on the resolver's thread; the rest of the lookup runs on the main thread.
    private void onTrackResult(final AudioItem item, final TrackResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1587024413_ba98598c8b activity = Audioplayer_1587024413_ba98598c8b.this;
                // A null result means the lookup failed. Otherwise loadDetails is handed both the
                // details callback and the fallback.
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
        // The placeholders take title, artist, album, year, comment and path, in that order.
        trackInfoText = getString(R.string.track_info_text_1587024413_ba98598c8b,
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    private void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message set at creation is used only the first time; the activity keeps managed
            // dialogs, so later showings get fresh text from onPrepareDialog.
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
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private static final class TrackInfoListener implements TrackResolver.TrackListener {

        TrackInfoListener(Audioplayer_1587024413_ba98598c8b activity,
                AudioItem audioitem) {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackStatus(String trackUri, int stopReason) {
            // Any other stop reason leaves failedTrackUri as it was.
            if (stopReason == -3 || stopReason == -1)
                outer.failedTrackUri = trackUri;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            // This still runs on the resolver's thread; onTrackResult moves the work to the main
            // thread.
            outer.onTrackResult(item, trackResult);
        }

        final Audioplayer_1587024413_ba98598c8b outer;
        final AudioItem item;
    }

    private static final class TrackInfoDetails
        implements DetailsCallback
    {

        TrackInfoDetails(Audioplayer_1587024413_ba98598c8b activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails trackdetails)
        {
            // Unlike dismissDialog, removeDialog also drops the managed dialog, so the next tap
            // builds a new progress dialog.
            outer.removeDialog(3);
            outer.dropTrackResolver();
            outer.infoTitle = item.title;
            // Empty strings keep the formatted text from showing the literal "null" that
            // String.format prints for a null argument.
            if(trackdetails != null)
            {
                outer.infoArtist = trackdetails.artist;
                outer.infoAlbum = trackdetails.album;
                outer.infoYear = trackdetails.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            // composeTrackInfo runs before showDialog(2), so onPrepareDialog picks up this song's
            // text rather than the previous song's.
            outer.composeTrackInfo();
            outer.trackInfoReady = true;
            outer.clearTrackInfoItem();
            outer.showDialog(2);
        }

        final Audioplayer_1587024413_ba98598c8b outer;
        final AudioItem item;
    }

    private static final class TrackInfoFallback
        implements Runnable
    {

        TrackInfoFallback(Audioplayer_1587024413_ba98598c8b activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.dropTrackResolver();
            // Clearing the item first changes nothing here, because the fallback reads its own
            // captured item, not trackInfoItem.
            outer.clearTrackInfoItem();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.composeTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }

        final Audioplayer_1587024413_ba98598c8b outer;
        final AudioItem item;
    }

    private static final class TrackInfoFailure
        implements Runnable
    {

        TrackInfoFailure(Audioplayer_1587024413_ba98598c8b activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // On failure dialog 2 is not shown, and the info fields keep their last values.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1587024413_ba98598c8b outer;
    }
}
