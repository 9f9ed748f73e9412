/*
 * Runs on the IntentService worker thread: it resolves the requested name in the app's private
 * files folder and reads that file into a fresh AudioCacheMap sized by AudioCacheService's
 * default. It then registers the map under the same name. The result goes back as a local
 * broadcast that names the file and returns the MERGE_AND_DELETE flag the request sent.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name. Answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
        final File file = getFileStreamPath(fileName);

        // FILE_NOT_FOUND is the starting answer and is kept when the file is absent; no read is
        // tried then.
        String action = "com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // No delete listener is given, so items dropped for capacity while loading have
                // their files deleted without any callback.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
                map.load(file);
                // Registration happens only after a full read, so a failed read leaves nothing
                // half-loaded under this name.
                AudioCacheService.setCacheMap(fileName,map);
                action = "com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",fileName);
        // Not used here: it is read with a default of false and handed back so the receiver of the
        // answer can act on it.
        result.putExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
