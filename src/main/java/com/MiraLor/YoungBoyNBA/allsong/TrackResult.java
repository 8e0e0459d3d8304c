package com.MiraLor.YoungBoyNBA.allsong;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * A song that TrackResolver found, by its path or URL; loadDetails reads its tags.
 */
public class TrackResult {

    private final String path;

    public TrackResult(String path) {
        this.path = path;
    }

    /**
     * Reads the tags on a worker thread, then on the main thread hands them to the callback (null
     * when the source has none of them), or runs the fallback when the source can't be read.
     */
    public void loadDetails(final DetailsCallback callback, final Runnable fallback) {
        // Bound to the main looper, not the caller's, so loadDetails may be called from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackDetails details = new TrackDetails();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path, new HashMap<String, String>());
                    details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    retriever.release();
                } catch (RuntimeException | IOException e) {
                    // setDataSource throws when the source can't be read; release declares IOException.
                    mainHandler.post(fallback);
                    return;
                }
                // A source with none of the four tags gives the callback null, not an empty
                // TrackDetails.
                final boolean none = details.artist == null && details.album == null
                        && details.year == null && details.genre == null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callback and fallback must not be null; both run on the main thread.
                        callback.onDetailsLoaded(none ? null : details);
                    }
                });
            }
        }).start();
    }
}
