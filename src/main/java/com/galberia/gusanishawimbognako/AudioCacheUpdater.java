/*
 * Records a finished download into a named cache on an IntentService worker thread, running as a
 * foreground service. It uses the map that AudioCacheService has registered under the name. If
 * there is none, it loads the saved file, or starts an empty map of the default size when no file
 * exists. A registered map is changed in place and then saved, so the map in memory and its file
 * agree afterwards.
 */
package com.galberia.gusanishawimbognako;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * SET_DOWNLOADED: writes a download into a cache file other than the current one. The entry KEY
 * of the cache AUDIO_CACHE_FILENAME (the registered map, else the saved file) becomes pinned and
 * DOWNLOADED at PATH, and the cache is saved. It then broadcasts SAVED, or ERROR, with the
 * request's extras. It is started as a foreground service.
 * </p>
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename =
      intent.getStringExtra("com.galberia.gusanishawimbognako.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.galberia.gusanishawimbognako.extra.KEY");
    final File file = getFileStreamPath(filename);
    String result = "ERROR";

    try {
      AudioCacheMap cache = AudioCacheService.getCache(filename);

      if (cache == null) {
        // When no file exists, a fresh map is used, so the first update for a new name creates the
        // file.
        cache = file.isFile()
          ? AudioCacheMap.load(file, AudioCacheService.defaultCacheSize())
          : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      }

      cache.setPath(key, intent.getStringExtra("com.galberia.gusanishawimbognako.extra.PATH"));
      // The entry is pinned before it is marked DOWNLOADED, so anything told of the status change
      // sees an entry that eviction skips.
      cache.setPinned(key, true);
      cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      cache.save(file);
      result = "SAVED";
    } catch (final IOException e) {
      e.printStackTrace();
    }

    final Intent broadcast =
      new Intent("com.galberia.gusanishawimbognako.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the request, so receivers get KEY, PATH and
    // AUDIO_CACHE_FILENAME back.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
