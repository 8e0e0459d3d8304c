package com.MiraLor.YoungBoyNBA.allsong;

/**
 * One song of the audio cache: its name, the path of its file, its size, whether its file was
 * downloaded, and its status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String name = "";
    public String path = "";
    public int size;
    public boolean saved;
    /**
     * A new item is READY with an empty name and path, size 0, and saved false.
     */
    public Status status = Status.READY;

    /** The item for a song that the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
