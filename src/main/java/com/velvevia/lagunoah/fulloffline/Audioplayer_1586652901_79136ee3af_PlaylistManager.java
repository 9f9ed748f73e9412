/*
 * Runs playlist loading, track expansion and saving as queued background work, and keeps the
 * current playlist in a static field that later commands read and replace. Each command arrives as
 * an intent that onHandleIntent handles on the worker thread: load reads a playlist file, expand
 * builds a playlist from string-array resources and can save it afterwards, and save writes the
 * shared playlist to a file. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, where the static query methods read it. Outcomes go out as local
 * broadcasts, and a cancel intent is acted on in onStartCommand on the main thread.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586652901_79136ee3af_PlaylistManager extends IntentService {
    /**
     * Prefix for the command and broadcast action strings. The intent extra keys below use a
     * shorter prefix of their own, so receivers cannot build those keys from getActionPrefix.
     */
    private static final String PREFIX = "com.velvevia.lagunoah.fulloffline.Audioplayer_1586652901_79136ee3af.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status under the STATUS key. It is
     * PREFIX without the trailing dot.
     */
    private static final String PREFS_ROOT = "com.velvevia.lagunoah.fulloffline.Audioplayer_1586652901_79136ee3af.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Commands accepted from other components. CANCEL takes effect in onStartCommand and does
     * nothing when it reaches onHandleIntent.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
     * ERROR and NOT_LOADED carry the current status name.
     */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Each load or save replaces loader, and each expansion replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared by every later command.
     * A successful load or expansion replaces it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by a cancel intent and not cleared in this class, so it stays true for every intent
     * this instance handles afterwards.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status passed to setStatus. The error and not-loaded broadcasts read it, so
     * the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1586652901_79136ee3af_PlaylistManager() {
        super("Audioplayer_1586652901_79136ee3af_PlaylistManager");
    }

    /**
     * Max age is put as 0, which turns off the staleness check in loadPlaylist. The one-day
     * default in onHandleIntent therefore applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(final Context packageContext,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audioplayer_1586652901_79136ee3af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when reading is cancelled or fails, when the file is missing, or when the data
     * is stale. A cancelled read returns with the status still LOADING. Only a successful read
     * sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stored in the field before any reading starts, so a cancel that arrives on the main
        // thread can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        try {
            // Taken before the header is read, so the time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();

            loader.readHeader(this, filename);

            // A failed read is ERROR_LOADING. A cancelled load returns with no status set here and
            // is reported as CANCELLED_LOADING by onHandleIntent.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return null;

            long ageMillisecs = now - loader.timestamp;

            // With a max age of 86400000 and a timestamp 90000000 ms old, the data is STALE. A
            // timestamp in the future gives a negative age and is also STALE. A max age of 0 or
            // less skips this check.
            if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers without a service
     * instance can query it. Returns UNKNOWN when nothing is stored. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_ROOT, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets receivers build the action names to register for, for example by appending
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that the next expand or save will use, without a status change or
     * broadcast.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        Audioplayer_1586652901_79136ee3af_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename ends in ERROR_SAVING with an error
     * broadcast and no write. Otherwise the playlist is written through a new loader, and success
     * gives SAVED plus a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the field lets onStartCommand reach the writer. onDestroy leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the field read by the broadcasts and the preferences read by the static
     * queries, keeping the two in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key,
                            final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_ROOT, Context.MODE_PRIVATE);

        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread. The status is therefore persisted
        // before the following broadcast, and a receiver that calls getStatus sees it.
        editor.commit();
    }

    /**
     * Either argument may be null, and a null argument is left out of the intent.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads from preferences, so a status written by an earlier instance of the service still
     * counts.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper relies on this being set, and onCreate runs before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interfere with playlist saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expansion is cancelled whatever the status is, including during a save.
        if (expander != null && (expander.isExpanding() || expander.isBuilding()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so loads,
     * expansions and saves never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename is rejected before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading, because a cancel can arrive on the main thread at any point
            // during the read. Cancellation takes precedence over a playlist that was read anyway.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before broadcasting, so receivers of PLAYLIST_LOADED can fetch the playlist
                // with getSharedPlaylist.
                Audioplayer_1586652901_79136ee3af_PlaylistManager.sharedPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Covers NOT_FOUND, STALE and ERROR_LOADING, and the status extra says which one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by the last load, expansion or
            // setSharedPlaylist. Without one, it ends in ERROR_EXPANDING with no IDs in the
            // broadcast.
            final Playlist playlist = Audioplayer_1586652901_79136ee3af_PlaylistManager.sharedPlaylist;

            if (playlist != null) {
                final String playlistID = playlist.id;
                // Each resource ID defaults to 0 when its extra is absent, and must name a string
                // array.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, which is not equal to "", so saving is still
                // attempted and savePlaylist then reports ERROR_SAVING. Only an empty string turns
                // saving off here.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        final String[] filenames = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);

                        expander.artist = playlist.artist;
                        expander.genre = playlist.genre;
                        expander.album = playlist.album;
                        expander.artwork = playlist.artwork;

                        // Before expanding, the expander receives the source playlist's id, title,
                        // artist, genre, album and artwork. The four arrays are passed in files,
                        // titles, descriptions, track types order.
                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }

                // The expander can be cancelled from the main thread during expand. In that
                // case the built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called with the expanded playlist. sharedPlaylist is swapped only afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Swapped after AudioService has been notified and before the broadcast, so
                    // receivers of PLAYLIST_EXPANDED read the expanded playlist.
                    Audioplayer_1586652901_79136ee3af_PlaylistManager.sharedPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Runs on the same worker thread. The status moves from EXPANDED to SAVING,
                    // and a saved or error broadcast follows the expanded one.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well, so a null playlist still passes through SAVING before
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = Audioplayer_1586652901_79136ee3af_PlaylistManager.sharedPlaylist;

            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action))
            ; // Handled in onStartCommand()
    }

    /**
     * Runs on the main thread when the intent is delivered, before IntentService queues it. A
     * cancel therefore reaches a load or expansion that is already running instead of waiting
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Sets the loader state directly, including for a loader that is writing.
                // onDestroy, by contrast, spares a save in progress.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }
}
