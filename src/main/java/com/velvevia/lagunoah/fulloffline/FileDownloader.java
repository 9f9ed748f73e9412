/*
 * Streams one HTTP resource to a file per queued request on the IntentService worker thread,
 * checking the status and content type before writing. Cancels are recorded from the main thread
 * in onStartCommand and checked by the worker before connecting and after each chunk read. Every
 * outcome is a local broadcast that broadcast builds from the original request's extras.
 */
package com.velvevia.lagunoah.fulloffline;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. Broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * CANCEL is acted on in onStartCommand, so it reaches a download that is running.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel is acted on in onStartCommand, but it is also queued like any request, so
     * onHandleIntent has to skip it.
     */
    private static final String ACTION_CANCEL = "com.example.lagunoah.fulloffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.lagunoah.fulloffline.FileDownloader.broadcast.";

    /**
     * Cancel time by URI. A download is cancelled when it was queued no later than that time, so a
     * request made after the cancel still runs.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker runs one request at a time, so a cancel waiting in the queue would arrive
        // only after the download it targets had ended. It is recorded here instead, in a
        // concurrent map that the worker reads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri,intent.getLongExtra("com.example.lagunoah.fulloffline.extra.TIMESTAMP",System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // For example, a request queued at 1000 and a cancel at 1500 give 1000 <= 1500, so it is
        // cancelled, while a request queued at 2000 runs. A request sent without TIMESTAMP reads
        // as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(final String name, final Intent request, final String errorMessage) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The whole request is copied, so receivers get FROM_URI, TO_PATH and any other extras
        // they sent.
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra("com.example.lagunoah.fulloffline.extra.ERROR_MESSAGE",errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.TO_PATH");
        final long timestamp = intent.getLongExtra("com.example.lagunoah.fulloffline.extra.TIMESTAMP",0);
        final String accept = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.lagunoah.fulloffline.extra.UNACCEPTABLE_MIME_TYPES");

        // Checked before connecting, so a request cancelled while queued never opens a connection.
        if (isCancelled(fromUri,timestamp)) {
            broadcast("CANCELLED",intent,null);
            return;
        }

        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept",accept);

            // getResponseCode sends the request. Any status outside 200 to 299, for example a 404,
            // becomes an IOException with the message "HTTP 404 Not Found" and ends in ERROR.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // "text/html; charset=utf-8" is compared as "text/html"
            final String type = connection.getContentType();
            // Only the response type is normalized, so entries in UNACCEPTABLE_MIME_TYPES must be
            // lowercase and without parameters to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            // Sent only after the status and type checks pass, so a rejected response goes
            // straight to ERROR.
            broadcast("DOWNLOADING",intent,null);

            // getContentLength gives -1 when the length is unknown or does not fit an int, and
            // that value is sent as TOTAL_BYTES unchanged.
            final long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            final byte[] buffer = new byte[8192];
            // FileOutputStream truncates any file already at TO_PATH, and a missing parent folder
            // makes it throw, which ends in ERROR.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check runs after each read of up to 8192 bytes. The stream is closed
                    // before the delete, and the second close by try-with-resources does nothing.
                    if (isCancelled(fromUri,timestamp)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED",intent,null);
                        return;
                    }
                    out.write(buffer,0,count);
                    progress += count;

                    // At most four progress broadcasts a second, the first one at once
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk is always reported. For
                    // example, after a report at time t, chunks at t+100 and t+200 are skipped and
                    // one at t+260 is sent. No final PROGRESS is promised; DOWNLOADED marks the
                    // end.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        // Progress extras go on a copy, so the request that later broadcasts
                        // DOWNLOADED or ERROR carries no stale byte counts.
                        final Intent request = new Intent(intent);
                        request.putExtra("com.example.lagunoah.fulloffline.extra.PROGRESS_BYTES",progress);
                        request.putExtra("com.example.lagunoah.fulloffline.extra.TOTAL_BYTES",total);
                        broadcast("PROGRESS",request,null);
                    }
                }
            }

            broadcast("DOWNLOADED",intent,null);
        } catch (IOException e) {
            // This runs for every IOException, including failures before writing began, so any
            // file already at TO_PATH is removed then too.
            file.delete();
            // Some IOExceptions have no message, so the exception's toString is sent instead.
            broadcast("ERROR",intent,e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every path out of the try, including the return after a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }
}
