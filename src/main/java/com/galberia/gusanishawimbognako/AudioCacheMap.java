/*
 * Keeps the audio cache's entries in a LinkedHashMap in insertion order, so the first entry is the
 * oldest. Every setter goes through entry, which creates a missing entry and then evicts, so
 * setting one key's field can delete another entry's file and call the DeleteListener. Access to
 * items is guarded by this object's monitor. merge holds the other map's lock only while copying,
 * so the two locks are never held together. save and load turn the entries into a JSON array of
 * objects with key, path, tempPath, status, progress and pinned, and back again.
 */
package com.galberia.gusanishawimbognako;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * The entries of the audio cache, by key (the address that a file was downloaded from), oldest
 * first. It holds at most its size: beyond it, the oldest unpinned entry goes and its file is
 * deleted. It is saved to and loaded from a file as a JSON array.
 * </p>
 */
public class AudioCacheMap {
  /**
   * <p>Is told when the cache deleted the file of an evicted entry, and whether that worked.</p>
   */
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean result);
  }

  /** A shared empty map, never used as a working cache. */
  static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);
  /** The folder of the cached files. */
  private static String directory = "";

  /**
   * Both listeners are volatile, so one set on one thread is seen by the thread that evicts or
   * changes a status; either may be null, and every call site checks for that.
   */
  volatile DeleteListener deleteListener;
  volatile StatusListener cacheStatusListener;
  /**
   * The most entries kept; pinned entries are never evicted, so the map holds more than size when
   * pinned entries alone exceed it, e.g. size 2 with three pinned entries keeps all three.
   */
  private final int size;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(final int size, final DeleteListener deleteListener) {
    this.size = size;
    this.deleteListener = deleteListener;
  }

  static void setDirectory(final String newDirectory) {
    directory = newDirectory;
  }

  /**
   * <p>Takes the other map's entries over, replacing entries with the same key.</p>
   */
  public void merge(final AudioCacheMap other) {
    final Map<String, CacheItem> otherItems;

    // The copy is taken under other's lock, which is released before this map's lock is taken
    // below.
    synchronized (other) {
      otherItems = new LinkedHashMap<String, CacheItem>(other.items);
    }

    synchronized (this) {
      // A key already present keeps its place in the order while taking the other map's item,
      // because insertion-ordered LinkedHashMap does not move a re-inserted key; keys new to this
      // map go to the end as the newest.
      items.putAll(otherItems);
      // Evicting once after the whole merge removes this map's oldest unpinned entries before any
      // that were just added.
      evict();
    }
  }

  /**
   * <p>Returns the entry of the key, made and added if there is none.</p>
   */
  private synchronized CacheItem entry(final String key) {
    CacheItem item = items.get(key);

    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
      // With size 0 the fresh unpinned item is itself removed at once yet still returned, so the
      // caller's write does not stay in the map.
      evict();
    }

    return item;
  }

  /**
   * <p>Removes the oldest unpinned entries while there are more than the size.</p>
   */
  private synchronized void evict() {
    final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

    // The loop stops once the count is at most size or every entry has been visited; e.g. size 1
    // with A pinned and B and C unpinned, A is skipped, then B and C go, leaving only A.
    while ((items.size() > size) && iterator.hasNext()) {
      final Map.Entry<String, CacheItem> oldest = iterator.next();

      if (!oldest.getValue().pinned) {
        iterator.remove();
        final String path = oldest.getValue().path;

        // An entry whose path is empty is dropped with no delete and no listener call.
        if (path.length() > 0) {
          // A failed or missing-file delete gives false, which is passed to the listener rather
          // than thrown.
          final boolean result = new File(path).delete();

          if (deleteListener != null) {
            deleteListener.onDeleted(oldest.getKey(), path, result);
          }
        }
      }
    }
  }

  public void setProgress(final String key, final int progress) {
    entry(key).progress = progress;
  }

  public void setProgressStatus(final String key, final int progress,
    final CacheItem.CacheStatus status) {
    // Progress is set before the status, so a listener told of the status change can already read
    // the new progress.
    setProgress(key, progress);
    setStatus(key, status);
  }

  /**
   * <p>Sets the entry's status and, if it changed, tells the status listener.</p>
   */
  public void setStatus(final String key, final CacheItem.CacheStatus status) {
    final CacheItem item = entry(key);

    // Setting the same status again does nothing and does not call the listener.
    if (item.status != status) {
      item.status = status;

      if (cacheStatusListener != null) {
        cacheStatusListener.onStatusChanged(key, status);
      }
    }
  }

  public void setPinned(final String key, final boolean pinned) {
    entry(key).pinned = pinned;
  }

  public void setPath(final String key, final String path) {
    entry(key).path = path;
  }

  public synchronized boolean hasEntry(final String key) {
    return items.containsKey(key);
  }

  /**
   * <p>Returns the key's entry, or an empty one if there is none.</p>
   */
  public synchronized CacheItem getItem(final String key) {
    final CacheItem item = items.get(key);

    // The empty item for a missing key is not added, so reading never creates entries or evicts,
    // unlike the setters.
    return (item != null) ? item : CacheItem.empty();
  }

  public CacheItem.CacheStatus getStatus(final String key) {
    return getItem(key).status;
  }

  public boolean isDownloaded(final String key) {
    return getStatus(key) == CacheItem.CacheStatus.DOWNLOADED;
  }

  public String getCachedPath(final String key) {
    return getItem(key).path;
  }

  public String getTempPath(final String key) {
    return getItem(key).tempPath;
  }

  /**
   * <p>
   * Returns a new path in the cache folder that no file has, and keeps it as the key's temporary
   * path. No file is made.
   * </p>
   */
  public String createTempPath(final String key) {
    File file;

    // Random UUID names make a clash unlikely; the exists check draws again if one still happens.
    do {
      file = new File(getDirectory(), UUID.randomUUID().toString());
    } while (file.exists());

    // Recording tempPath goes through entry, so it can create an entry and evict like any setter.
    entry(key).tempPath = file.getPath();

    return file.getPath();
  }

  public String getDirectory() {
    return directory;
  }

  /**
   * <p>Writes the entries to the given file.</p>
   */
  public synchronized void save(final File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      final JSONArray json = new JSONArray();

      for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
        final CacheItem item = entry.getValue();
        // Entries are written in map order, and load puts them back in array order, so the
        // oldest-first order survives a save and load.
        json.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
          .put("tempPath", item.tempPath).put("status", item.status.name())
          .put("progress", item.progress).put("pinned", item.pinned));
      }

      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    } catch (final JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * <p>Reads a map of the given size from the given file.</p>
   */
  public static AudioCacheMap load(final File file, final int size) throws IOException {
    // The buffer is sized from the file's length up front, and readFully fills exactly that many
    // bytes or throws.
    final byte[] bytes = new byte[(int) file.length()];

    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(bytes);

      // A malformed file or a missing field becomes an IOException below; an unknown status name
      // makes valueOf throw IllegalArgumentException, which is not caught here.
      final JSONArray json = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
      // The loaded map has no delete listener, and entries go straight into items without entry,
      // so no eviction runs while loading even if the file holds more than size entries; the next
      // new key evicts.
      final AudioCacheMap map = new AudioCacheMap(size, null);

      for (int i = 0; i < json.length(); i++) {
        final JSONObject object = json.getJSONObject(i);
        final CacheItem item = CacheItem.empty();
        item.path = object.getString("path");
        item.tempPath = object.getString("tempPath");
        item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
        item.progress = object.getInt("progress");
        item.pinned = object.getBoolean("pinned");
        map.items.put(object.getString("key"), item);
      }

      return map;
    } catch (final JSONException e) {
      throw new IOException(e);
    }
  }
}
