/*
 * Keeps one current audio cache map of URL entries for this app process, starts downloads into it,
 * has helper services load and save cache files, and relays every result as a local broadcast. A
 * download marks its entry QUEUED, starts FileDownloader under a foreground notification, and
 * records the URL as pending and counted. FileDownloaderReceiver and AudioCacheUpdaterReceiver
 * update the entry, drop the URL from the pending set and decrement the count; at zero they save
 * if needed and leave the foreground. Maps are shared through a static registry keyed by file
 * name. Status changes stamp lastChangeTime, and comparing it with lastSaveTime decides whether a
 * save is due.
 */
package com.galberia.gusanishawimbognako;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started, through onStartCommand actions, and bound, through the
 * AudioCacheController methods. Its fields hold the current file and map. The loading and saving
 * names keep the same loader or saver from being started twice for one file.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Process-wide registry from cache file name to its map, created on first registerCache. Being
     * static, it outlives a single service instance. ConcurrentHashMap rejects null keys and
     * values, and registerCache's checks keep both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * Name of the file the current map belongs to, empty until setCurrentFile picks one.
     * Downloader results are matched against it when they arrive.
     */
    private String currentFileName = "";
    /**
     * File a loader was started for. startLoader skips a repeat for the same name, and the loader
     * receiver clears it on a matching plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. onCreate
     * sets it to empty when it registers the loader receiver.
     */
    private String loadingFileName;
    /**
     * File the saver is writing. switchCache refuses a second save of the same name until the
     * saver receiver clears this on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFileName;
    /**
     * File to load once the running save ends. Each saver outcome starts a loader for it and then
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * Set only when the saver reports SAVED for the name in savingFileName.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change of the current map and by each handled load. It is compared
     * with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Optional listener that cacheStatusListener calls after broadcasting a change; while it is
     * null, nothing is forwarded.
     */
    private StatusListener statusListener = null;
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * There is one receiver per helper service. Each is created and registered in onCreate and
     * unregistered and set to null in onDestroy; the null checks in onCreate keep any of them from
     * being registered twice.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    /**
     * Passed as the first constructor argument of every AudioCacheMap that this class creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Reset to 0 whenever a decrement takes it to zero or below, so an extra end-of-download
     * result cannot leave it negative.
     */
    private int activeDownloadCount;
    /**
     * URLs handed to the downloader that have not yet been reported finished. It is created on the
     * first markPending and set back to null once emptied, so isPending and every removal must
     * check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service creates or adopts. It turns each deletion result into a
     * DELETED broadcast, or into an ERROR broadcast whose message is the formatted
     * unable_to_delete_file string with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean result)
        {
            if (result)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the instance is constructed, so it is not null before onCreate runs. onDestroy
     * sets it to null, after which the public methods' null checks return their defaults or do
     * nothing.
     */
    private AudioCacheMap   currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Attached to the current map. Each change stamps lastChangeTime, which is what later lets
     * saveIfChanged write the file, and sends STATUS_CHANGE with the key and the status constant's
     * name().
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galberia.gusanishawimbognako.extra.STATUS", status.name());
            intent.putExtra("com.galberia.gusanishawimbognako.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private void startForegroundNotification(final Notification notification)
    {
        // Counts every download handed to the downloader. The receivers decrement it and call
        // stopForeground only when it reaches zero.
        ++activeDownloadCount;
        // Every download calls startForeground with the same id, so each call replaces the one
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores cache under filename, or removes the entry for that name when cache is null. A null
     * or empty name is ignored, so nothing is ever registered under "".
     */
    public static void registerCache(final String filename, final AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (AudioCacheService.cacheRegistry == null)
            AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (AudioCacheService.cacheRegistry == null)
            return;
        if (cache != null)
        {
            AudioCacheService.cacheRegistry.put(filename, cache);
            return;
        }
        AudioCacheService.cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if (filename == null || filename.length() <= 0)
            return null;
        if (AudioCacheService.cacheRegistry != null)
            return AudioCacheService.cacheRegistry.get(filename);
        return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a cache file is gone. queueLoad reads the same key and skips such a file. apply writes
     * in the background, and within this class the flag is only ever set to true.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;
        final SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    // saves the given cache to the given file in the background
    private void switchCache(final String filename, final AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        // A save already running for the same file wins: this request is dropped, not queued.
        if (filename.equals(savingFileName))
            return;
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts, and only that name
        // travels in the intent.
        AudioCacheService.registerCache(filename, cache);
        saverIntent.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", filename);
        savingFileName = filename;
        // ContextCompat calls startForegroundService on Android O and later, which obliges the
        // started service to call startForeground promptly; on older versions it calls
        // startService.
        ContextCompat.startForegroundService(this, saverIntent);
    }


    /**
     * Makes the map registered for filename, or a fresh one, current. checkPrevCache is true when
     * setCurrentFile had no file yet and when the loader reports LOADED, so entries gathered
     * before that point are merged in rather than lost.
     */
    private void activateCache(final String filename, boolean checkPrevCache)
    {
        // A registered map is reused and adopts this service's listeners. Otherwise a new map
        // is registered at once and filled later by the loader.
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null)
        {
            // previous is kept only for the merge. It is not unregistered, so any name it was
            // registered under still maps to it.
            final AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            // When asked, the entries so far come along; a loaded map takes them over on LOADED.
            if (checkPrevCache && previous != null)
                currentCache.merge(previous);
            // The constructor already received deleteListener, so only the status listener still
            // needs to be set.
            currentCache.cacheStatusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, currentCache);
            // startLoader does nothing if this file is already loading.
            startLoader(filename);
        }
        else
        {
            // Both listeners are set on the reused map, so its changes and deletions reach this
            // instance's broadcasts and timestamps.
            cache.deleteListener = deleteListener;
            cache.cacheStatusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself. For example, on LOADED for
            // a file whose map was registered at creation and is still current, getCache returns
            // currentCache and no merge happens.
            if (checkPrevCache && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set last, so the name and the map become current together.
        currentFileName = filename;
    }

    /**
     * Runs when the last counted download ends and in onDestroy. It writes the current map under
     * currentFileName only if a change came after the last save, and switchCache does nothing
     * while that name is empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
            switchCache(currentFileName, currentCache);
    }

    /**
     * Carries the same extras as broadcastDownloaded under a different action, so listeners can
     * tell a cache hit apart from a finished download.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", key);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are wall-clock milliseconds. A change stamped in the same millisecond as the
     * save counts as saved, because the comparison is strict.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. download resets the content text to empty, and the PROGRESS
     * handler sets the text and progress on the same builder. The "audio_cache" channel id matches
     * the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * Saves the current map whatever name is given, so SAVE_CACHE with another FILENAME writes the
     * current map under that name.
     */
    private void saveCache(final String filename)
    {
        switchCache(filename, currentCache);
    }

    /**
     * The set ignores a key that is already present, so marking the same URL twice keeps one
     * entry.
     */
    private void markPending(final String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Starts the loader with a plain startService and records the name, so the same file is not
     * loaded twice while its result is outstanding.
     */
    final void startLoader(final String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        // A queued load of this same file is dropped, because it is now running.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Like the other item setters below, this forwards to the current map and is dropped once
     * onDestroy has set the map to null.
     */
    @Override
    public final void setItemProgress(final String key, final int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * Used by the downloader receiver, and by the updater receiver when another cache file was
     * updated.
     */
    final void broadcastDownloaded(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", key);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemPinned(final String key, final boolean pinned)
    {
        if (currentCache != null)
            currentCache.setPinned(key, pinned);
    }

    /**
     * A plain download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean enqueueDownload(final String url)
    {
        return download(url, false, false, null);
    }

    @Override
    public final boolean download(final String url, final boolean clobber, final boolean autoplay, final PendingIntent pendingIntent)
    {
        // Checked first, so a second request for a URL in flight neither restarts it nor
        // increments activeDownloadCount.
        if (isPending(url))
            return true;
        if (currentCache != null && url != null && url.length() > 0)
        {
            // With clobber true the cache check is skipped and the URL is always downloaded again.
            if (!clobber && currentCache.hasEntry(url))
            {
                final String cachedPath = currentCache.getCachedPath(url);
                // An entry alone is not enough; its file must still exist on disk.
                if (new File(cachedPath).exists())
                {
                    currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, cachedPath);
                    return true;
                }
            }
            // Without a connection nothing is queued or stored, and the method falls through to
            // return false.
            if (NetworkChecker.isConnected())
            {
                // QUEUED goes through the status listener, so it is broadcast and stamps
                // lastChangeTime.
                currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                final File dir = new File(currentCache.getDirectory());
                // mkdirs returns false when the directory already exists, and its result is not
                // checked.
                dir.mkdirs();
                final String tempPath = currentCache.createTempPath(url);
                // setPath stores the temp path first, and TO_PATH below reads the entry's path
                // back through getCachedPath.
                currentCache.setPath(url, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", url);
                intent.putExtra("com.galberia.gusanishawimbognako.extra.TO_PATH", currentCache.getCachedPath(url));
                intent.putExtra("com.galberia.gusanishawimbognako.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY", autoplay);
                // This lets the receivers tell whether a result belongs to the file that is
                // current when the result arrives.
                intent.putExtra("com.galberia.gusanishawimbognako.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.galberia.gusanishawimbognako.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader always gets OVERWRITE false; clobber only decides whether the
                // cache check above is skipped.
                intent.putExtra("com.galberia.gusanishawimbognako.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galberia.gusanishawimbognako.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The service enters the foreground, and the count goes up, before the downloader
                // starts. The URL is marked pending last, after which isPending short-circuits
                // repeat requests.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                markPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * Called from deleteListener and from deleteCachedFile's callback.
     */
    final void broadcastDeleted(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", key);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // merges a saved cache file into the current cache unless it is known to be missing
    @Override
    public final void queueLoad(final String newFileName)
    {
        // An empty name does nothing, and a null name throws because length() is called on it.
        if (newFileName.length() > 0)
        {
            boolean notFound = false;
            if (newFileName.length() > 0)
            {
                final SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + newFileName, false);
            }
            // The current file is never merged into itself. A MERGE_AND_DELETE load makes the
            // LOADED handler fold the current entries into the loaded map, make that map current,
            // and then delete the loaded file.
            if (!notFound && !newFileName.equals(currentFileName))
            {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", newFileName);
                loaderIntent.putExtra("com.galberia.gusanishawimbognako.extra.MERGE_AND_DELETE", true);
                // This load is not recorded in loadingFileName, so startLoader's duplicate check
                // does not apply to it.
                startService(loaderIntent);
            }
        }
    }

    /**
     * ERROR with an empty FILE and no message, for failures that come with no text.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a URL key rather than a file name for download and delete errors, so FILE can
     * hold either.
     */
    final void broadcastErrorMessage(final String filename, final String errorMsg)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with "a" current, setCurrentFile("b") registers and saves "a", then activates "b"
     * without merging. With no file chosen yet, setCurrentFile("a") activates "a" and merges what
     * the map already held. A null filename throws at length().
     */
    @Override
    public final void setCurrentFile(final String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Choosing the current file again does nothing.
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    // Registered again under the old name, so a later activateCache for that name
                    // finds this map in the registry instead of starting a loader.
                    AudioCacheService.registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                }else
                {
                    activateCache(filename, true);
                    return;
                }
            }
            activateCache(filename, false);
        }
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL intent for the downloader. This method
     * changes no status, count or pending set itself.
     */
    public final void cancelDownload(final String url)
    {
        if (currentCache != null && url != null && url.length() > 0)
        {
            final CacheItem.CacheStatus status = currentCache.getStatus(url);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
                return;
            final Intent intent = new Intent("com.galberia.gusanishawimbognako.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", url);
            intent.putExtra("com.galberia.gusanishawimbognako.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.galberia.gusanishawimbognako.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the URL has an entry, even if the path is empty or the deletion fails
     * later; the outcome arrives as DELETED or ERROR. A missing file counts as already deleted:
     * the entry is unpinned and set READY without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String url)
    {
        if (currentCache != null && url != null && url.length() > 0 && currentCache.hasEntry(url))
        {
            final String path = currentCache.getCachedPath(url);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onComplete(final boolean result)
                        {
                            if (result)
                            {
                                // The entry is unpinned and set READY, the same as when the file
                                // was already missing.
                                AudioCacheService.this.currentCache.setPinned(url, false);
                                AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                            }
                            else
                                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[] { path });
                else
                {
                    currentCache.setPinned(url, false);
                    currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    @Override
    public final CacheItem getCacheItem(final String key)
    {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(final String url)
    {
        if (currentCache != null)
            return currentCache.isDownloaded(url);
        return false;
    }

    @Override
    public final boolean hasCacheEntry(final String url)
    {
        if (currentCache != null)
            return currentCache.hasEntry(url);
        return false;
    }

    @Override
    public final String getCachedPath(final String url)
    {
        if (currentCache != null)
            return currentCache.getCachedPath(url);
        return "";
    }

    @Override
    public final String getTempPath(final String url)
    {
        if (currentCache != null)
            return currentCache.getTempPath(url);
        return "";
    }

    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so only the file name tells them apart.
     */
    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning true from onUnbind below asks the system to call onRebind for later binds.
        return new ServiceBinder<>(this);
    }

    /**
     * Steps run in order: broadcastManager before anything broadcasts, the static directory, the
     * notification channel before any foreground notification, the map's status listener, and then
     * the receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        // setDirectory is called on the class, not on one map.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. The channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared emptyCache with a real one. The listener is then
        // set here because the field initializer never sets cacheStatusListener.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache)
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        currentCache.cacheStatusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galberia.gusanishawimbognako.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galberia.gusanishawimbognako.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galberia.gusanishawimbognako.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galberia.gusanishawimbognako.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galberia.gusanishawimbognako.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered receiver starts with an empty name, so no save is blocked by
                // a name left over from before.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as for the saver: no load counts as running yet.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result is handled after this point. Unsaved changes
     * are then saved, and the listeners are detached so the map no longer calls back into this
     * instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver's result for this save arrives after the saver receiver is gone, so
        // lastSaveTime is not updated by it.
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.cacheStatusListener = null;
            currentCache.deleteListener = null;
        }
        // A registered map stays in the static registry without listeners, and activateCache
        // reattaches them if it is picked up again.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE. SET_ITEM and unknown actions do
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.galberia.gusanishawimbognako.AudioCache.action.START"))
        {
            // starting the service is all this action does
        }
        else if (action.equals("com.galberia.gusanishawimbognako.AudioCache.action.SAVE_CACHE"))
        {
            String newFileName = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With neither,
            // switchCache receives a null or empty name and does nothing.
            if ((newFileName == null || newFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                newFileName = currentFileName;
            // With ONLY_IF_CHANGED true, the save happens only when hasUnsavedChanges holds;
            // without it, the save always happens.
            if (!intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges())
                saveCache(newFileName);
        }
        else if (action.equals("com.galberia.gusanishawimbognako.AudioCache.action.LOAD_CACHE"))
        {
            String newFileName = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
            if ((newFileName == null || newFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                newFileName = currentFileName;
            // startLoader ignores an empty name or a file that is already loading.
            startLoader(newFileName);
        }
        else
        {
            // SET_ITEM is excluded here and reaches the return without doing anything.
            if (!action.equals("com.galberia.gusanishawimbognako.AudioCache.action.SET_ITEM"))
                if (action.equals("com.galberia.gusanishawimbognako.AudioCache.action.DOWNLOAD"))
                    download(intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI"),
                            intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY_INTENT")
                    );
                else if (action.equals("com.galberia.gusanishawimbognako.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        // With START_NOT_STICKY a killed service is not restarted with a null intent. Every
        // start intent must carry an action, or getAction().equals fails.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent i)
    {
        super.onTaskRemoved(i);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    /**
     * Only results for the name in savingFileName are handled. Each outcome clears that name so
     * the next save can start, and each starts a queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // Only SAVED moves lastSaveTime. After CANCELLED or ERROR, hasUnsavedChanges stays
                // true, so the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                final Intent intent2 = new Intent();
                intent2.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.galberia.gusanishawimbognako.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent2);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of result. Plain loads come from startLoader and are matched against
     * currentFileName or loadingFileName; MERGE_AND_DELETE loads come from queueLoad and fold
     * another file into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean done = false;
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // In the merge case, the map registered for the loaded file takes in
                // currentCache's entries and becomes current. The loaded file is then deleted,
                // marked not found so queueLoad skips it, and removed from the registry.
                if (intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                    {
                        final AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
                        if (audioCacheMap != null)
                        {
                            audioCacheMap.deleteListener = deleteListener;
                            audioCacheMap.cacheStatusListener = cacheStatusListener;
                            if (audioCacheMap != currentCache && currentCache != null)
                                audioCacheMap.merge(currentCache);
                            currentCache = audioCacheMap;
                            // Registered under currentFileName in place of the old map, so later
                            // lookups for the current file find the merged one. An empty
                            // currentFileName is ignored by registerCache.
                            AudioCacheService.registerCache(currentFileName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onComplete(final boolean b)
                                    {
                                    }
                                }).execute(new String[] { path });
                            }
                            // Marked not found whether or not the file existed.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheRegistry != null)
                                AudioCacheService.cacheRegistry.remove(filename);
                            done = true;
                        }
                    }
                    // LOADED is broadcast only if a merge happened, and the stamp makes the merged
                    // map count as unsaved.
                    if (done)
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFileName))
                {
                    // If no map is registered for the file, activateCache creates an empty one,
                    // and its startLoader call is skipped because loadingFileName still names this
                    // file. The name is cleared only after this step.
                    activateCache(filename, true);
                    if (filename.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                broadcastCancelled(filename);
                loadingFileName = "";
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                // For a merge load, a missing file is only recorded. For a plain load, it is an
                // error if the name matches the load in progress; markNotFound ignores a null
                // name.
                if (intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename == null || !filename.equals(loadingFileName))
                        return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FILENAME");
                // Errors from merge loads are not broadcast.
                if (!intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that
     * finished for a cache file other than the current one. KEY is the URL and PATH is its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.PATH");
                    if (intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is caught and ignored.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending key ends a counted download; for any other key, only
                    // DOWNLOADED is broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        // When the last counted download ends, unsaved changes are saved and the
                        // foreground notification is removed.
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.KEY");
                // A cancellation adds no broadcast of its own here; it only ends a counted
                // download if the key was pending.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.KEY");
                // As with cancellation, only pending keys change the set and the count.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results apply to the current map when AUDIO_CACHE_FILENAME names the current file, or when
     * the current map reports the key as downloaded. DOWNLOADED results for any other file are
     * also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.AUDIO_CACHE_FILENAME");
            // This compares with the file that is current now, not when the download started, so
            // after a switch, results for the old file take the updater path.
            final boolean isCurrentCache = filename != null && filename.equals(currentFileName);
            if ("com.galberia.gusanishawimbognako.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isDownloaded(key)))
                {
                    final String path = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // A key already in the set is ignored, so repeated DOWNLOADING broadcasts do
                    // not duplicate it.
                    AudioCacheService.this.markPending(key);
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.galberia.gusanishawimbognako.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.galberia.gusanishawimbognako.extra.FROM_URI", key);
                    intent2.putExtra("com.galberia.gusanishawimbognako.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                }
            }
            else if ("com.galberia.gusanishawimbognako.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrentCache || AudioCacheService.this.currentCache.isDownloaded(key))
                    {
                        final String path = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.TO_PATH");
                        // A finished download is pinned and set DOWNLOADED, which stamps
                        // lastChangeTime so the save after the last download writes it.
                        AudioCacheService.this.currentCache.setPinned(key, true);
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY", false))
                        {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.galberia.gusanishawimbognako.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPending would return
                        // false afterwards.
                        final boolean done = isCurrentCache || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (done)
                        {
                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already updated the current map for this key.
                    // The updater gets all of the downloader's extras plus the file name, KEY and
                    // PATH.
                    if (!isCurrentCache)
                    {
                        final String path = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                        {
                            // the download belongs to another cache file, so that file is updated separately
                            final Intent updateIntent = new Intent("com.galberia.gusanishawimbognako.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.galberia.gusanishawimbognako.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.galberia.gusanishawimbognako.extra.KEY", key);
                            updateIntent.putExtra("com.galberia.gusanishawimbognako.extra.PATH", path);
                            // Like the saver, the updater is started with startForegroundService
                            // on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.galberia.gusanishawimbognako.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isDownloaded(key)))
                {
                    // Missing byte counts default to 0. Both are cast to int for setProgress, and
                    // above 2147483647 bytes the cast wraps.
                    final long bytes = intent.getLongExtra("com.galberia.gusanishawimbognako.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.galberia.gusanishawimbognako.extra.TOTAL_BYTES", 0L);
                    String text = "";
                    final String path = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.TO_PATH");
                    if (path != null)
                    {
                        text = path;
                        int startIndex = text.lastIndexOf('/');
                        // Only the file name after the last separator is shown. Without a '/',
                        // the last '\' is used, and without either the whole path is kept.
                        if (startIndex < 0)
                            startIndex = text.lastIndexOf('\\');
                        // Example: for the path "cache/song.tmp" the last '/' is at index 5, so
                        // text becomes "song.tmp", starting at index 6.
                        if (startIndex >= 0)
                            text = path.substring(startIndex + 1);
                    }
                    final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(text).setProgress((int)total, (int)bytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification's
                    // content is updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.galberia.gusanishawimbognako.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isDownloaded(key)))
                {
                    // The entry is set CANCELLED, but the count only drops for the current file or
                    // a pending key.
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.galberia.gusanishawimbognako.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isDownloaded(key)))
                {
                    // The downloader's message is broadcast when it sent one, otherwise a bare
                    // ERROR.
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
                    }
                    else
                        AudioCacheService.this.broadcastError();
                    // The same rule as for cancellation decides whether this error ends a counted
                    // download.
                    if (isCurrentCache || AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
