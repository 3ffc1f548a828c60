/*
 * Immutable track record: title, path, description and type are set once; the players list titles
 * and show the path and description as track info.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * A track of a playlist.
 * </p>
 */
public class AudioItem {
  public final String title;
  public final String path;
  public final String description;
  public final String type;

  public AudioItem(final String title, final String path, final String description,
    final String type) {
    this.title = title;
    this.path = path;
    this.description = description;
    this.type = type;
  }
}
