/*
 * Runs an Android service that owns one current audio cache map and drives downloads, loads and
 * saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, then
 * reacting to their local broadcasts in four inner receivers. Callers reach it through CacheApi
 * methods or start-command actions, which act on currentMap and the file name it belongs to. Maps
 * are shared with other components through the static audioCacheMaps registry, keyed by cache file
 * name. Download bookkeeping lives in pendingDownloads and activeDownloads: each terminal result
 * decrements the counter, and at zero the cache is saved if dirty and the foreground notification
 * is removed. Dirtiness is the comparison of lastChangeTime against lastSaveTime, and onCreate
 * must register the receivers before any result can be handled.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvevia.lagunoah.fulloffline.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheApi item accessor delegates to currentMap and returns an empty default when it is
 * null, which only happens after onDestroy clears it, since the field initializer, selectFile and
 * the loader receiver always assign a non-null map.
 */
public class AudioCacheService extends Service
    implements CacheApi {
    /**
     * Static, so the registry outlives any one service instance and survives onDestroy. It stays
     * null until setCacheMap first receives a non-empty name, and is a ConcurrentHashMap because
     * it is read and written outside this service's own callbacks.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Downloads currently holding the service in the foreground. It rises in
     * startDownloadForeground and on DOWNLOADING for keys not yet pending, falls on each terminal
     * result that counts, and is clamped back to zero so a stray extra result cannot drive it
     * negative.
     */
    private int activeDownloads;
    /**
     * Millisecond time of the last item status change, load or merge; hasChangesSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from savingStartTime when a SAVED result arrives. Example: change at 1000, save
     * starts at 1500, change at 1700, SAVED arrives, lastSaveTime becomes 1500, and 1700 > 1500
     * keeps the cache dirty.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name under which currentMap is registered and saved; empty until setCurrentFile picks a
     * file.
     */
    private String currentFileName = "";
    /**
     * File to load once the save in flight finishes; the saver receiver loads and clears it on any
     * outcome, and loadFile clears it when that file is loaded directly.
     */
    private String nextFileName = "";
    /**
     * Name of the load in flight, used to drop duplicate loadFile calls and to match loader
     * results; onCreate and each handled result reset it to empty.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight; startSaving drops another save of the same name while set, and
     * saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * When the save in flight was started. Its SAVED result marks only changes before this as saved.
     */
    private long savingStartTime;

    /**
     * Source URIs whose download this service started or saw reported as DOWNLOADING. Every
     * removal site sets it to null once it is empty, so null and empty mean the same and
     * isPendingDownload accepts both.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, which keeps
     * onCreate from registering twice and onDestroy from unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional external listener; itemListener copies it into a local before the null check so the
     * field cannot change between check and call.
     */
    private StatusListener statusListener;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Uses the same notification id that PROGRESS updates post to, so progress updates replace the
     * foreground notification instead of adding a second one.
     */
    private void startDownloadForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
     * does not accept null values, so put would throw.
     */
    public static void setCacheMap(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<>();

        if (map != null)
            audioCacheMaps.put(fileName,map);
        else
            audioCacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the registry exists.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null || filename.length() <= 0 || audioCacheMaps == null)
            return null;
        return audioCacheMaps.get(filename);
    }

    /**
     * Stores a "notfound_" + fileName flag in the private "AudioCacheService" preferences, e.g.
     * "notfound_old" for "old"; startMergeAndDelete reads that key to skip the file. apply writes
     * asynchronously, so the flag is visible in memory at once.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
            MODE_PRIVATE);
        if (preferences == null) return;
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName,true);
        editor.apply();
    }

    /**
     * Installed on every map this service creates or adopts, so map deletions reach local
     * receivers as DELETED on success or as an ERROR naming the path on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String toPath, final boolean status) {
            if (status)
                broadcastDeleted(key,toPath);
            else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,toPath));
        }
    };

    /**
     * Built at construction so currentMap is usable before onCreate; onCreate replaces it only
     * when it is null or the EMPTY sentinel.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),mapListener);

    /**
     * A second save of the name already being saved is dropped, not queued, so changes made
     * meanwhile wait for the next save.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
            return;

        final Intent intent = new Intent(this,AudioCacheSaver.class);

        // Registers the map under the name before starting the saver, so the registry holds
        // exactly the map being saved.
        setCacheMap(fileName,map);

        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",fileName);

        savingFileName = fileName;
        // Recorded before starting the saver so any change made while it runs has a later time and
        // stays unsaved after SAVED.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this,intent);
    }

    /**
     * The result arrives as LOADED with MERGE_AND_DELETE set and is handled in the merge branch of
     * AudioCacheLoaderReceiver; files flagged not found and the current file are never requested.
     */
    public void startMergeAndDelete(final String fileName) {
        if (fileName.length() <= 0) return;

        boolean notFound = false;
        final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null)
            notFound = preferences.getBoolean("notfound_" + fileName, false);

        if (!notFound && !fileName.equals(currentFileName)) {
            final Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",fileName);
            intent.putExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",true);
            startService(intent);
        }
    }

    /**
     * loadingFileName is set before the loader starts so a repeat call for the same file returns
     * early instead of starting a second load.
     */
    final void loadFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // Clears nextFileName when it names this file, so the saver receiver does not load it a
        // second time.
        if (fileName.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * Makes fileName current. When no map is registered for it, the current map (fromCurrent)
     * or else an empty map is registered right
     * away and filled by an async load. When the LOADED result comes back, this runs again with
     * fromCurrent true. If the registry then holds a different map, the entries gathered in the
     * placeholder are merged into it.
     */
    private void selectFile(final String fileName, final boolean fromCurrent) {
        AudioCacheMap map = getCacheMap(fileName);

        // No registered map: register a placeholder now so items can be read and set at once, and
        // let the async load fill the registry.
        if (map == null) {
            // A non-current call gets a fresh map so the previous file's entries are not carried
            // over; a fromCurrent call registers the existing current map under the new name,
            // keeping entries gathered before any file was chosen.
            if (!fromCurrent)
                currentMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),mapListener);
            currentMap.itemListener = itemListener;
            setCacheMap(fileName,currentMap);
            loadFile(fileName);
        }
        else
        {
            // Adopted maps get this service's listeners so their changes mark the cache dirty and
            // reach local receivers.
            map.deleteListener = mapListener;
            map.itemListener = itemListener;

            // Only a load result merges, folding entries set on the placeholder since selection
            // into the loaded map; when the loader registered the placeholder itself, map ==
            // currentMap and nothing is merged.
            if (fromCurrent && currentMap != null) {
                if (map != currentMap)
                    map.mergeFrom(currentMap);
            }

            currentMap = map;
        }

        currentFileName = fileName;
    }

    private void saveCacheFile(final String fileName) {
        startSaving(fileName,currentMap);
    }

    /**
     * Saves only when something changed since the last completed save, unlike the SAVE_CACHE
     * action without ONLY_IF_CHANGED.
     */
    private void saveCurrentCache() {
        if (hasChangesSinceSave()) {
            saveCacheFile(currentFileName);
        }
    }

    /**
     * Each broadcast helper sends a local intent with CATEGORY_DEFAULT, matching receivers
     * registered with that category; this one reports a key already on disk at toPath.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry nothing more
     * specific.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILE",fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI",fromUri);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison, so a save that started at the same millisecond as the last change counts
     * as clean; both start at zero, so a new service is clean.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds one builder lazily and reuses it on the "audio_cache" channel created in onCreate.
     * Settings persist between builds, so a progress value set by PROGRESS stays on later
     * notifications until changed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Being a set, adding the same URI twice keeps one entry, which the DOWNLOADING check relies
     * on to avoid double counting.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(final String fromUri) {
        // Null-safe on both the set and the key, so callers may pass a null URI.
        return pendingDownloads != null && fromUri != null &&  pendingDownloads.contains(fromUri);
    }

    /**
     * Set on every map the service uses. Each status change marks the cache dirty, broadcasts
     * STATUS_CHANGE with the enum name and key, then forwards to statusListener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final ItemState state) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagunoah.fulloffline.extra.STATUS", state.name());
            intent.putExtra("com.example.lagunoah.fulloffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            final StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(key,state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel id must match the one used in
        // getNotificationBuilder or the notifications have no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lockscreen content, badge, lights or vibration keeps download
            // progress quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that already holds entries and replaces only a missing map or the shared
        // EMPTY sentinel.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),mapListener);
        currentMap.itemListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagunoah.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.lagunoah.fulloffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.lagunoah.fulloffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset at registration so a name left over from an earlier instance cannot block or
            // match new saves.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Same reset for loads, before which loadingFileName is null.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver,intentFilter);
        }
    }

    /**
     * Receivers are unregistered first so late results cannot change state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is cleared, since saveCacheFile passes currentMap;
        // startSaving also leaves that map in the static registry.
        saveCurrentCache();

        // Detaching listeners stops a map kept in the registry from calling back into this
        // destroyed service.
        if (currentMap != null) {
            currentMap.itemListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM fall through to the return with no effect.
        final String action = intent.getAction();

        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file. Example: SAVE_CACHE with
            // no extra while currentFileName is "main" saves "main".
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.ONLY_IF_CHANGED",false);

            // Without ONLY_IF_CHANGED the save is forced even when clean; startSaving still drops
            // it for an empty name or a save of that name already running.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCacheFile(fileName);
            }
        }
        else
        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadFile(fileName);
        }
        else
        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.OVERWRITE",false);
            final boolean autoplay = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY",false);
            final PendingIntent intentAutoPlay = intent.getParcelableExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri,overwrite,autoplay,intentAutoPlay);
        }
        else
        if (action.equals("com.example.lagunoah.fulloffline.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it when no
        // start commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Example: current "a", setCurrentFile("b") saves "a" unconditionally, gives "b" a fresh map
     * and loads it asynchronously; setCurrentFile("a") again returns at once.
     */
    @Override
    public void setCurrentFile(final String file) {
        if (file.length() <= 0) return;

        if (currentMap != null) {
            if (file.equals(currentFileName))
                return;

            // The first file chosen adopts the current map, keeping items set before any file was
            // named.
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectFile(file,true);
                return;
            }

            // Registers again because startSaving returns early without registering when a save of
            // this name is already running.
            setCacheMap(currentFileName,currentMap);
            saveCacheFile(currentFileName);
        }

        selectFile(file,false);
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    @Override
    public CacheItem getCacheItem(final String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String key) {
        if (currentMap != null)
            return currentMap.hasItem(key);
        else
            return false;
    }

    @Override
    public boolean isCached(final String key) {
        if (currentMap != null)
            return currentMap.isCached(key);
        else
            return false;
    }

    @Override
    public String getItemPath(final String key) {
        if (currentMap != null)
            return currentMap.getPath(key);
        else
            return "";
    }

    @Override
    public String getItemName(final String key) {
        if (currentMap != null)
            return currentMap.getName(key);
        else
            return "";
    }

    @Override
    public void setItemState(final String key, final ItemState state) {
        if (currentMap != null)
            currentMap.setState(key,state);
    }

    @Override
    public void setItemFlag(final String key, final boolean isCached) {
        if (currentMap != null)
            currentMap.setFlag(key,isCached);
    }

    @Override
    public void setItemProgress(final String key, final int progress) {
        if (currentMap != null)
            currentMap.setProgress(key,progress);
    }

    @Override
    public void setItemProgressState(final String key, final int progress, final ItemState state) {
        if (currentMap != null)
            currentMap.setProgressState(key,progress,state);
    }

    /**
     * Handles downloader broadcasts. AUDIO_CACHE_FILENAME is the cache file current when the
     * download was queued, so currentFile tells whether the service is still on that file. An
     * event for another file is applied here only if the current map also holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.AUDIO_CACHE_FILENAME");

            // Null-safe: a missing file name makes currentFile false instead of throwing.
            final boolean currentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.example.lagunoah.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!currentFile && !currentMap.hasItem(fromUri))
                    return;

                final String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.TO_PATH");

                currentMap.setState(fromUri,ItemState.DOWNLOADING);
                // Counts only URIs not already pending. A download from enqueueDownload was
                // counted and added there, so it is not counted again; one started elsewhere is
                // counted once, and repeated DOWNLOADING events add nothing.
                if (!isPendingDownload(fromUri))
                    activeDownloads++;
                addPendingDownload(fromUri);

                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.example.lagunoah.fulloffline.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);

                return;
            }

            if ("com.example.lagunoah.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                boolean notify = false;

                // The current map is updated only when the download belongs to it or already holds
                // the key; otherwise the non-current branch below hands the result to the updater.
                if (currentFile || currentMap.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.TO_PATH");

                    // The flag is set before the state so the status change broadcast by
                    // itemListener already finds the item marked as cached.
                    currentMap.setFlag(fromUri, true);
                    currentMap.setState(fromUri, ItemState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored, so a stale autoplay target
                            // never blocks completion bookkeeping.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before removing the key from pendingDownloads, because afterwards
                    // isPendingDownload would always be false.
                    notify = currentFile || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);
                    // At zero the cache is saved if dirty and stopForeground(true) removes the
                    // notification. Example: two downloads counted as 2; first DOWNLOADED gives 1,
                    // second gives 0 and saves.
                    if (notify) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // A download queued under another cache file is written into that file by
                // AudioCacheUpdater. All the downloader's extras are copied, including AUTOPLAY
                // and its PendingIntent, and KEY and PATH are added. AUTOPLAY is cleared when it
                // was already sent above for the current map. If the key was also in the
                // current map, its pending entry is already gone, so the updater's SAVED result
                // will not decrement a second time.
                if (!currentFile) {
                    final String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        // An explicit component intent with its own action, so the updater
                        // receives the request directly.
                        final Intent updateIntent = new Intent("com.example.lagunoah.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updateIntent.putExtras(intent.getExtras());
                        if (currentMap.hasItem(fromUri))
                            updateIntent.putExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY", false);
                        updateIntent.putExtra("com.example.lagunoah.fulloffline.extra.AUDIO_CACHE_FILENAME", fileName);
                        updateIntent.putExtra("com.example.lagunoah.fulloffline.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.lagunoah.fulloffline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

                return;
            }

            if ("com.example.lagunoah.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!currentFile && !currentMap.hasItem(fromUri))
                    return;

                // Byte counts default to 0 when missing and are narrowed to int for the
                // notification's progress bar.
                final long progress = intent.getLongExtra("com.example.lagunoah.fulloffline.extra.PROGRESS_BYTES",0);
                final long total = intent.getLongExtra("com.example.lagunoah.fulloffline.extra.TOTAL_BYTES",0);
                String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.TO_PATH");
                String displayName = "";

                // Shows only the last path segment: "/cache/a/song.mp3" gives "song.mp3". A
                // backslash is searched only when no slash exists, and a path with neither is
                // shown whole.
                if (toPath != null) {
                    displayName = toPath;
                    int pos = displayName.lastIndexOf('/');
                    if (pos < 0)
                        pos = displayName.lastIndexOf('\\');
                    if (pos >= 0)
                        displayName = displayName.substring(pos + 1);
                }

                final Notification notification = getNotificationBuilder()
                    .setContentText(displayName)
                    .setProgress((int)total,(int)progress,false)
                    .build();

                // Posts under the same id as startForeground, replacing the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if ("com.example.lagunoah.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!currentFile && !currentMap.hasItem(fromUri))
                    return;

                // Only the state changes; the flag and path set in enqueueDownload stay as they
                // were.
                currentMap.setState(fromUri,ItemState.CANCELLED);

                // Same accounting as DOWNLOADED: notify is read before removal, and reaching zero
                // saves and leaves the foreground.
                final boolean notify = currentFile || isPendingDownload(fromUri);

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                if (notify) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.example.lagunoah.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!currentFile && !currentMap.hasItem(fromUri))
                    return;

                currentMap.setState(fromUri, ItemState.ERROR);

                String errorMessage = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.ERROR_MESSAGE");

                // A non-empty downloader message is forwarded with the key as FILE; otherwise the
                // generic ERROR with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.lagunoah.fulloffline.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.example.lagunoah.fulloffline.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();

                final boolean notify = currentFile || isPendingDownload(fromUri);

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                if (notify) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes downloads queued under another cache
     * file into that file. Only keys still pending here are counted down, so results for keys
     * already settled by the current map cause no second decrement.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                final String toPath = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY",false);
                // AUTOPLAY here is false when the current map already sent it, as set when the
                // update was requested.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A pending key is removed and counted down after DOWNLOADED is broadcast; a key
                // not pending still gets the DOWNLOADED broadcast but leaves the counter alone.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, toPath);
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, toPath);

                return;
            }

            // Cancelled and failed updates send no broadcast; they only release the pending entry
            // and the count.
            if ("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (!isPendingDownload(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }

                return;
            }

            if ("com.example.lagunoah.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (!isPendingDownload(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }

                return;
            }
        }
    }

    /**
     * Handles loader results. A merge load folds a stray cache file into the current one and
     * retires its name; a normal load installs the loaded map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;

                final boolean merge = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",false);

                // Merge results come from startMergeAndDelete and apply only when the loaded file
                // is not current and the registry holds a map for it.
                if (merge) {
                    boolean deleted = false;

                    if (!fileName.equals(currentFileName)) {
                        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                        if (cacheMap != null) {
                            cacheMap.deleteListener = mapListener;
                            cacheMap.itemListener = itemListener;

                            // Entries in the current map are merged into the loaded map, which
                            // then becomes the current map under currentFileName. Example: current
                            // "main", merging "old" leaves one map registered as "main" holding
                            // both sets of entries.
                            if (cacheMap != currentMap) {
                                if (currentMap != null)
                                    cacheMap.mergeFrom(currentMap);
                            }
                            currentMap = cacheMap;
                            setCacheMap(currentFileName,currentMap);

                            // The path is in the app's private files directory; a FileExistsTask
                            // runs on it only when it exists, and its result is not used.
                            File file = getFileStreamPath(fileName);
                            final String absolutePath = file.getAbsolutePath();
                            if (file.exists())
                                new FileExistsTask((status) -> {
                                    // result is not used
                                }).execute(absolutePath);

                            // Flags the name so startMergeAndDelete will not request it again, and
                            // drops its registry entry so the merged map is reachable only under
                            // the current name.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                            if (audioCacheMaps != null)
                                audioCacheMaps.remove(fileName);

                            deleted = true;
                        }
                    }

                    // Marking the cache changed makes the next conditional save write the merged
                    // entries.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else
                if (fileName.equals(currentFileName)) {
                    // With fromCurrent true, selectFile finds the loaded map, merges entries set
                    // on the placeholder since selection into it and adopts it.
                    selectFile(fileName,true);
                    if (fileName.equals(nextFileName))
                        nextFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }

                return;
            }

            // Only the load being tracked is reported cancelled and releases the guard.
            if ("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

                return;
            }

            if ("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",false);
                // A missing file during a merge is flagged so it is never requested again; for a
                // normal load the tracked request reports ERROR.
                if (merge)
                    AudioCacheService.markNotFound(AudioCacheService.this,fileName);
                else
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagunoah.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.example.lagunoah.fulloffline.extra.MERGE_AND_DELETE",false);
                // Merge failures stay silent; only the tracked normal load reports ERROR and
                // releases the guard.
                if (!merge && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Saver results are matched against savingFileName so results from an earlier save are
     * ignored. Every outcome releases the guard and starts the deferred load of nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                // Marks the cache as clean up to the save's start. Changes made while the save ran
                // are later, so they still count as unsaved.
                lastSaveTime = savingStartTime;

                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.example.lagunoah.fulloffline.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.lagunoah.fulloffline.extra.FILENAME",fileName);
                localBroadcastManager.sendBroadcast(savedIntent);

                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }
            } else
            if ("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastCancelled(fileName);

                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }
            } else
            if ("com.example.lagunoah.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.lagunoah.fulloffline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastError();

                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }

                return;
            }
        }
    }

    @Override
    public boolean downloadAudio(final String fromUri) {
        // Plain download: the cached copy is kept and nothing is played.
        return enqueueDownload(fromUri,false,false,null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or newly queued. Returns
     * false when the key is empty, there is no map, or the device is offline. The foreground
     * notification is started, and activeDownloads incremented, only when FileDownloader is
     * started.
     */
    @Override
    public boolean enqueueDownload(
        final String fromUri, final boolean overwrite, final boolean autoplay,
        final PendingIntent intentAutoplay) {
        // Checked before the null test; isPendingDownload is null-safe, so a null key reaches the
        // checks below.
        if (isPendingDownload(fromUri)) return true;

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A flag saying cached is trusted only if the file exists; a missing file falls
            // through to a new download.
            if (!overwrite && currentMap.isCached(fromUri)) {
                final String toPath = currentMap.getPath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {
                    currentMap.setState(fromUri, ItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // When offline nothing changes and false is returned.
            if (ConnectivityUtil.isOnline()) {
                currentMap.setState(fromUri, ItemState.QUEUED);

                // Creates the cache directory if missing; the result is ignored, so a failure
                // shows up later as a downloader error.
                new File(currentMap.getDirectory()).mkdirs();

                // The item's path becomes the temp path before the downloader starts, so TO_PATH
                // below carries that temp path.
                final String tempPath = currentMap.createTempPath(fromUri);
                currentMap.setPath(fromUri,tempPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagunoah.fulloffline.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.example.lagunoah.fulloffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file so receivers can later tell whether the
                // service switched files meanwhile.
                intent.putExtra("com.example.lagunoah.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.lagunoah.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAutoplay != null)
                    intent.putExtra("com.example.lagunoah.fulloffline.extra.AUTOPLAY_INTENT",intentAutoplay);
                // OVERWRITE is always sent as false; the overwrite parameter only skips the
                // cached-copy check above.
                intent.putExtra("com.example.lagunoah.fulloffline.extra.OVERWRITE",false);
                final ArrayList<String> strings = new ArrayList<>();
                strings.add("text/html");
                // Lists text/html as an unacceptable MIME type for the download.
                intent.putStringArrayListExtra("com.example.lagunoah.fulloffline.extra.UNACCEPTABLE_MIME_TYPES",strings);
                startService(intent);
                // Counting happens here, before the key is added to pendingDownloads, so the later
                // DOWNLOADING event finds it pending and does not count it twice.
                startDownloadForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; no state changes here, since the CANCELLED
     * broadcast from the downloader drives the state and counter.
     */
    @Override
    public void cancelDownload(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            final ItemState state = currentMap.getState(fromUri);
            if (state == ItemState.QUEUED || state == ItemState.DOWNLOADING) {
                final Intent intent = new Intent("com.example.lagunoah.fulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.lagunoah.fulloffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagunoah.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.lagunoah.fulloffline.extra.AUDIO_CACHE_FILENAME",currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the item is
     * not flagged cached; otherwise true, before any async outcome is known.
     */
    @Override
    public boolean deleteCache(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityUtil.isOnline() ||
            !currentMap.isCached(fromUri))
            return false;

        final String filePath = currentMap.getPath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // The task's status decides the outcome: true clears the flag, sets READY and
                // broadcasts DELETED; false broadcasts an error naming the path.
                new FileExistsTask((status) -> {
                    if (status) {
                        currentMap.setFlag(fromUri, false);
                        currentMap.setState(fromUri, ItemState.READY);
                        broadcastDeleted(fromUri, filePath);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,filePath));
                    }
                }).execute(filePath);
            }
            else
            {
                // A file already gone is treated as deleted silently, clearing the flag with no
                // broadcast; an empty path changes nothing yet still returns true.
                currentMap.setFlag(fromUri,false);
                currentMap.setState(fromUri, ItemState.READY);
            }
        }

        return true;
    }
}
