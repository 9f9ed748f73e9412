/*
 * Unit tests for AudioCacheMap that run without a device: dropping items past capacity, with the
 * removal callback and file deletion, and merging one map into another.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheMapTest
{
    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // With a capacity of 2, the callback records each dropped key together with its status.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, status) -> deleted.add(key + " " + status));
        File a = File.createTempFile("track-a", ".mp3");
        File b = File.createTempFile("track-b", ".mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes b the least recently used item: the order a, b becomes b, a. Adding c as
        // a third item then drops b.
        map.getItem("a");
        map.setFlag("c", true);

        // b is reported exactly once, with status true. Its file is gone, while a's file stays.
        assertEquals(Collections.singletonList("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a") && map.hasItem("c"));
    }

    @Test
    public void mergeFromKeepsBothMapsItemsTheOthersWinning()
    {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setProgress("both", 1);
        map.setFlag("mine", true);
        other.setProgress("both", 2);
        other.setFlag("theirs", true);
        // both has progress 1 here and 2 in other, and after the merge it is 2; keys found in only
        // one map are kept.
        map.mergeFrom(other);

        assertEquals(2, map.getItem("both").progress);
        assertTrue(map.isCached("mine"));
        assertTrue(map.isCached("theirs"));
    }
}
