package com.MiraLor.YoungBoyNBA.allsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache map registered under FILENAME to the private
 * file of that name, and reports SAVED, or ERROR when no map has that name or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.";

    private static final String EXTRA_FILENAME = "com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME";

    private static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services started with startForegroundService, in the
     * "audio_cache" channel that AudioCacheService creates. They show it under the download
     * notification's id, so it never stands beside that one.
     */
    static Notification foregroundNotification(Context context) {
        // Both cache services post this under the same id; setOnlyAlertOnce keeps a repost from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setOnlyAlertOnce(true)
          .setShowWhen(false)
          .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call must be answered with startForeground.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        // The parent queues the intent for onHandleIntent on the worker thread, so it must still
        // be called after startForeground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered under this name, as the loader does after loading, can be saved.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so both an unregistered name and a failed write report it.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = BROADCAST_SAVED;
            }
            catch (IOException e) {
                // The broadcast is still sent, so a waiting receiver hears of the failure.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back, not the request's other extras.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
