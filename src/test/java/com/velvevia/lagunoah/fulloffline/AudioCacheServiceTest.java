/*
 * Drives AudioCacheService end to end under Robolectric. Requests go in as explicit intents to the
 * service or as calls on the CacheApi that its binder returns. Audio comes from a local HTTP
 * server, and Host runs the service work and records the broadcasts that the tests wait for and
 * inspect. setUp gives each test a fresh server, Host, service and API, and tearDown releases any
 * paused /slow reply before stopping the server. Many tests first point the service at a cache
 * file not yet written and wait for the ERROR broadcast it sends for the missing file.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The tests complete these prefixes with a name, such as ACTION + "DOWNLOAD" or EXTRA +
     * "FROM_URI". They must equal the strings the service uses, or no intent or extra would match.
     */
    private static final String EXTRA = "com.example.lagunoah.fulloffline.extra.";
    private static final String ACTION = "com.example.lagunoah.fulloffline.AudioCache.action.";
    private static final String BROADCAST = "com.example.lagunoah.fulloffline.AudioCache.broadcast.";

    private HttpServer server;
    private String url;
    /**
     * Holds each /slow reply after its first 1024 bytes until counted down. tearDown always counts
     * it down, so no server thread is left waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;
    private CacheApi api;

    /**
     * The web server that audio comes from: /missing* answers 404, /page* an HTML page, /slow*
     * waits for slowRelease after its first bytes, and anything else its own path as audio.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; url is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing"))
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // An ordinary body is the request path without its query, so a test can check a
            // downloaded file's bytes. For example, /music/a.mp3?v=1 serves the 12 bytes
            // "/music/a.mp3".
            byte[] body = path.startsWith("/slow") ? new byte[65536] : path.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            // At most 1024 bytes go out first. A /slow body of 65536 bytes sends 1024, waits, then
            // sends the other 64512; a short path goes out whole, and the second write is empty.
            int first = Math.min(1024, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body, 0, first);
                out.flush();
                if (path.startsWith("/slow"))
                {
                    // If the latch is not released within 10 seconds, the wait just ends and the
                    // rest of the body is sent.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        // Host is given every broadcast action the tests wait for, plus "autoplay", the action of
        // the PendingIntents the tests pass in.
        host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE", "autoplay");
        service = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder wrapping the CacheApi; the cast is unchecked, hence the
        // suppressed warning.
        api = ((ServiceBinder<CacheApi>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown()
    {
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent action(String name)
    {
        // An explicit intent to AudioCacheService whose action is the prefix plus the given name,
        // with no data URI.
        return new Intent(ACTION + name, null, host.context, AudioCacheService.class);
    }

    private int count(String action)
    {
        // Counts the recorded broadcasts of one action, for waits that need more than one, such as
        // two ERRORs.
        int count = 0;
        for (Intent intent : host.broadcasts)
        {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private void writeCacheFile(String fileName, String key) throws Exception
    {
        // Writes a one-key cache file into the app's files directory, the same place the tests
        // read the service's saved files from.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFlag(key, true);
        map.save(host.context.getFileStreamPath(fileName));
    }

    @Test
    public void downloadIntentFetchesTheFileThenAnswersAlreadyInCache() throws Exception
    {
        String key = url + "/music/a.mp3?v=1";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.context.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // startNext runs the queued start, so the item is QUEUED and the foreground notification
        // is showing before the transfer ends.
        host.startNext();
        assertEquals(ItemState.QUEUED, api.getCacheItem(key).state);
        assertEquals("Downloading", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        host.runUntilBroadcast(BROADCAST + "DOWNLOADED");

        assertEquals(ItemState.DOWNLOADED, api.getCacheItem(key).state);
        assertTrue(api.isCached(key));
        // The file holds the served path, with the query dropped.
        assertEquals("/music/a.mp3", new String(Files.readAllBytes(new File(api.getItemPath(key)).toPath())));
        assertTrue(api.getItemPath(key).startsWith(api.getCacheDirectory()));
        // The name keeps the .mp3 extension even though the key ends in ?v=1.
        assertTrue(api.getItemName(key).endsWith(".mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent fires as the first broadcast the application sent.
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A second request still returns true but fetches nothing: the item goes to READY and
        // ALREADY_IN_CACHE is sent instead.
        assertTrue(api.downloadAudio(key));
        assertEquals(ItemState.READY, api.getCacheItem(key).state);
        host.runUntilBroadcast(BROADCAST + "ALREADY_IN_CACHE");
    }

    @Test
    public void httpErrorAndRefusedMimeTypeEndInError() throws Exception
    {
        String missing = url + "/missing.mp3";
        String page = url + "/page.mp3";
        assertTrue(api.downloadAudio(missing));
        assertTrue(api.downloadAudio(page));
        // Waits for both failures, since a single ERROR could come from either request.
        host.runUntil(() -> count(BROADCAST + "ERROR") == 2);

        assertEquals(ItemState.ERROR, api.getCacheItem(missing).state);
        assertEquals(ItemState.ERROR, api.getCacheItem(page).state);
        // The HTML reply is refused because of its Content-Type, and no file is left behind for
        // it.
        assertFalse(api.isCached(page));
        assertFalse(new File(api.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        String key = url + "/slow.mp3";
        api.downloadAudio(key);
        // The /slow reply stalls after 1024 bytes, which keeps the item DOWNLOADING long enough to
        // cancel it.
        host.runUntil(() -> api.getCacheItem(key).state == ItemState.DOWNLOADING);
        api.cancelDownload(key);
        // Starts whatever services the cancel requested before the reply resumes.
        host.startRecordedServices();
        // Releasing the stalled reply lets the download end, here as CANCELLED.
        slowRelease.countDown();
        host.runUntil(() -> api.getCacheItem(key).state == ItemState.CANCELLED);

        assertFalse(new File(api.getItemPath(key)).exists());
        assertFalse(api.isCached(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception
    {
        String a = url + "/a.mp3";
        String b = url + "/b.mp3";
        api.downloadAudio(a);
        api.downloadAudio(b);
        host.runUntil(() -> count(BROADCAST + "DOWNLOADED") == 2);
        File fileA = new File(api.getItemPath(a));
        File fileB = new File(api.getItemPath(b));

        host.context.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        host.runUntilBroadcast(BROADCAST + "DELETED");
        assertFalse(fileA.exists());
        assertFalse(api.isCached(a));

        // a folder that holds a file can't be deleted
        assertTrue(fileB.delete() && new File(fileB, "inside").mkdirs());
        // deleteCache accepts the request. The failure arrives later as an ERROR broadcast naming
        // the path, and the item stays cached.
        assertTrue(api.deleteCache(b));
        host.runUntilBroadcast(BROADCAST + "ERROR");
        assertEquals("Unable to delete file " + fileB.getPath(),
            host.broadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(api.isCached(b));
    }

    @Test
    public void saveCacheWritesTheCurrentFileAndOnlyIfChangedWhenAsked() throws Exception
    {
        // save-test does not exist yet, so switching to it broadcasts ERROR before any save.
        api.setCurrentFile("save-test");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        api.setItemFlag("k", true);
        host.context.startService(action("SAVE_CACHE"));
        host.runUntilBroadcast(BROADCAST + "SAVED");
        // The SAVED broadcast names the file that was written.
        assertEquals("save-test", host.broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(host.context.getFileStreamPath("save-test"));
        assertTrue(saved.isCached("k"));

        host.context.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.startNext();
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Thread.sleep(5);
        api.setItemState("k", ItemState.QUEUED);
        host.context.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.startNext();
        // After a state change, the same request starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadCacheReadsTheCurrentFileOrReportsItMissing() throws Exception
    {
        api.setCurrentFile("load-test");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        // The file appears only after the failed load, so LOAD_CACHE has to read it again.
        writeCacheFile("load-test", "k");
        host.context.startService(action("LOAD_CACHE"));
        host.runUntilBroadcast(BROADCAST + "LOADED");
        assertTrue(api.isCached("k"));
    }

    @Test
    public void setCurrentFileTakesOverTheUnnamedMapThenSavesAndLoadsOnSwitch() throws Exception
    {
        api.setItemFlag("k", true);
        // Naming the first file keeps the items already held in the unnamed map.
        api.setCurrentFile("switch-a");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        assertTrue(api.isCached("k"));

        api.setCurrentFile("switch-b");
        // Switching away saves switch-a, and switch-b starts with an empty map.
        host.runUntilBroadcast(BROADCAST + "SAVED");
        assertFalse(api.hasItem("k"));

        // as after a restart, only the file is left
        AudioCacheService.setCacheMap("switch-a", null);
        // Returning to switch-a now has to read its file, hence LOADED.
        api.setCurrentFile("switch-a");
        host.runUntilBroadcast(BROADCAST + "LOADED");
        assertTrue(api.isCached("k"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception
    {
        writeCacheFile("merge-source", "from-source");
        api.setCurrentFile("merge-target");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        api.setItemFlag("from-target", true);

        // Reads merge-source into the current map, which broadcasts LOADED, and then removes the
        // source file and its stored map.
        service.startMergeAndDelete("merge-source");
        host.runUntilBroadcast(BROADCAST + "LOADED");
        assertTrue(api.isCached("from-source"));
        assertTrue(api.isCached("from-target"));
        File source = host.context.getFileStreamPath("merge-source");
        // The source file goes only after the merge, so the test waits for it.
        host.runUntil(() -> !source.exists());
        assertNull(AudioCacheService.getCacheMap("merge-source"));

        writeCacheFile("merge-source", "again");
        service.startMergeAndDelete("merge-source");
        // A second merge of the same name starts no service right away, even though the file has
        // been written again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void downloadQueuedUnderAnotherFileIsWrittenThereByTheUpdater() throws Exception
    {
        String key = url + "/c.mp3";
        api.setCurrentFile("queued-file");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download is queued while queued-file is the current file.
        assertTrue(api.enqueueDownload(key, false, true, autoplay));
        // Switching before the download ends means the result has to land in queued-file, not in
        // the new current map.
        api.setCurrentFile("other-file");
        host.runUntilBroadcast(BROADCAST + "DOWNLOADED");

        assertFalse(api.hasItem(key));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(host.context.getFileStreamPath("queued-file"));
        assertTrue(saved.isCached(key));
        assertEquals(ItemState.DOWNLOADED, saved.getState(key));
        assertTrue(new File(saved.getPath(key)).exists());
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsAreSetAndReadThroughTheApiEachStateChangeBroadcast() throws Exception
    {
        assertFalse(api.hasItem("k"));
        // An unknown key reads as a READY item without being added to the map.
        assertEquals(ItemState.READY, api.getCacheItem("k").state);
        api.setItemProgress("k", 10);
        api.setItemFlag("k", true);
        api.setItemState("k", ItemState.QUEUED);
        api.setItemProgressState("k", 50, ItemState.DOWNLOADING);

        CacheItem item = api.getCacheItem("k");
        assertTrue(item.cached);
        assertEquals(50, item.progress);
        assertEquals(ItemState.DOWNLOADING, item.state);
        // The two state changes, QUEUED then DOWNLOADING, are awaited as two STATUS_CHANGE
        // broadcasts; the second one carries the state name and the key.
        host.runUntil(() -> count(BROADCAST + "STATUS_CHANGE") == 2);
        assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
    }

    /**
     * An item already cached starts no download, so once the next download ends the count is
     * back at zero: the cache is saved and the notification goes.
     */
    @Test
    public void anAlreadyCachedItemLeavesNoDownloadCounted() throws Exception
    {
        String a = url + "/a.mp3";
        api.setCurrentFile("count-test");
        host.runUntilBroadcast(BROADCAST + "ERROR");
        api.downloadAudio(a);
        // The first download ends with a save once nothing is left to download.
        host.runUntilBroadcast(BROADCAST + "SAVED");
        // Cleared so that the next SAVED and ALREADY_IN_CACHE come from the second round.
        host.broadcasts.clear();

        // a is already cached, so it is answered with ALREADY_IN_CACHE; only b's download keeps
        // the count above zero until it ends.
        api.downloadAudio(a);
        api.downloadAudio(url + "/b.mp3");
        host.runUntilBroadcast(BROADCAST + "SAVED");
        assertNotNull(host.broadcast(BROADCAST + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
