/*
 * Holds one audio cache entry as plain public fields that callers read and set directly; a new
 * entry has empty paths, status READY, zero progress and no pin.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * An entry of the audio cache: where its file is, how far its download is and whether it is
 * pinned, so that the cache never evicts it.
 * </p>
 */
public class CacheItem {
  public enum CacheStatus {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /**
   * Starts as an empty string rather than null, so a new entry's path can be compared or joined
   * without a null check.
   */
  public String path = "";
  public String tempPath = "";
  public CacheStatus status = CacheStatus.READY;
  public int progress;
  public boolean pinned;

  /**
   * <p>Returns a new entry that has no file and is ready to download.</p>
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
