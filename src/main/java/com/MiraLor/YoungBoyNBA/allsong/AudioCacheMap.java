package com.MiraLor.YoungBoyNBA.allsong;

/** SKELETON: to be written. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    public volatile DeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;
    public AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public void setItemStatus(String key, CacheItem.Status status) {}
    public void setItemSize(String key, int size) {}
    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {}
    public void setItemSaved(String key, boolean saved) {}
    public void setItemPath(String key, String path) {}
    public boolean containsItem(String key) { return false; }
    public boolean isItemCached(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getItemStatus(String key) { return null; }
    public String getItemPath(String key) { return ""; }
    public String getItemName(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String createTempPath(String key) { return ""; }
    public void mergeFrom(AudioCacheMap other) {}
}
