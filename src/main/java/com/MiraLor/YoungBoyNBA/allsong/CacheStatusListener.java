package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Told of each status change of a cached song.
 */
public interface CacheStatusListener {
    /**
     * Called with the song's source URI and the status it has just moved to.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
