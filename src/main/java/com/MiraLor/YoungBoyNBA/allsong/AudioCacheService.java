/*
 * Runs an Android service that keeps an in-memory map of downloaded audio items for the current
 * cache file, starts other services to download files and to load and save those maps, and reports
 * every result as a local broadcast. Public methods and onStartCommand actions start work by
 * sending intents, and the results come back as broadcasts to four inner receivers. Those
 * receivers update the current map, the pending-URL set, the count of active downloads and the
 * foreground notification. Maps are shared through a static registry keyed by cache file name, and
 * lastChangeTime is compared with lastSaveTime to decide whether a save is due. onCreate must run
 * before anything broadcasts, because it is where the broadcast manager and receivers are set up.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, while started clients send actions
 * that onStartCommand dispatches; both reach the same cacheMap and the same bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    public  AudioCacheService() {
        super();
    }
    /**
     * Static, so it outlives any one service instance, and a map registered before onDestroy can
     * still be found by name afterwards. It is a ConcurrentHashMap, which rejects null keys and
     * values, and that is why registerCache filters both out.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Package-private capacity argument passed to every AudioCacheMap this service creates, both
     * in the field initializer and when switching or recreating maps.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * URLs this service started or saw reported as downloading. The receivers set it back to null
     * once its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentCache is first
     * called. Downloads are tagged with it so that the receivers can tell whether a result belongs
     * to the current map.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. loadCache refuses a second request for the same name until the
     * loader receiver clears this back to empty. It is null until onCreate sets it to "".
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver skips a request for the same name, and the saver
     * receiver only acts on results whose name matches and then clears it.
     */
    private String savingFileName;
    /**
     * When a save finishes, is cancelled or fails, a non-empty value here causes loadCache to run
     * for that name, after which it is emptied.
     */
    private String queuedFileName = "";
    /**
     * Stamped by every status change and after a loaded map is adopted. saveCurrentCache only
     * saves when this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver confirms a save of savingFileName, so a cancelled or failed save
     * leaves the map counted as changed.
     */
    private long lastSaveTime;


    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented for each foreground notification shown and decremented for each finished,
     * cancelled or failed download this service tracks. When it falls to zero the cache is saved
     * if changed and the foreground state is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates rebuild the same builder and replace a single
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Every call reuses the same notification id, so concurrent downloads share one notification.
     * The counter still rises once per call so that each completion can be matched against it.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored, and a null cache removes the entry instead of storing it,
     * since the concurrent map cannot hold null. The registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered; otherwise returns
     * whatever map is stored under the name, which may also be null.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        else {
            return null;
        }
    }

    /**
     * Writes a flag into the private preferences file "AudioCacheService" under "notfound_" plus
     * the name; mergeAndDeleteCache reads the same key to skip that file. apply() writes
     * asynchronously and does not report failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver is started, and only the name travels
     * in the intent, so the map itself is reached through the static registry. A second request
     * for a name already being saved is dropped until the saver receiver clears savingFileName. A
     * null cache or empty name does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cache);
                    intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }

        }

    }

    /**
     * Saves the current map under the given name whether or not it has changed, unlike
     * saveCurrentCache, which checks change times first.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }


    /**
     * If nothing is registered under the name, a fresh empty map replaces the current one without
     * a merge, is registered, and a load is started to fill it. If a map is already registered,
     * its listeners are rewired to this instance, because onDestroy nulls them on the map it
     * leaves behind. With mergeOld set, the old in-memory entries are merged into it.
     * currentFileName is updated in both branches.
     */
    private void switchCache(String fileName, boolean mergeOld) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (mergeOld) {
                if ((cacheMap != null) && (cache != cacheMap)) {
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Skips the save when nothing has changed since the last confirmed save, so closing or idling
     * does not rewrite an unchanged file.
     */
    private void saveCurrentCache() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }


    /**
     * Sent instead of starting a download when the item is already cached and its file exists; it
     * carries the same URI and path extras as the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Strictly greater, so a change stamped in the same millisecond as the save confirmation
     * counts as already saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     * The notification is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A request for the name already loading is ignored. Starting a load also cancels a queued
     * load of the same name, so that name is not loaded twice when a save later finishes. The
     * loader is started as an ordinary service, not a foreground one.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Turns each delete outcome reported by a map into a broadcast: a DELETED broadcast on
     * success, or an ERROR broadcast with a localized message naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener has to be declared above this
     * line to be non-null here. cacheStatusListener comes later, which is why onCreate attaches it
     * afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, so the next saveCurrentCache writes the map. It
     * then rebroadcasts the change as STATUS_CHANGE with the status name and URI, and forwards it
     * to the external listener when one is set.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();  // force save when app is closed
            Intent intent = new Intent();
            intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.STATUS", status.name());
            intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheStatusListener externalStatusListener;


    /**
     * Thin delegates to the current map; after onDestroy has nulled cacheMap they do nothing.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * Shared by the downloader and updater receivers to announce a finished file with its source
     * URI and stored path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    public final void setItemSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setItemSaved(fromUri, saved);
        }
    }

    /**
     * Returns true without doing anything if the URL is already pending, and false for an empty
     * URL or a missing map. If the item is cached and overwrite is false, it returns true and
     * broadcasts ALREADY_IN_CACHE, but only if the file still exists; a cached entry whose file is
     * gone falls through to a new download. When offline it returns false without touching the
     * status.
     */
    public final boolean startDownload(final String fromUri,
                                             final boolean overwrite,
                                             final boolean autoplay,
                                             final PendingIntent autoplayIntent) {
        boolean download = true;

        if (!isPendingUrl(fromUri)) {
            String toPath;

            download = ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0));

            if (download) {
                if (!overwrite && cacheMap.isItemCached(fromUri)) {
                    toPath = cacheMap.getItemPath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            else {
                return false;
            }

            // Example: a new URL while online is marked QUEUED, given a temp path in the map's
            // directory, and handed to the downloader. The call then counts one active download
            // and returns true.
            download = NetworkChecker.isConnected();
            if (download) {
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // The cache directory may not exist yet, and the downloader writes to a path
                // inside it.
                cacheDir.mkdirs();
                toPath = cacheMap.createTempPath(fromUri);
                cacheMap.setItemPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in the
                // downloader's broadcasts; comparing it there is how a result is matched to the
                // map that started it.
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite parameter only controls the cached-file check above; the
                // downloader is always told false.
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.OVERWRITE", false);
                // Listing text/html as unacceptable lets the downloader treat an HTML page served
                // in place of audio as a bad result rather than a file.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.MiraLor.YoungBoyNBA.allsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Shows the notification with empty text before any progress arrives and raises
                // activeDownloads. The URL is added to pendingUrls only after that, so the
                // completion handlers that look up pending URLs decrement the count once.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);

                addPendingUrl(fromUri);
            }

        }
        return download;
    }


    /**
     * Null-safe: false for a null URL or while the pending set is null, which is its state
     * whenever nothing is pending.
     */
    final boolean isPendingUrl(String url) {
        return (pendingUrls != null) && (url != null) && (pendingUrls.contains(url));
    }

    /**
     * The set is created on first use; adding a URL already present leaves it unchanged, so
     * repeated DOWNLOADING broadcasts do not duplicate entries.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }


    /**
     * Uses no overwrite, no autoplay and no autoplay intent; the result is the same as
     * startDownload's.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }


    /**
     * Only the status in the current map is checked, so an item queued under another cache file is
     * not cancelled from here. The status itself changes later, when the downloader broadcasts
     * CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Only need to stop the file downloader if it's queued or downloading
            CacheItem.Status status = cacheMap.getItemStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns an empty string after onDestroy, when there is no map left to ask.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * Handles results from the updater service, which the downloader receiver starts for downloads
     * that finished under a different cache file. SAVED fires the autoplay intent and announces
     * the download. CANCELLED and ERROR only release the pending entry and the active count, with
     * no broadcast of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                    // Example: with two tracked downloads the count goes from 2 to 1 and the
                    // notification stays up. When the second finishes it reaches 0, the map is
                    // saved if it changed, and the notification is removed.
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        // Clamping at zero means surplus completion broadcasts cannot leave the
                        // count negative, so the next download starts counting again from one.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }


    /**
     * currentCache is worked out once per broadcast from the file name the download was started
     * with. Each branch acts when the download belongs to the current file or when the current map
     * already holds the key, for example the same URL known under both files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = ((cacheFileName != null) && (cacheFileName.equals(currentFileName)));
            if ("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A download announced by the downloader is tracked as pending even if it was
                    // not started through startDownload, so its completion later reduces the
                    // active count.
                    if ((currentCache) || (cacheMap.containsItem(key))) {
                        String toPath = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH");
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCache) || (cacheMap.containsItem(key))) {
                        String toPath = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH");
                        // The item is marked saved before its status changes to DOWNLOADED, so
                        // status listeners reached through that change already see it as saved.
                        cacheMap.setItemSaved(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }

                        // Worked out before the key is removed from pendingUrls, since the removal
                        // would make isPendingUrl return false. A download counts when it was
                        // started for the current file or was still pending here.
                        boolean updateActiveCount = currentCache || isPendingUrl(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        if (updateActiveCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Record the download in the cache file it was started for.
                    if (!currentCache) {
                        // All the downloader's extras are copied and the file name, key and path
                        // are set explicitly. A key also present in the current map therefore
                        // updates both that map and the file it was started for.
                        String toPath = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH");
                        if ((cacheFileName != null) &&
                          (!cacheFileName.isEmpty()) &&
                          (key != null) &&
                          (!key.isEmpty()) &&
                          (toPath != null) &&
                          (!toPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.KEY", key);
                            updaterIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCache) || (cacheMap.containsItem(key))) {
                        long progressBytes = intent.getLongExtra("com.MiraLor.YoungBoyNBA.allsong.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH");
                        String fname = "";
                        if (toPath != null) {
                            int lastIndex = toPath.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = toPath.lastIndexOf('\\');
                            }
                            fname = (lastIndex < 0) ? toPath : toPath.substring(lastIndex + 1);
                        }

                        Notification notification = getNotificationBuilder()
                          .setContentText(fname)
                          .setProgress((int) totalBytes, (int) progressBytes, false)
                          .build();
                        // Reuses the id passed to startForeground, so the progress replaces the
                        // content of the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCache) || (cacheMap.containsItem(key))) {
                        cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                        if ((currentCache) || isPendingUrl(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCache) || (cacheMap.containsItem(key))) {
                        cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(key, msg);
                        }
                        else {
                            broadcastError();
                        }
                        if ((currentCache) || isPendingUrl(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The name must not be null, and an empty name is ignored. The first real file adopts the
     * current entries by merging them into an already registered map. Otherwise, example: moving
     * from "a" to "b" registers and saves the map under "a", then switches to "b" without a merge.
     * After onDestroy, with no map, the save is skipped and only the switch happens.
     */
    public final void setCurrentCache(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cacheMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                else if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(cacheFileName, true);
                    return;
                }
                registerCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            switchCache(cacheFileName, false);
        }
    }

    /**
     * Only results for the name in savingFileName are acted on, so late results of earlier saves
     * are ignored. Only SAVED stamps lastSaveTime, so after a cancellation or failure the map
     * still counts as changed and the next saveCurrentCache tries again. Each outcome clears
     * savingFileName and runs any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    lastSaveTime = System.currentTimeMillis();  // compare with changeTime
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results of loads started by loadCache and by mergeAndDeleteCache. The two kinds are
     * told apart by the MERGE_AND_DELETE extra rather than by loadingFileName, which merge loads
     * never set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.MERGE_AND_DELETE", false)) {
                        // Adopt the loaded cache, merge the current entries into it and delete its file
                        AudioCacheMap delCache = (fileName.length() > 0) && (!fileName.equals(currentFileName)) ? AudioCacheService.getCache(fileName) : null;
                        if (delCache != null) {
                            delCache.deleteListener = deleteListener;
                            delCache.statusListener = cacheStatusListener;
                            if ((delCache != cacheMap) && (cacheMap != null)) {
                                delCache.mergeFrom(cacheMap);
                            }
                            cacheMap = delCache;
                            registerCache(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is then deleted in the background and marked not
                            // found, so later merge requests for it are skipped, and its registry
                            // entry is dropped.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {

                                    }
                                })).execute(path);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            // Stamping the change makes the next saveCurrentCache write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A plain load is adopted only if its file is still current, so a load for
                        // a file switched away from is ignored. If the registry now holds a
                        // different map than cacheMap, the current entries are merged into it; if
                        // it is the same instance, only its listeners are rewired.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if (intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.MERGE_AND_DELETE", false)) {
                    // File does not exist so don't bother trying to merge it in future.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
                if (!intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }



    /**
     * Used both by the map's delete listener and by deleteItem's background delete callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must not be null. Files flagged not found and the current file itself are skipped.
     * Otherwise the loader is started with MERGE_AND_DELETE, and the loader receiver does the
     * merge and deletion once the file is loaded.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean skip = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    skip = sharedPrefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!skip) {
                if ((!fileName.equals(currentFileName))) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", fileName);
                    intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }


    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but carries no message and an empty
     * FILE, so receivers tell the two apart by whether ERROR_MESSAGE is present.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.YoungBoyNBA.allsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder is made for each bind, and each one wraps this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Creating a channel that already exists is harmless, so doing it on every create is fine. The
     * channel has low importance, is hidden on the lock screen, and shows no badge, lights or
     * vibration. It must exist before the first foreground notification on API 26 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel audioManagerChannel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
            audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerChannel.setShowBadge(false);
            audioManagerChannel.enableLights(false);
            audioManagerChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerChannel);
        }


        // Replaces a missing map or the shared EMPTY_MAP with a fresh one, then attaches the
        // status listener that the field initializer could not set, since that listener is
        // declared later.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is registered only when its field is null; the load and save names are
            // reset at registration, so no stale name can block the first request.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.YoungBoyNBA.allsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }



    /**
     * Receivers are unregistered first, so no late result can touch this instance, and then the
     * map is saved if it changed; that save's result is no longer observed. The listeners are
     * detached from the map, which may stay in the static registry, and nulling cacheMap makes the
     * public accessors return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * The intent and its action are dereferenced directly, so every start request must carry an
     * action. START_NOT_STICKY means the system does not restart this service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM only get the service running, which runs onCreate if needed; they
        // change nothing else.
        if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.START")) {
        }
        else if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.SAVE_CACHE")) {
            // Example: with ONLY_IF_CHANGED false the save always runs; with it true, the save
            // runs only if lastChangeTime is later than lastSaveTime. A missing file name falls
            // back to the current one.
            boolean save = !intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave();
            if (save) {
                String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");

                if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                saveCache(fileName);
            }
        }
        else if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.LOAD_CACHE")) {
            // If both the extra and currentFileName are empty, loadCache receives an empty name
            // and ignores it.
            String fileName = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is discarded here; callers learn the outcome
            // from the broadcasts instead.
            final String url = intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.YoungBoyNBA.allsong.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.MiraLor.YoungBoyNBA.allsong.AudioCache.action.DELETE")) {
            // deleteItem's result is likewise discarded; a missing URI or a non-cached item simply
            // does nothing.
            deleteItem(intent.getStringExtra("com.MiraLor.YoungBoyNBA.allsong.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Like the other accessors below, this answers from the current map and returns a neutral
     * default after onDestroy has cleared it.
     */
    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        else {
            return false;
        }
    }

    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isItemCached(fromUri);
        }
        else {
            return false;
        }
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        else {
            return "";
        }
    }

    public final String getItemName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemName(fromUri);
        }
        else {
            return "";
        }
    }

    /**
     * CacheItem.empty() is returned instead of null, so callers need no null check after
     * onDestroy.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Acts only while the network is reported as connected and the item is cached. It returns true
     * once deletion has started, before the result is known, and also when the cached path is
     * empty, in which case nothing changes.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean ok = false;
        if ((cacheMap != null) &&
          (fromUri != null) &&
          (fromUri.length() > 0) &&
          NetworkChecker.isConnected() &&
          cacheMap.isItemCached(fromUri)) {
            ok = true;
            final String path = cacheMap.getItemPath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured now so that the callback updates the map that held the
                    // item and not whatever cacheMap has become by then.
                    final AudioCacheMap map = cacheMap;
                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // Runs later, when cacheMap may have been replaced or set to null
                                // by switching or onDestroy, so the map that held the item is reset.
                                map.setItemSaved(fromUri, false);
                                map.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                }
                else {
                    // A cached entry whose file is already gone is reset at once, without a
                    // DELETED broadcast, because there was nothing to delete.
                    cacheMap.setItemSaved(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return ok;
    }

}
