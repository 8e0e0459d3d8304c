package com.MiraLor.YoungBoyNBA.allsong;

/** SKELETON: to be written. */
public interface DetailsCallback {
    void onDetailsLoaded(TrackDetails details);
}
