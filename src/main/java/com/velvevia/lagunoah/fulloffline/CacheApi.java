/*
 * Declares what a bound client can ask of the audio cache. It can choose the current cache file,
 * and read or change items by key using the same fields CacheItem holds. It can also start, queue,
 * cancel and delete downloads by their source URI, with optional autoplay through a PendingIntent.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.PendingIntent;

import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it and hands
 * itself out through a ServiceBinder.
 */
public interface CacheApi {
    void setCurrentFile(String file);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemState(String key, ItemState state);

    void setItemFlag(String key, boolean isCached);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, ItemState state);

    boolean downloadAudio(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);
}
