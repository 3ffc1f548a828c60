/*
 * Immutable holder for a track's four tags; any of them may be null when the file lacks that tag.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * The tags of a track.
 * </p>
 */
public class TrackInfo {
  public final String title;
  public final String artist;
  public final String album;
  public final String genre;

  public TrackInfo(final String title, final String artist, final String album,
    final String genre) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }
}
