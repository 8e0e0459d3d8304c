package com.MiraLor.YoungBoyNBA.allsong;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The songs of one audio cache, keyed by song URL, in least recently used order. Past its
 * capacity it drops the least recently used song and deletes that song's file. Its index is kept
 * in the app's private files as JSON. The saver, loader and updater services use it from their own
 * threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0, so any item put into it is evicted at once: after one put, size 1 > capacity 0.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true): get and put move a key to the end, so the eldest entry is the least
        // recently used. getItem counts as a use; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put, including those of putAll in mergeFrom and load; with
                // capacity 3, a fourth key drops the key used longest ago.
                if (size() > capacity) {
                    // The entry leaves the map at once; its file is deleted afterwards.
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An absent file gets no delete and no callback to the listener.
        if (new File(path).exists()) {
            (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onDeleteResult(boolean success) {
                    // Read once into a local, so a listener cleared by another thread between the
                    // check and the call is not called as null.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            })).execute(path);
        }
    }

    /** Returns the item of key, made and added if the map does not hold it yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.name = getItemName(key);
            items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called after the lock is released, so by then another thread may have changed the status
        // again.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        // Two separately locked steps: another thread can see the new size with the old status.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** True once the item's file was downloaded. */
    public synchronized boolean isItemCached(String key) {
        return getItem(key).saved;
    }

    public synchronized CacheItem getItem(String key) {
        // An absent key gets CacheItem.empty() and is not added to the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    /** The last path segment of the song's URL. */
    public String getItemName(String key) {
        // A key ending in /music/song.mp3 gives song.mp3; a key with no path gives "".
        String name = Uri.parse(key).getLastPathSegment();
        return (name != null) ? name : "";
    }

    /** The external storage's public Music directory, where the songs are downloaded. */
    public String getDirectory() {
        // Reads no map state, so it takes no lock.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A path in getDirectory() that no file holds yet. */
    public String createTempPath(String key) {
        File file;
        do {
            file = new File(getDirectory(), UUID.randomUUID() + ".tmp");
        } while (file.exists());
        return file.getPath();
    }

    /** Adds the other map's items; where both hold a key, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copied under the other map's lock, then put under this one, so the two locks are never
        // held together and two maps merging into each other cannot deadlock. The puts can evict
        // this map's eldest items.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /** Writes the items, least recently used first, to the private file fileName. */
    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's earlier content.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray json = new JSONArray();
            // Iterating does not change the access order; the items go out least recently used
            // first, so load rebuilds the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject().put("key", entry.getKey()).put("name", item.name)
                        .put("path", item.path).put("size", item.size).put("saved", item.saved)
                        .put("status", item.status.name()));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Adds the items of the private file fileName. Throws FileNotFoundException when the file is
     * absent.
     */
    public synchronized void load(Context context, String fileName) throws IOException {
        // The whole file is read into memory before parsing.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
        }
        try {
            JSONArray json = new JSONArray(content.toString("UTF-8"));
            // Items are put in file order, which restores the saved use order. A key the map
            // already holds gets the file's item; beyond capacity the first items are evicted and
            // their files deleted.
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = object.getString("name");
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.saved = object.getBoolean("saved");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
