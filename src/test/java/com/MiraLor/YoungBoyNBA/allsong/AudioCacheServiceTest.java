/*
 * Runs AudioCacheService under Robolectric, and the services it starts are created by hand from
 * the intents it queued. A loopback HTTP server serves a song, an HTML page, a 404 and a slow
 * response. A local receiver records each AudioCache broadcast, without its prefix, in got. Each
 * test triggers an action, uses next and run to start the service that the action queued, then
 * uses until to idle the main looper until the expected broadcasts or states appear.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs AudioCacheService as Android would, with the services it starts and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix of the actions, extras and broadcasts that the tests build and match.
     */
    private static final String P = "com.MiraLor.YoungBoyNBA.allsong.";
    /**
     * Not audio; tests compare the cached file to these bytes one for one.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    /**
     * Every service built by run, so tearDown can destroy it; a test that destroys a service
     * itself removes it from this list so it is not destroyed twice.
     */
    private final List<Service> created = new ArrayList<>();
    /**
     * Holds the second half of /slow.mp3; tearDown counts it down so a blocked handler does not
     * wait out its 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the suffix, for example "DOWNLOADED".
            got.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, so these fields are
     * volatile.
     */
    private volatile String accept;
    private volatile int requests;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only AudioCache broadcasts are listed, so FileDownloader's own DOWNLOADING and PROGRESS
        // broadcasts never reach got.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // /page.mp3 is an HTML page, /missing.mp3 a 404, /slow.mp3 stops halfway until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            requests++;
            String path = ex.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // The 404 also gets audio/mpeg, so it fails on the status code rather than on its
            // type.
            ex.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // /slow.mp3 declares 16384 bytes but sends only the first 8192 until release is
            // counted down.
            ex.sendResponseHeaders(200, slow ? 2 * 8192 : SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(slow ? new byte[8192] : SONG);
                if (slow) {
                    // The flush sends the first half now, so the client can read it while this
                    // handler waits.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[8192]);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a handler still blocked on /slow.mp3 can
        // finish.
        release.countDown();
        server.stop(0);
        for (Service s : created) {
            s.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name, value pairs; action("DOWNLOAD", "FROM_URI", u) puts u under P +
     * "extra.FROM_URI". An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Intent action(String name, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + name);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Starts AudioCacheService with START and binds it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        Intent intent = action("START");
        AudioCacheService service = run(AudioCacheService.class, intent);
        // The same START intent is used both to start and to bind the service.
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    private <T extends Service> T run(Class<T> cls, Intent intent) {
        // Flags 0 and startId 1; tests that call onStartCommand directly later pass the next ids,
        // 2, 3 and so on.
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        created.add(service);
        return service;
    }

    /** The next intent that started a cls service, skipping those of other services. */
    private Intent next(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so intents of other services that
        // are skipped here are gone for good.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    private void drain() {
        // Throws away every queued start intent.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    /**
     * Polls every 5 ms for up to 10 s; idling the main looper delivers posted work and local
     * broadcasts before each check.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private static boolean inForeground(Service service) {
        return shadowOf(service).getLastForegroundNotification() != null;
    }

    /**
     * Starts the service, sends DOWNLOAD with startId 2, expects the service in the foreground at
     * once, runs the FileDownloader it queued, and waits for DOWNLOADED or ERROR.
     */
    private AudioCacheService download(String path) throws Exception {
        AudioCacheService service = start();
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url(path)), 0, 2);
        assertTrue(inForeground(service));
        run(FileDownloader.class, next(FileDownloader.class));
        until(() -> got.contains("DOWNLOADED") || got.contains("ERROR"));
        return service;
    }

    @Test
    public void downloadsSongIntoCacheAndLeavesForeground() throws Exception {
        AudioCacheService service = download("/song.mp3");
        String url = url("/song.mp3");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), got);
        assertEquals("audio/*", accept);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertFalse(inForeground(service));
    }

    @Test
    public void reportsSongAlreadyInCacheWithoutDownloading() throws Exception {
        AudioCacheService service = download("/song.mp3");
        // A second DOWNLOAD of a cached URI must queue no service start at all.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url("/song.mp3")), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", got.get(got.size() - 1));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(inForeground(service));
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() throws Exception {
        AudioCacheService service = start();
        String slow = url("/slow.mp3");
        String queued = url("/song.mp3");
        service.startDownload(slow, false, false, null);
        // Later intents are delivered to this same instance through onStartCommand, so they queue
        // behind the slow download on its one worker.
        FileDownloader downloader = run(FileDownloader.class, next(FileDownloader.class));
        service.startDownload(queued, false, false, null);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        until(() -> got.contains("DOWNLOADING"));
        // The cancel reaches the downloader while its worker is blocked partway through /slow.mp3;
        // release then lets that read return, and the loop stops at the next check.
        service.cancelDownload(slow);
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        service.cancelDownload(queued);
        downloader.onStartCommand(next(FileDownloader.class), 0, 4);
        release.countDown();
        until(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED
            && service.getItem(queued).status == CacheItem.Status.CANCELLED);
        // One request proves that the queued song, cancelled before its turn, never connected.
        assertEquals(1, requests);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(inForeground(service));

        // Passes because the earlier cancel intent, handled before this request, has removed the
        // URI from the cancelled set.
        service.startDownload(queued, false, false, null);  // a cancel holds only earlier requests
        downloader.onStartCommand(next(FileDownloader.class), 0, 5);
        until(() -> got.contains("DOWNLOADED"));
    }

    @Test
    public void deletesCachedSongFile() throws Exception {
        AudioCacheService service = download("/song.mp3");
        String url = url("/song.mp3");
        File file = new File(service.getItemPath(url));
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 3);
        until(() -> got.contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.isItemCached(url));

        // The file is written again and marked saved; the DELETED broadcast is then expected even
        // after the service is destroyed.
        Files.write(file.toPath(), SONG);
        service.setItemSaved(url, true);
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 4);
        service.onDestroy();  // the delete reports back after this
        created.remove(service);
        got.clear();
        until(() -> got.contains("DELETED") && !file.exists());
    }

    @Test
    public void savesCacheAndLoadsItInFreshService() throws Exception {
        AudioCacheService first = start();
        // Puts an item into the cache directly, without a download.
        first.setItemSizeAndStatus("http://h/a.mp3", 7, CacheItem.Status.DOWNLOADED);
        first.setItemSaved("http://h/a.mp3", true);
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved"), 0, 2);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        until(() -> got.contains("SAVED"));
        first.onDestroy();
        created.remove(first);
        AudioCacheService.registerCache("saved", null);  // as in a new process

        AudioCacheService second = start();
        second.setCurrentCache("saved");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        until(() -> got.contains("LOADED"));
        assertTrue(second.isItemCached("http://h/a.mp3"));
        assertEquals(7, second.getItem("http://h/a.mp3").size);
        assertEquals("a.mp3", second.getItemName("http://h/a.mp3"));
    }

    @Test
    public void switchesCacheAndMergesOldFileOnce() throws Exception {
        AudioCacheService service = start();
        service.setCurrentCache("old");
        service.setItemSaved("http://h/old.mp3", true);
        service.setCurrentCache("new");  // saves "old" and loads "new"
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        drain();  // "new" has no file yet
        until(() -> got.contains("SAVED"));
        service.setItemSaved("http://h/new.mp3", true);
        File oldFile = app.getFileStreamPath("old");
        assertTrue(oldFile.exists());

        // The first merge queues a loader and deletes the file; the second, after the file is
        // gone, must queue nothing.
        service.mergeAndDeleteCache("old");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        until(() -> got.contains("LOADED") && !oldFile.exists());
        assertTrue(service.isItemCached("http://h/old.mp3"));
        assertTrue(service.isItemCached("http://h/new.mp3"));
        service.mergeAndDeleteCache("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsDownloadInCacheItWasStartedFor() throws Exception {
        AudioCacheService service = start();
        String url = url("/song.mp3");
        service.setCurrentCache("first");
        service.startDownload(url, false, false, null);
        Intent download = next(FileDownloader.class);
        // The current cache switches before the downloader runs, so the result must be recorded in
        // "first" and not in "second".
        service.setCurrentCache("second");
        drain();  // the saver of "first" and the loader of "second"
        run(FileDownloader.class, download);
        // peekNextStartedService does not remove the intent, so next can still take it on the
        // following line.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        until(() -> got.contains("DOWNLOADED"));
        assertFalse(inForeground(service));
        assertFalse(service.containsItem(url));

        AudioCacheService.registerCache("first", null);  // read "first" back from its file
        service.setCurrentCache("first");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        until(() -> got.contains("LOADED"));
        assertTrue(service.isItemCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
    }

    @Test
    public void refusesDownloadWithoutUriOrNetwork() {
        AudioCacheService service = start();
        assertFalse(service.startDownload("", false, false, null));
        // With no active network, NetworkChecker.isConnected answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(inForeground(service));
    }

    @Test
    public void reportsDownloadErrors() throws Exception {
        // /page.mp3 is served as text/html, which this test expects to end in ERROR with no file
        // left behind.
        AudioCacheService service = download("/page.mp3");
        String url = url("/page.mp3");
        assertEquals("ERROR", got.get(got.size() - 1));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(inForeground(service));

        got.clear();
        // The 404 makes getInputStream throw in FileDownloader, which ends in ERROR.
        service.startDownload(url("/missing.mp3"), false, false, null);
        run(FileDownloader.class, next(FileDownloader.class));
        until(() -> got.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
    }

    @Test
    public void reportsMissingCacheFile() throws Exception {
        AudioCacheService service = start();
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "absent"), 0, 2);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        until(() -> got.contains("ERROR"));
    }

    @Test
    public void dropsLeastRecentlyUsedSongPastCapacity() throws Exception {
        AudioCacheService service = download("/song.mp3");
        String url = url("/song.mp3");
        File file = new File(service.getItemPath(url));
        // Adds defaultCacheSize() items of size 1 after the downloaded song; the test expects the
        // song, as the least recently used item, to be deleted and to leave the cache.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("http://h/" + i + ".mp3", 1);
        }
        until(() -> got.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(url));
    }
}
