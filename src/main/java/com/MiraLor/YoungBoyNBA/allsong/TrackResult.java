package com.MiraLor.YoungBoyNBA.allsong;

/** SKELETON: to be written. */
public class TrackResult {
    public TrackResult(String path) {}
    public void loadDetails(DetailsCallback callback, Runnable fallback) {}
}
