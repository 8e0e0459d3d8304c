/*
 * Downloads a URI to a file on the IntentService's single worker thread, one request after
 * another, and reports each step as a local broadcast. A download that starts sends DOWNLOADING,
 * then one PROGRESS per chunk read, then one of DOWNLOADED, CANCELLED or ERROR. Cancellation is
 * state shared between threads: onStartCommand, on the main thread, adds the URI to cancelledUris
 * as soon as the cancel arrives. The worker checks that set before connecting, before each read
 * and after the transfer. The cancel intent itself waits in the queue behind earlier requests, and
 * it clears the URI when the worker reaches it.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on its
 * worker thread, and reports each step as a local broadcast carrying the request's extras back.
 * Only ACTION_CANCEL acts at once, from onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.MiraLor.YoungBoyNBA.allsong.FileDownloader.";
    /**
     * Extra keys are not scoped to this class, so the keys read from a request are the same ones
     * copied back into every broadcast.
     */
    private static final String EXTRA_PREFIX = "com.MiraLor.YoungBoyNBA.allsong.extra.";

    /**
     * A request with any other action, or none, is handled as a download.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * URIs cancelled in onStartCommand. Downloads of them, running or still queued, stop; a URI
     * leaves the set when the worker reaches its cancel intent, so later downloads of it run.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    /**
     * Set in onCreate, which runs before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as soon as the intent arrives, while a download may be blocked in read on the
        // worker, so the running loop sees the URI at its next check.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // super still queues the cancel intent, so the worker later reaches it and removes the URI
        // from the set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUris.remove(fromUri);
            return;
        }
        // A queued download of a cancelled URI sends only CANCELLED, with no DOWNLOADING and no
        // connection; the tests count one request for this reason.
        if (cancelledUris.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        String error = null;
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect; the Accept header must be set here, before
            // getContentType sends the request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // An HTTP error status makes getInputStream throw.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ';' is compared, as an exact string; for example
            // "text/html; charset=utf-8" becomes "text/html". On a match the raw Content-Type
            // becomes the error and no file is written.
            if ((contentType != null) && (unacceptable != null) && unacceptable.contains(contentType.split(";")[0].trim())) {
                error = contentType;
            }
            else {
                // -1 when the response has no Content-Length; it is passed on unchanged as
                // TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // FileOutputStream truncates any existing file at TO_PATH.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check comes before each read, so a read that is already blocked
                    // finishes and writes its chunk before the loop stops without an error.
                    for (int n; !cancelledUris.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // progressBytes is a running total. For example, 16384 bytes read in two
                        // 8192-byte chunks give PROGRESS with 8192 and then 16384, but a read may
                        // return fewer bytes, which adds more broadcasts.
                        Intent progressIntent = new Intent(BROADCAST_PROGRESS);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcast(progressIntent, intent);
                    }
                }
            }
        }
        catch (IOException e) {
            // toString gives the exception class and its message, which become ERROR_MESSAGE.
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Cancellation is checked before the error, so a download that was cancelled reports
        // CANCELLED even if it failed. The file is deleted on both paths, so partial data is not
        // kept.
        if (cancelledUris.contains(fromUri)) {
            file.delete();
            broadcast(BROADCAST_CANCELLED, intent);
        }
        else if (error != null) {
            file.delete();
            Intent errorIntent = new Intent(BROADCAST_ERROR);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
            broadcast(errorIntent, intent);
        }
        else {
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    /**
     * The request's extras are copied in, so receivers can match a broadcast to its FROM_URI and
     * TO_PATH. A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
     */
    private void broadcast(Intent broadcastIntent, Intent request) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
