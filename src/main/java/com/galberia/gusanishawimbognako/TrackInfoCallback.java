/*
 * Single-method callback that hands over a track's tags, or null when there are none.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * Receives the tags of a track, or {@code null} if there are none.
 * </p>
 */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
