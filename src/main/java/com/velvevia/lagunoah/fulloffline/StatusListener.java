/*
 * A single callback, told the new ItemState of the cache item under key.
 */
package com.velvevia.lagunoah.fulloffline;

import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

public interface StatusListener {
    void onStatusChanged(String key, ItemState state);
}
