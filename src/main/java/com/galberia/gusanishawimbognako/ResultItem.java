/*
 * Wraps a lookup result; a null trackInfo marks a network track with no local tags, not a failure.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * What a lookup of a track found: its tags, or {@code null} when the track has no local file to
 * read.
 * </p>
 */
public class ResultItem {
  public final TrackInfo trackInfo;

  public ResultItem(final TrackInfo trackInfo) {
    this.trackInfo = trackInfo;
  }
}
