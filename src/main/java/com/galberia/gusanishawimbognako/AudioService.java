/*
 * Static holder of the latest playlist: whichever of onPlaylistLoaded or onPlaylistExpanded ran
 * last wins, and volatile lets other threads read it without locking.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * Receives the playlists that the playlist managers load and expand, and keeps the last one.
 * </p>
 */
final class AudioService {
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(final Playlist loadedPlaylist) {
    playlist = loadedPlaylist;
  }

  static void onPlaylistExpanded(final Playlist expandedPlaylist) {
    playlist = expandedPlaylist;
  }
}
