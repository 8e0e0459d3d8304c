package com.MiraLor.YoungBoyNBA.allsong;

/** SKELETON: to be written. */
public class TrackResolver {
    public interface TrackListener {
        void onTrackStatus(String trackUri, int stopReason);
        void onResult(TrackResult result);
    }
    public void resolve(String path, TrackListener listener) {}
}
