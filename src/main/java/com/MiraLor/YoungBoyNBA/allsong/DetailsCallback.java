package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Receives, on the main thread, the tags that TrackResult.loadDetails read.
 */
public interface DetailsCallback {
    /**
     * details is null when the source had none of the four tags.
     */
    void onDetailsLoaded(TrackDetails details);
}
