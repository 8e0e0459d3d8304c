package com.MiraLor.YoungBoyNBA.allsong;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Resolves a song's path on a worker thread into a TrackResult for the player screens; a path with
 * nothing to play gives a stop reason and no result.
 */
public class TrackResolver {

    /** Called on the resolver's worker thread. */
    public interface TrackListener {
        /**
         * stopReason is -1 or -3, and onResult(null) always follows it.
         */
        void onTrackStatus(String trackUri, int stopReason);
        void onResult(TrackResult result);
    }

    /** Stops with -1 for an empty path and -3 for a local file that does not exist. */
    public void resolve(final String path, final TrackListener listener) {
        // A new thread per call; listeners must move to the main thread themselves for UI work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int stopReason = 0;
                if (TextUtils.isEmpty(path)) {
                    stopReason = -1;
                } else if (Uri.parse(path).getScheme() == null && !new File(path).exists()) {
                    stopReason = -3;
                }
                if (stopReason != 0) {
                    listener.onTrackStatus(path, stopReason);
                    listener.onResult(null);
                } else {
                    listener.onResult(new TrackResult(path));
                }
            }
        }).start();
    }
}
