package com.MiraLor.YoungBoyNBA.allsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in the cache it was started for,
 * when that cache is no longer the current one: it marks KEY downloaded and saved at PATH in the
 * cache AUDIO_CACHE_FILENAME and writes that cache's file, then reports SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.";
    private static final String EXTRA_PREFIX = "com.MiraLor.YoungBoyNBA.allsong.extra.";

    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";

    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call must be answered with startForeground.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String action = BROADCAST_ERROR;
            try {
                // The registered map is the one a later switch back to this cache will use.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                // Without a registered map the file is loaded into a new one, which is not
                // registered, so only the file keeps the change. A missing file ends in the catch
                // and reports ERROR.
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.load(this, fileName);
                }
                // Each setter adds KEY if absent, which may evict the eldest item and delete its
                // file.
                cache.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setItemSaved(key, true);
                // The status is set last, so a status listener hearing DOWNLOADED finds the path
                // and saved flag already set.
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written, including any other changes made to a registered map.
                cache.save(this, fileName);
                action = BROADCAST_SAVED;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras go back, so receivers know which cache, key and path the reply
            // is for.
            broadcastIntent.putExtras(intent);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
