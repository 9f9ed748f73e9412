/*
 * Works on the IntentService worker thread after the shared foreground start. It finds or builds
 * the map, changes one item through the map's setters, saves the map, and answers by local
 * broadcast.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as cached and downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, and saves that file. The registered map is used when there is one, else the
 * file. Answers SAVED or ERROR with all of the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startCacheForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.KEY");
        final String path = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.PATH");
        final File file = getFileStreamPath(fileName);

        String action = "com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.SAVED";
        try {
            // With a registered map, the change is also seen by its in-memory users and its item
            // listener; otherwise it reaches only the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A missing file is not an error: the map starts empty and the save below creates
                // the file.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
                if (file.exists())
                    map.load(file);
            }
            // setPath creates the item on first use, so the later setters find it. setState comes
            // last, so a listener sees the path and flag already set.
            map.setPath(key,path);
            map.setFlag(key,true);
            map.setState(key,ItemState.DOWNLOADED);
            // If load throws, this save is skipped and the file stays as it was.
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.ERROR";
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets KEY, PATH and the cache file name
        // back.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
