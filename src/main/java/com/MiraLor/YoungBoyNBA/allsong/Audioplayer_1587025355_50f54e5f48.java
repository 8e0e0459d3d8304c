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

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen that lists its playlist's songs; choosing a song shows its track info (title,
 * artist, album, genre, comment and path) in dialog 2, after progress dialog 3.
 */
public class Audioplayer_1587025355_50f54e5f48 extends ListActivity {

    private static final String PLAYLIST_FILENAME = "Audioplayer_1587025355_50f54e5f48.playlist";
    private static final String ACTION_PREFIX =
            Audioplayer_1587025355_50f54e5f48_PlaylistManager.getActionPrefix();

    String trackInfoError;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation;
    boolean trackInfoReady;

    private List<AudioItem> tracks;
    private TrackResolver trackResolver;
    private AudioItem trackInfoItem;
    private String trackInfoText;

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
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1587025355_50f54e5f48_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        tracks = Audioplayer_1587025355_50f54e5f48_PlaylistManager.getCurrentPlaylist().tracks;
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    // No saved playlist: the songs in res make it, and the manager saves it for the next start.
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "1587025355_50f54e5f48";
        playlist.name = "Audioplayer_1587025355_50f54e5f48";
        Audioplayer_1587025355_50f54e5f48_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1587025355_50f54e5f48_PlaylistManager.class);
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
        trackInfoItem = tracks.get(position);
        showDialog(3);
        trackResolver = new TrackResolver();
        trackResolver.resolve(trackInfoItem.path,
                new Audioplayer_1587025355_50f54e5f48$16(this, trackInfoItem));
    }

    static void access$3300(Audioplayer_1587025355_50f54e5f48 activity, AudioItem item, TrackResult result) {
        activity.onTrackResult(item, result);
    }

    static void access$5300(Audioplayer_1587025355_50f54e5f48 activity) {
        activity.dropTrackResolver();
    }

    static void access$5100(Audioplayer_1587025355_50f54e5f48 activity) {
        activity.composeTrackInfo();
    }

    static void access$5500(Audioplayer_1587025355_50f54e5f48 activity) {
        activity.clearTrackInfoItem();
    }

    // Called on the resolver's thread; the rest of the lookup runs on the main thread.
    private void onTrackResult(final AudioItem item, final TrackResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1587025355_50f54e5f48 activity = Audioplayer_1587025355_50f54e5f48.this;
                if (result == null) {
                    new Audioplayer_1587025355_50f54e5f48$19(activity).run();
                } else {
                    result.loadDetails(new Audioplayer_1587025355_50f54e5f48$17(activity, item),
                            new Audioplayer_1587025355_50f54e5f48$18(activity, item));
                }
            }
        });
    }

    private void dropTrackResolver() {
        trackResolver = null;
    }

    private void composeTrackInfo() {
        trackInfoText = getString(R.string.track_info_text_1587025355_50f54e5f48,
                trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }

    private void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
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
}
