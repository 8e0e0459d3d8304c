/*
 * Declares what a client bound to AudioCacheService can do with the current cache, keying each
 * item by its song URL. A client can set an item's size, status and saved flag, start, queue or
 * cancel its download, read its path, name or whole item, delete it, or switch to or merge in
 * another cache file.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers a bound client.
 */
public interface AudioCacheManager {
    void setItemSize(String fromUri, int size);
    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);
    void setItemStatus(String fromUri, CacheItem.Status status);
    void setItemSaved(String fromUri, boolean saved);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String fromUri);
    void cancelDownload(String fromUri);
    String getCacheDirectory();
    void setCurrentCache(String cacheFileName);
    void mergeAndDeleteCache(String fileName);
    boolean containsItem(String fromUri);
    boolean isItemCached(String fromUri);
    String getItemPath(String fromUri);
    String getItemName(String fromUri);
    CacheItem getItem(String fromUri);
    boolean deleteItem(String fromUri);
}
