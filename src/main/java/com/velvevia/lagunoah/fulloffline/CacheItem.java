/*
 * A mutable record of one cache entry, created and changed by AudioCacheMap and written out by its
 * save.
 */
package com.velvevia.lagunoah.fulloffline;

/**
 * One cached audio file: where it lives, whether it is on disk, and how its download stands.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty strings rather than null let save write new items and let eviction test path.length()
     * without a null check.
     */
    public String path = "";
    public String name = "";
    public boolean cached;
    public ItemState state = ItemState.READY;
    public int progress;

    /**
     * Stands in for a key that has no item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
