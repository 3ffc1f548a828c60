/*
 * Names what a cache owner offers: per-key setters for progress, status and pin that match
 * AudioCacheMap's setters, download requests by URL, loading and switching the cache file, and
 * lookups of an entry, its state and its paths.
 */
package com.galberia.gusanishawimbognako;

import android.app.PendingIntent;

/**
 * <p>
 * Controls the audio cache: its downloads, its entries and the file that it is saved to.
 * </p>
 */
public interface AudioCacheController {
  void setItemProgress(String key, int progress);

  void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

  void setItemStatus(String key, CacheItem.CacheStatus status);

  void setItemPinned(String key, boolean pinned);

  boolean enqueueDownload(String url);

  /**
   * Unlike enqueueDownload, which takes only the URL, this call also carries clobber, autoplay and
   * a PendingIntent.
   */
  boolean download(String url, boolean clobber, boolean autoplay, PendingIntent pendingIntent);

  String getCacheDirectory();

  void queueLoad(String newFileName);

  void setCurrentFile(String filename);

  CacheItem getCacheItem(String key);

  boolean isDownloaded(String url);

  boolean hasCacheEntry(String url);

  String getCachedPath(String url);

  String getTempPath(String url);
}
