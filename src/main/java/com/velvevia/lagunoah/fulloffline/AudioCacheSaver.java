/*
 * On the worker thread, writes the in-memory AudioCacheMap registered under the requested name to
 * the app's private file of that name, and reports the result by local broadcast. Every start
 * first puts the service in the foreground through startCacheForeground, which the updater reuses.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then answers SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started through ContextCompat.startForegroundService, so each
     * start is followed by startForeground. They share a notification id of their own, apart
     * from the download notification.
     */
    static void startCacheForeground(final Service service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service.getApplicationContext(),"audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start, before the intent is queued, so the
        // foreground call is made even while earlier requests are still being handled.
        startCacheForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
        // Nothing is read from disk here: without a registered map there is nothing to write, and
        // the answer stays ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        String action = "com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // The file is rewritten whole while the map's lock is held, so writers on other
                // threads wait until the save is done.
                map.save(getFileStreamPath(fileName));
                action = "com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
