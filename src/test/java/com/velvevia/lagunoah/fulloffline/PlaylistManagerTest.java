/*
 * Tests two playlist manager services through the intents they handle: the 903 manager and the 901
 * manager. Each manager has its own action prefix and static playlist accessors. A test either
 * puts a playlist in the manager's static slot or starts load, save, expand and cancel intents. It
 * then uses Host to run the managers until a given broadcast is recorded. Each test then checks
 * the broadcast's extras, the status read back from the manager, and that the loaded playlist is
 * the same object as AudioService.playlist. Starts are delivered in the order they were made,
 * which the cancel tests depend on.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Common prefix of the extra keys that these intents and broadcasts carry.
     */
    private static final String EXTRA = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1586652903_7a141e8210_PlaylistManager.getActionPrefix();
    private static final String PREFIX_901 = Audioplayer_1586652901_79136ee3af_PlaylistManager.getActionPrefix();

    /**
     * All five broadcast types of both managers are registered; a broadcast with any other action
     * is not recorded.
     */
    private final Host host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
        PREFIX_901 + "broadcast.PLAYLIST_LOADED", PREFIX_901 + "broadcast.PLAYLIST_NOT_LOADED",
        PREFIX_901 + "broadcast.PLAYLIST_EXPANDED", PREFIX_901 + "broadcast.PLAYLIST_SAVED", PREFIX_901 + "broadcast.ERROR");

    private Intent intent(String action, String filename)
    {
        // The explicit component is required, because Host.startNext finds the service class from
        // it.
        return new Intent(PREFIX + "action." + action, null, host.context, Audioplayer_1586652903_7a141e8210_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(Intent intent)
    {
        // Sets the four resource arrays the expanded tracks are built from, and asks for a save
        // afterwards, which is why expand tests wait for PLAYLIST_SAVED.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status()
    {
        return Audioplayer_1586652903_7a141e8210_PlaylistManager.readStatus((ContextWrapper) host.context);
    }

    private void run(Intent intent, String broadcast) throws Exception
    {
        // Clearing first means broadcast() then finds only what this intent produced.
        host.broadcasts.clear();
        host.context.startService(intent);
        host.runUntilBroadcast(broadcast);
    }

    @Test
    public void loadIsFreshForASavedPlaylistNotFoundForAMissingOneAndStaleForAnOldOne() throws Exception
    {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem());
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(playlist);
        // Saves the one-track playlist to "load-903" so that the load below has a recent file.
        run(intent("SAVE", "load-903"), PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        run(Audioplayer_1586652903_7a141e8210_PlaylistManager.createLoadIntent(host.context, "load-903"), PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("saved", host.broadcast(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, Audioplayer_1586652903_7a141e8210_PlaylistManager.getLoadedPlaylist().tracks.size());
        // A successful load also hands the same playlist object to AudioService.
        assertSame(Audioplayer_1586652903_7a141e8210_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);

        run(intent("LOAD", "missing-903"), PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", host.broadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Makes the file at least 20 ms old, so with a 10 ms maximum age the load below finds it
        // stale and sends PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        run(intent("LOAD", "load-903").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandBuildsTheTracksFromResourcesAndSavesThemForTheNextLoad() throws Exception
    {
        Playlist base = new Playlist("base", "Base");
        base.filenamesPrefix = "/music/";
        base.defaultTrackType = "speech";
        // The base playlist gives the path prefix and the default track type that expand is
        // expected to use.
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(base);
        host.context.startService(expandIntent(intent("EXPAND", "expand-903")));
        // Expand sends PLAYLIST_EXPANDED and then saves, so the test waits for the later
        // PLAYLIST_SAVED broadcast.
        host.runUntil(() -> host.broadcast(PREFIX + "broadcast.PLAYLIST_SAVED") != null);
        assertEquals("base", host.broadcast(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(Audioplayer_1586652903_7a141e8210_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);

        // Emptying the static slot makes the assertions below depend on what the load read from
        // the file.
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(null);
        run(intent("LOAD", "expand-903"), PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1586652903_7a141e8210_PlaylistManager.getLoadedPlaylist();
        assertEquals("Base", loaded.title);
        assertEquals(3, loaded.tracks.size());
        AudioItem first = loaded.tracks.get(0);
        // The resource file name is joined onto the prefix: "/music/" followed by "morning.mp3".
        assertEquals("/music/morning.mp3", first.fileName);
        assertEquals("Morning", first.title);
        assertEquals("The first track", first.description);
        // The resource track type "music" is used instead of the playlist's default "speech".
        assertEquals("music", first.trackType);
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws Exception
    {
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(new Playlist("cancel", "Cancel"));
        run(intent("SAVE", "cancel-903"), PREFIX + "broadcast.PLAYLIST_SAVED");

        // Started without run() and with no file name; because it is queued before the load, Host
        // delivers it first.
        host.context.startService(intent("CANCEL", null));
        run(intent("LOAD", "cancel-903"), PREFIX + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(host.broadcast(PREFIX + "broadcast.PLAYLIST_LOADED"));
    }

    /**
     * The load that follows the cancelled expand is handled after it, so its error comes last.
     */
    @Test
    public void the901ManagerReportsAnExpandAfterCancelOnceAsCancelled() throws Exception
    {
        Audioplayer_1586652901_79136ee3af_PlaylistManager.setSharedPlaylist(new Playlist("cancel-901", "Cancel"));
        host.context.startService(new Intent(PREFIX_901 + "action.CANCEL", null, host.context, Audioplayer_1586652901_79136ee3af_PlaylistManager.class));
        host.context.startService(expandIntent(new Intent(PREFIX_901 + "action.EXPAND", null, host.context, Audioplayer_1586652901_79136ee3af_PlaylistManager.class)));
        host.context.startService(Audioplayer_1586652901_79136ee3af_PlaylistManager.createLoadIntent(host.context, "cancel-901"));
        // Only the load's broadcast carries a FILENAME extra, so its arrival means every queued
        // start has been handled.
        host.runUntil(() -> host.broadcasts.size() > 0 && host.broadcasts.get(host.broadcasts.size() - 1).hasExtra(EXTRA + "FILENAME"));

        // Host is new for this test and its list is never cleared here, so these are all
        // broadcasts from the three starts.
        assertEquals(2, host.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithNothingLoadedAndSaveWithoutAFileNameAreErrors() throws Exception
    {
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(null);
        run(expandIntent(intent("EXPAND", "never")), PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", host.broadcast(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // After the failed expand, the manager no longer reports that a load or expand is running.
        assertFalse(Audioplayer_1586652903_7a141e8210_PlaylistManager.isLoadingOrExpanding((ContextWrapper) host.context));

        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(new Playlist("unsaved", "Unsaved"));
        // An empty file name ends in ERROR with status ERROR_SAVING.
        run(intent("SAVE", ""), PREFIX + "broadcast.ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void the901ManagerLoadsExpandsAndSavesUnderItsOwnNames() throws Exception
    {
        Playlist base = new Playlist("base-901", "Base");
        base.artist = "Artist";
        Audioplayer_1586652901_79136ee3af_PlaylistManager.setSharedPlaylist(base);
        Intent expand = new Intent(PREFIX_901 + "action.EXPAND", null, host.context, Audioplayer_1586652901_79136ee3af_PlaylistManager.class);
        // The 901 expand takes its save target from FILENAME, so it saves to "file-901".
        host.context.startService(expandIntent(expand).putExtra(EXTRA + "FILENAME", "file-901"));
        host.runUntil(() -> host.broadcast(PREFIX_901 + "broadcast.PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586652901_79136ee3af_PlaylistManager.getStatus((ContextWrapper) host.context));
        assertSame(Audioplayer_1586652901_79136ee3af_PlaylistManager.getSharedPlaylist(), AudioService.playlist);

        run(Audioplayer_1586652901_79136ee3af_PlaylistManager.createLoadIntent(host.context, "file-901"), PREFIX_901 + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1586652901_79136ee3af_PlaylistManager.getSharedPlaylist();
        // The artist, which is not part of the resource arrays, is kept through expand, save and
        // load.
        assertEquals("Artist", loaded.artist);
        assertEquals("Evening", loaded.tracks.get(2).title);

        run(Audioplayer_1586652901_79136ee3af_PlaylistManager.createLoadIntent(host.context, "missing-901"), PREFIX_901 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1586652901_79136ee3af_PlaylistManager.getStatus((ContextWrapper) host.context));
    }
}
