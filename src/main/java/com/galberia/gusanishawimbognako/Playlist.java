/*
 * Models a playlist as public metadata fields plus an ordered track list, with two helpers that
 * produce one. PlaylistFileHandler reads or writes it as a single JSON object in the app's private
 * files. open must run before readPlaylist to locate the file and record its time, and
 * writePlaylist needs a handler built with a playlist. PlaylistExpander collects metadata and
 * tracks, and build copies them into a new Playlist. Both helpers report progress through a shared
 * Phase value and can be cancelled from another thread through volatile fields.
 */
package com.galberia.gusanishawimbognako;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A playlist: its metadata and its tracks. It is stored in the app's private files as a JSON
 * object.
 * </p>
 */
public class Playlist {
  public String id;
  public String title;
  public String name;
  public String artist;
  public String album;
  public String genre;
  public String artwork;
  public String description;
  public String folder;
  public String trackTypes;
  /**
   * Final but mutable: readers and builders add to this list rather than replacing it.
   */
  public final List<AudioItem> tracks = new ArrayList<AudioItem>();

  /**
   * <p>The steps that a file handler or an expander goes through.</p>
   */
  private enum Phase {
    IDLE, STARTED, RUNNING, FINISHED, STOPPED
  }

  /**
   * <p>
   * Reads a playlist from, or writes one to, a file in the app's private files. A cancel ends a
   * running read.
   * </p>
   */
  public static class PlaylistFileHandler {
    public enum CancelState {
      NONE, CANCELLED
    }

    /**
     * Set from another thread to end a running read; readPlaylist checks it before each track.
     */
    public volatile CancelState cancelState = CancelState.NONE;
    /**
     * <p>The modification time of the opened file, in milliseconds since the epoch.</p>
     */
    public long lastModified;
    /**
     * Volatile so a thread polling isStarted, isRunning or isStopped sees the latest phase.
     */
    private volatile Phase phase = Phase.IDLE;
    private final Playlist playlist;
    private File file;

    public PlaylistFileHandler() {
      // A handler made here is for reading; writePlaylist needs the playlist given to the other
      // constructor.
      this(null);
    }

    public PlaylistFileHandler(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * <p>Opens the file with the given name for reading.</p>
     *
     * @throws FileNotFoundException if there is no such file
     */
    public void open(final Context context, final String filename) throws IOException {
      // Resolves the name inside the app's private files directory; nothing is opened yet.
      file = context.getFileStreamPath(filename);

      if (!file.isFile()) {
        // Marks the handler stopped before throwing, so pollers see the failure.
        phase = Phase.STOPPED;
        throw new FileNotFoundException(file.getPath());
      }

      // Recorded at open, before any read takes place.
      lastModified = file.lastModified();
      phase = Phase.STARTED;
    }

    /**
     * <p>Reads the opened file. Returns {@code null} if the read was cancelled.</p>
     */
    public Playlist readPlaylist(final Context context) throws IOException {
      // Relies on open having succeeded first, since open sets the file field.
      phase = Phase.RUNNING;

      // The whole file is read into one buffer sized from its length, then decoded as UTF-8.
      final byte[] bytes = new byte[(int) file.length()];

      try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
        in.readFully(bytes);

        final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        final Playlist result = new Playlist();
        // optString with a null fallback turns an absent key into null instead of an empty string.
        result.id = json.optString("id", null);
        result.title = json.optString("title", null);
        result.name = json.optString("name", null);
        result.artist = json.optString("artist", null);
        result.album = json.optString("album", null);
        result.genre = json.optString("genre", null);
        result.artwork = json.optString("artwork", null);
        result.description = json.optString("description", null);
        result.folder = json.optString("folder", null);
        result.trackTypes = json.optString("trackTypes", null);
        // getJSONArray throws when tracks is absent, so such a file fails with an IOException
        // instead of giving an empty playlist.
        final JSONArray tracks = json.getJSONArray("tracks");

        for (int i = 0; i < tracks.length(); i++) {
          // Checked once per track, so a cancel takes effect between tracks; the partly built
          // result is dropped and null is returned.
          if (isCancelled()) {
            phase = Phase.STOPPED;
            return null;
          }

          final JSONObject track = tracks.getJSONObject(i);
          // Each track uses the same four keys that writePlaylist writes.
          result.tracks.add(new AudioItem(track.optString("title", null),
            track.optString("path", null), track.optString("description", null),
            track.optString("type", null)));
        }

        phase = Phase.FINISHED;

        return result;
      } catch (final JSONException e) {
        phase = Phase.STOPPED;
        throw new IOException(e);
      }
    }

    /**
     * <p>Writes the playlist to the file with the given name.</p>
     */
    public void writePlaylist(final Context context, final String filename) throws IOException {
      phase = Phase.RUNNING;

      // MODE_PRIVATE replaces any earlier content of the file.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        final JSONObject json = new JSONObject();
        // Android's org.json removes the key when put gets null, so null fields are left out of
        // the file and come back as null on read.
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("name", playlist.name);
        json.put("artist", playlist.artist);
        json.put("album", playlist.album);
        json.put("genre", playlist.genre);
        json.put("artwork", playlist.artwork);
        json.put("description", playlist.description);
        json.put("folder", playlist.folder);
        json.put("trackTypes", playlist.trackTypes);
        final JSONArray tracks = new JSONArray();

        for (final AudioItem item : playlist.tracks) {
          tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
            .put("description", item.description).put("type", item.type));
        }

        json.put("tracks", tracks);
        // Written as UTF-8, the charset that readPlaylist decodes with.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        phase = Phase.FINISHED;
      } catch (final JSONException e) {
        phase = Phase.STOPPED;
        throw new IOException(e);
      }
    }

    public boolean isCancelled() {
      return cancelState == CancelState.CANCELLED;
    }

    /**
     * <p>Returns whether the handler stopped on a failure or a cancel.</p>
     */
    public boolean isStopped() {
      return phase == Phase.STOPPED;
    }

    /**
     * <p>Returns whether a file is open and not yet read.</p>
     */
    public boolean isStarted() {
      return phase == Phase.STARTED;
    }

    public boolean isRunning() {
      return phase == Phase.RUNNING;
    }
  }

  /**
   * <p>
   * Builds a playlist with the given id and title, its metadata and the tracks added to it.
   * </p>
   */
  public static class PlaylistExpander {
    public String id;
    public String title;
    public String name;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public String description;
    public String folder;
    public String trackTypes;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Starts at STARTED, not IDLE: a new expander counts as started until addTracks runs.
     */
    private volatile Phase phase = Phase.STARTED;
    /**
     * Volatile so that cancel, called from another thread, is seen by the loop in addTracks.
     */
    private volatile boolean cancelled;

    public PlaylistExpander(final String id, final String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * <p>
     * Adds one track per file, with the title, description and type at the same index. A cancel
     * stops the adding.
     * </p>
     */
    public PlaylistExpander addTracks(final String[] files, final String[] titles,
      final String[] descriptions, final String[] trackTypes) {
      // The four arrays are read at the same index, so titles, descriptions and trackTypes need at
      // least as many entries as files.
      phase = Phase.RUNNING;

      // The flag is tested before each track: a cancel after three of ten files keeps those three
      // and adds no more.
      for (int i = 0; (i < files.length) && !cancelled; i++) {
        tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
      }

      // Any cancel seen by this point gives STOPPED, even one that came after the last track was
      // added.
      phase = cancelled ? Phase.STOPPED : Phase.FINISHED;

      // Returns itself, so addTracks can be chained with build.
      return this;
    }

    public Playlist build() {
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.title = title;
      playlist.name = name;
      playlist.artist = artist;
      playlist.album = album;
      playlist.genre = genre;
      playlist.artwork = artwork;
      playlist.description = description;
      playlist.folder = folder;
      playlist.trackTypes = trackTypes;
      // Copies the track references into the playlist's own list, so later addTracks calls do not
      // change a playlist already built.
      playlist.tracks.addAll(tracks);

      return playlist;
    }

    public void cancel() {
      // Only sets the flag; a running addTracks sees it before its next track.
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /**
     * <p>Returns whether the expander was made and has not yet begun adding tracks.</p>
     */
    public boolean isStarted() {
      return phase == Phase.STARTED;
    }

    public boolean isRunning() {
      return phase == Phase.RUNNING;
    }

    public boolean isFinished() {
      return phase == Phase.FINISHED;
    }
  }
}
