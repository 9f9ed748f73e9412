/*
 * Keeps cache items keyed by string in a LinkedHashMap ordered by access, so the first entry is
 * always the least recently used. Every setter goes through obtain and put, which create missing
 * items and evict past capacity. save and load write and read the items in that order with Data
 * streams. State changes are reported to itemListener, and evictions of items that have a file are
 * reported to deleteListener.
 */
package com.velvevia.lagunoah.fulloffline;

import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by key, in least recently used order. An item is made on its first
 * set. Past its capacity the least recently used item is dropped and its file deleted.
 * Methods are synchronized because the saver and updater read and write maps on their own
 * threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        /**
         * status is true when the file was deleted or was already gone, and false when deletion
         * failed.
         */
        void onDelete(String key, String toPath, boolean status);
    }

    /**
     * Placeholder for "no map"; it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are copied to a local once per call, so clearing one from another thread
     * between the check and the call cannot cause a NullPointerException.
     */
    public StatusListener itemListener;
    public DeleteListener deleteListener;

    /**
     * Capacity in items. With 0, as for EMPTY, every put at once evicts the item it just added, so
     * nothing is ever kept.
     */
    private final int size;
    /**
     * The true third argument orders by access: get, and put of an existing key, move that key to
     * the end, so iteration starts at the least recently used key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * java.io.tmpdir is the app's cache folder on a device, so no Context is needed.
     */
    public String getDirectory() {
        // Only a path is built; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new path in the cache folder with the extension of the key's last path segment, if any.
     * For example, "http://host/a/track.mp3?x=1" gives "<folder>/<random>.mp3".
     */
    public String createTempPath(final String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String key) {
        // containsKey does not count as an access, so this check leaves the eviction order
        // unchanged.
        return items.containsKey(key);
    }

    /**
     * Each of these getters locks separately through getItem, so two of them called in a row may
     * see different states of the item.
     */
    public boolean isCached(final String key) {
        return getItem(key).cached;
    }

    public String getPath(final String key) {
        return getItem(key).path;
    }

    public String getName(final String key) {
        return getItem(key).name;
    }

    public ItemState getState(final String key) {
        return getItem(key).state;
    }

    public synchronized void setPath(final String key, final String path) {
        final CacheItem item = obtain(key);
        item.path = path;
        // The name is the path's last segment; for example, "/c/audio_cache/ab.mp3" gives
        // "ab.mp3".
        item.name = new File(path).getName();
    }

    public synchronized void setFlag(final String key, final boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public void setState(final String key, final ItemState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener runs after the lock is released, so other threads can use the map while it
        // works.
        notifyState(key, state);
    }

    public void setProgressState(final String key, final int progress, final ItemState state) {
        synchronized (this) {
            final CacheItem item = obtain(key);
            item.progress = progress;
            item.state = state;
        }
        notifyState(key, state);
    }

    /**
     * Puts the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Only the snapshot is taken under the other map's lock, and the puts below take this
            // map's lock alone. So two maps merging into each other at once never each hold one
            // lock while waiting for the other.
            entries = new ArrayList<>(other.items.entrySet());
        }
        // Entries come least recently used first, so the other map's most recent items end up most
        // recent here, and capacity evicts this map's older items first. The CacheItem objects are
        // shared between the maps, not copied.
        for (Map.Entry<String, CacheItem> entry : entries)
            put(entry.getKey(), entry.getValue());
    }

    /**
     * Writes the items, least recently used first, so that load keeps their order.
     */
    public synchronized void save(final File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Layout is the item count, then for each item its key, path, name, cached flag, state
            // name and progress. load reads the same fields in the same order, so the two must
            // change together.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.name);
                out.writeBoolean(item.cached);
                // The state is stored by its constant name, so reordering ItemState leaves saved
                // files readable, while renaming a constant does not.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    public void load(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Items are added through put to whatever the map already holds. So a file with more
            // items than the capacity keeps only the last ones written, and the oldest items,
            // including any already here, are evicted and their files deleted.
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.name = in.readUTF();
                item.cached = in.readBoolean();
                item.state = ItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                put(key, item);
            }
        }
    }

    /**
     * Callers hold this map's lock. Because the monitor is reentrant, put's eviction, file
     * deletion and listener call then also run while that lock is held.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past the capacity, the eldest item is dropped and its file deleted; the result goes to the
     * delete listener.
     */
    private void put(final String key, final CacheItem item) {
        CacheItem evicted = null;
        String evictedKey = null;
        synchronized (this) {
            // Replacing an existing key keeps the count the same, so only a new key can trigger
            // eviction. For example, with capacity 2 and keys A then B in use order, putting C
            // drops A.
            items.put(key, item);
            if (items.size() > size) {
                final Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                evictedKey = eldest.getKey();
                evicted = eldest.getValue();
                items.remove(evictedKey);
            }
        }
        // File work and the listener come after the inner block. An evicted item whose path is
        // still empty was never given a file, so it is dropped without a callback.
        if (evicted != null && evicted.path.length() > 0) {
            final File file = new File(evicted.path);
            // A file that is already gone counts as deleted, so the listener then gets true.
            final boolean deleted = !file.exists() || file.delete();
            final DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDelete(evictedKey, evicted.path, deleted);
        }
    }

    private void notifyState(final String key, final ItemState state) {
        final StatusListener listener = itemListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }
}
