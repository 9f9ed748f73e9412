/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can query progress through readStatus and the is...
 * helpers without binding to the service. A successful load puts the playlist in a static field
 * that outlives the service instance. Expand builds a larger playlist from that static and four
 * string-array resources, replaces the static with it, and can then save it. Cancellation arrives
 * through onStartCommand on the main thread, which marks the running loader or expander while
 * onHandleIntent may still be working.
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

public class Audioplayer_1586652903_7a141e8210_PlaylistManager extends IntentService
{
	/**
	 * Used as the prefix of every action and broadcast name and as the SharedPreferences file
	 * name; the extras use their own shorter prefix.
	 */
	private static final String BASE_NAME = "com.velvevia.lagunoah.fulloffline.Audioplayer_1586652903_7a141e8210.PlaylistManager";

	private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";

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
	 * Preferences key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	// one day
	private static final long MAX_PLAYLIST_AGE_IN_MILLISECS = 86400000L;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so a loaded playlist survives after the service stops between intents; expand and
	 * save read it from here.
	 */
	private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save so that onStartCommand and onDestroy can cancel the one
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1586652903_7a141e8210_PlaylistManager()
	{
		super("Audioplayer_1586652903_7a141e8210_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check in loadPlaylist, which only applies when the age
	 * limit is above zero; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586652903_7a141e8210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the header read is cancelled or failed, or when the file is stale, missing
	 * or unreadable. All but the cancelled case set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillis)
	{
		Playlist playlist = null;

	    // Assigned to the field before reading so that a cancel arriving on the main thread can
	    // reach this loader.
	    loader = new Playlist.PlaylistLoader();
		try
		{
			long now = System.currentTimeMillis();
	        long age;

			loader.readHeader(this, filename);
			
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Age is measured from the timestamp in the file header, taken before the header is
			// read.
			age = now - loader.timestamp;
			
			// A negative age means the header timestamp is in the future, and it counts as stale
			// too; for example, a 86400000 limit and a header two days old gives an age of
			// 172800000, so the result is STALE.
			if (maxPlaylistAgeInMillis > 0L && (age < 0L || age > maxPlaylistAgeInMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService gets the playlist here, before onHandleIntent checks for cancellation
			// and stores it in loadedPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Still null after either exception, with the status saying which one occurred.
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}
	
	/**
	 * The trailing dot lets a receiver match every action and broadcast name of this service by
	 * prefix.
	 */
	public static String getActionPrefix()
	{
	    return BASE_NAME + '.';
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with the
	 * filename in the error broadcast, as a failed write does.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean err = false;

		if (playlist == null || filename == null || "".equals(filename))
		{
            err = true;
        }
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field as well, but onDestroy does not cancel it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.writePlaylist(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
	            err = true;
				e.printStackTrace();
			}
		}

		if (err)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The preferences write is synchronous, so readStatus in another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		storeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);

	    broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
	    SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
		    SharedPreferences.Editor editor;
	        
		    editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString(key, status.name());
	        	// commit blocks until written; it runs on the worker thread.
	        	editor.commit();
	        }
	    }
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling, so the broadcast carries the reason.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written whether or
	 * not the service is still running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy()
	{
	    // A save in progress is allowed to finish, while a read or write started by a load is
	    // marked cancelled.
	    if (status != PlaylistStatus.SAVING)
	    {
	        if (loader != null && (loader.isReading() || loader.isWriting()))
	        {
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	    }

	    if (expander != null && (expander.isExpanding() || expander.isBuilding()))
	    {
	    	expander.cancel();
	    }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked so the is... helpers report loading at once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always passes 0, which
				// turns the check off.
				long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_IN_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
				    setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillis);
				
				// Cancellation wins even if a playlist was read; it is not stored or broadcast,
				// although AudioService already received it in loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
				}
				
				if (playlist != null)
				{
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// the playlist could not be loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The reason is the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
			    Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;

				// Expanding needs a playlist already loaded through ACTION_LOAD or
				// setLoadedPlaylist.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null)
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
					return;
				}

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING after the expanded broadcast.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled)
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
	                return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
					    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					    String[] files = res.getStringArray(filesResId);
					    String[] titles = res.getStringArray(titlesResId);
					    String[] descriptions = res.getStringArray(descriptionsResId);
					    String[] trackTypes = res.getStringArray(trackTypesResId);

	                    // The expander takes the source playlist's prefix, parameters and default
	                    // track type so expanded entries follow the same settings.
	                    expander.filenamesPrefix = sourcePlaylist.filenamesPrefix;
	                    expander.descriptionParams = sourcePlaylist.descriptionParams;
	                    expander.titleParams = sourcePlaylist.titleParams;
	                    expander.defaultTrackType = sourcePlaylist.defaultTrackType;

	                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// Checked again after building because a cancel may arrive on the main thread
				// while expand runs.
				if (expander != null && expander.isCancelled())
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
	                return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist; the static is replaced with it only
					// below.
					AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static is replaced only after AudioService has the new playlist, so
					// later saves and expands use the expanded one.
					loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);

					if (saveAfterExpanding)
					{
						// The save runs on this same thread, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
					return;
				}
                
				// there was an error while expanding the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null loadedPlaylist or filename ends in ERROR_SAVING with an error broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			    /*
			     * just leave onStartCommand
			     * to handle this action
			     */
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled; the cancel intent is still passed on and reaches the
     * empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Only the loader or expander held in the fields is cancelled, which is the
                    // most recently started one.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                	expander.cancel();
                }

                // Stopping also runs onDestroy, which repeats the cancellation checks there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
