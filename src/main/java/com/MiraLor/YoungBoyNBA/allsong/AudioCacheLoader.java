/*
 * Loads one saved cache index on the IntentService worker thread, registers it with
 * AudioCacheService so it can be looked up by file name, and tells local receivers how the load
 * ended. Each request builds a fresh map, so a failed load registers nothing and leaves any
 * earlier registration as it was.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the private file FILENAME into a new cache map, registers the map
 * under that name, and reports LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Each cache service has its own prefix, so this class's ERROR action never matches the ERROR
     * action of AudioCacheSaver or AudioCacheUpdater.
     */
    private static final String PREFIX = "com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.";

    private static final String EXTRA_FILENAME = "com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME";

    private static final String BROADCAST_LOADED = PREFIX + "broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // If the file holds more songs than the default size, the puts in load evict the oldest
        // entries and delete their files, and no listener is told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String action;
        // FileNotFoundException is a subclass of IOException, so its catch must stay first for an
        // absent file to be reported as FILE_NOT_FOUND.
        try {
            cache.load(this, fileName);
            // Reached only after a full load, so a partly read map is never registered.
            AudioCacheService.registerCache(fileName, cache);
            action = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied back, so receivers can match the reply to their
        // request.
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
