package com.galberia.gusanishawimbognako;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audioplayer_1581297842_c1111bfe61_PlaylistManager extends IntentService {
  /**
   * Declared before every action constant that concatenates it, because static fields initialize
   * in textual order. Going through getActionPrefix() lets other classes build the same action
   * strings.
   */
  private static final String ACTIONS_PREFIX = getActionPrefix();
  private static final String EXTRAS_PREFIX = "com.galberia.gusanishawimbognako.PlaylistManager.";
  /**
   * Name of the preferences file where setStatus stores the status under the key "STATUS".
   * readStatus reads it back, so static callers can see the status without holding a service
   * instance.
   */
  private static final String PREFERENCES_ID =
    "com.galberia.gusanishawimbognako.Audioplayer_1581297842_c1111bfe61.PlaylistManager";

  /**
   * <p>Defines an intent action to load a playlist. Extras: {@code PlaylistManager.extra.FILENAME},
   * {@code PlaylistManager.extra.MAX_AGE_MILLISECS}.</p>
   */
  private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
  /**
   * <p>Defines the value for the long extra, the maximum age in milliseconds of a loaded playlist
   * file. A value of 0 or less disables the age check.</p>
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * <p>Defines an intent action to save the current playlist to the file referenced in the
   *{@link #EXTRA_FILENAME}.</p>
   */
  private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

  /**
   * Defines an intent action to expand the current playlist with tracks from four string-array
   * resources. Extras: the four *_RES_ID ints, FILENAME and SAVE_AFTER_EXPANDING.
   */
  private static final String ACTION_EXPAND =
    ACTIONS_PREFIX + "action.EXPAND";
  /**
   * <p>Defines the resource ID with values of the files belonging to the playlist.</p>
   */
  private static final String EXTRA_FILES_RES_ID =
    EXTRAS_PREFIX + "extra.FILES_RES_ID";

  /**
   * <p>Defines the resource ID with values of the titles belonging to the playlist.</p>
   */
  private static final String EXTRA_TITLES_RES_ID =
    EXTRAS_PREFIX + "extra.TITLES_RES_ID";

  /**
   * <p>Defines the resource ID with values of the descriptions belonging to the playlist.</p>
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  /**
   * <p>Defines the resource ID with values of the track types belonging to the playlist.</p>
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * <p>Defines a boolean extra parameter to indicate whether the playlist should be saved to a
   * file after its expansion.</p>
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * <p>Defines an intent action to cancel the currently running background task.</p>
   */
  private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

  /**
   * <p>Defines a string extra for a playlist filename extra parameter.</p>
   */
  private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";

  /**
   * <p>Defines a string extra for the status of the playlist manager.</p>
   */
  private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

  /**
   * <p>
   * Defines a string extra for a playlist ID extra parameter.
   * </p>
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Broadcast actions share the action prefix, so receivers filter on the same namespace as the
   * start intents.
   */
  private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
    ACTIONS_PREFIX + "broadcast.";
  /**
   * <p>Intent action to indicate a file has been loaded successfully.</p>
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
    PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";

  /**
   * <p>Intent action to indicate a file hasn't been loaded successfully.</p>
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  /**
   * <p>Intent action to indicate a playlist has been expanded successfully.</p>
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * <p>Intent action to indicate a file has been saved successfully.</p>
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
    PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * <p>
   * Intent action to indicate an error occurred.
   * </p>
   */
  private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

  /**
   * <p>Time to live: 1 day.</p>
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

  /**
   * Static so the playlist outlives each service instance and can be reached by the static getter
   * and setter.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because these fields are written on the worker thread in onHandleIntent and read on
   * the main thread in onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFileHandler fileHandler;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written only in onStartCommand and never reset, so once a cancel arrives it stays true for the
   * rest of this service instance.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * The string names the IntentService worker thread.
   */
  public Audioplayer_1581297842_c1111bfe61_PlaylistManager() {
    super("Audioplayer_1581297842_c1111bfe61_PlaylistManager");
  }

  /**
   * <p>
   * Returns the prefix for action IDs.
   * </p>
   */
  public static String getActionPrefix() {
    return "com.galberia.gusanishawimbognako.Audioplayer_1581297842_c1111bfe61.PlaylistManager.";
  }

  /**
   * <p>
   * Creates and returns an intent to start this service with action ACTION_LOAD and extra
   * EXTRA_FILENAME provided with an argument. The maximum age is set to 0, which disables the age
   * check.
   * </p>
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // Explicit intent for this service. A max age of 0 skips the age check, so any existing file
    // is loaded however old it is.
    final Intent intent = new Intent(ACTION_LOAD, null, context,
      Audioplayer_1581297842_c1111bfe61_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * <p>
   * Loads the current playlist from the file with the given filename.
   * </p>
   *
   * @return the loaded playlist or {@code null} if no fresh playlist file was loaded
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;

    // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it while open and
    // read run.
    fileHandler = new Playlist.PlaylistFileHandler();

    if (fileHandler != null) {
      final PlaylistStatus failureStatus;

      try {
        // The time is taken before open, so time spent opening does not count toward the file's
        // age.
        final long currentTimeMillis = System.currentTimeMillis();

        fileHandler.open(this, filename);

        // Returns null without setting a status. The caller then sees the cancel flag and reports
        // CANCELLED_LOADING.
        if (fileHandler.isCancelled() || fileHandler.isStopped()) {
          return playlist;
        }

        // A negative age means the file's modification time is later than now. The check below
        // treats that as stale.
        final long age = currentTimeMillis - fileHandler.lastModified;

        // Example: with maxAgeMillis 86,400,000 (1 day), a file written 25 h ago has an age of
        // 90,000,000 and is STALE. A max age of 0 or less skips this check.
        if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);

          return playlist;
        }

        playlist = fileHandler.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // Status is set to FRESH before AudioService is notified.
        AudioService.onPlaylistLoaded(playlist);

        return playlist;
      } catch (final FileNotFoundException e) {
        // Must stay before the IOException catch, because FileNotFoundException is a subclass of
        // it.
        failureStatus = PlaylistStatus.NOT_FOUND;
      } catch (final IOException e) {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }

      // Reached only after a caught exception, since every path through the try returns.
      setStatus(failureStatus);
    }

    return playlist;
  }

  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);

    if ((settings != null) && settings.contains("STATUS")) {
      // Only names written by saveStatus are expected here. valueOf throws
      // IllegalArgumentException for any other string.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * <p>
   * Returns the current playlist.
   * </p>
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * <p>
   * Sets the current playlist.
   * </p>
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * <p>Returns whether the service is currently expanding a playlist.</p>
   */
  static boolean isExpanding(final ContextWrapper context) {
    // Reflects the last stored status, not whether a worker thread is actually running.
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * <p>Returns whether the service is currently loading or expanding a playlist.</p>
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * <p>
   * Returns whether the service is currently saving or expanding a playlist.
   * </p>
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * <p>Saves the given playlist. Broadcasts the result of the operation.</p>
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, skips writing and falls through to
    // ERROR_SAVING and an error broadcast.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so that onDestroy sees the SAVING status and leaves this handler
      // uncancelled.
      fileHandler = new Playlist.PlaylistFileHandler(playlist);

      if (fileHandler == null) {
        return;
      }

      try {
        fileHandler.writePlaylist(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // Reached for invalid arguments and after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * <p>Sets the given status and stores it in the preferences.</p>
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first because broadcastError reads this.status.
    this.status = status;

    saveStatus("STATUS", status);
  }

  /**
   * <p>Broadcasts that the playlist has been saved to the given file.</p>
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * <p>
   * Saves the given status in the preferences with the given key.
   * </p>
   */
  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences settings =
      getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);

    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * <p>Expands the given playlist by adding tracks based on the provided resource IDs.</p>
   */
  private Playlist expand(final Playlist playlist, final int filesResId,
    final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
    // A null result makes onHandleIntent report ERROR_EXPANDING.
    if (playlist == null) {
      return null;
    }

    Playlist expandedPlaylist = null;
    final Resources resources = getResources();

    if (resources != null) {
      // Kept in the field so the cancel paths can reach it. Only id and title go to the
      // constructor; the metadata is copied below.
      expander =
        new Playlist.PlaylistExpander(playlist.id, playlist.title);

      if (expander != null) {
        // getStringArray throws Resources.NotFoundException for an unknown ID, including the 0
        // default when an extra is missing.
        final String[] files = resources.getStringArray(filesResId);
        final String[] titles = resources.getStringArray(titlesResId);
        final String[] descriptions = resources.getStringArray(descriptionsResId);
        final String[] trackTypes = resources.getStringArray(trackTypesResId);

        // Reads the volatile field once and uses the local snapshot for every step that follows.
        final Playlist.PlaylistExpander playlistExpander = expander;
        playlistExpander.artwork = playlist.artwork;
        playlistExpander.album = playlist.album;
        playlistExpander.artist = playlist.artist;
        playlistExpander.genre = playlist.genre;

        expandedPlaylist =
          playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
      }
    }

    return expandedPlaylist;
  }

  /**
   * <p>Broadcasts an error with the current status.</p>
   */
  private void broadcastError(final String filename, final String id) {
    // The broadcast carries the current status field, so callers must call setStatus before
    // calling this.
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created here, before any intent is handled, since every broadcast method dereferences it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // doesn't cancel the file handler while saving
    if ((status != PlaylistStatus.SAVING) &&
      (fileHandler != null) &&
      (fileHandler.isStarted() || fileHandler.isRunning())) {
      fileHandler.cancelState =
        Playlist.PlaylistFileHandler.CancelState.CANCELLED;
    }

    // The expander is cancelled whatever the status is, unlike the file handler above.
    if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Stored before validation so that isLoadingOrExpanding reports true at once.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent. createLoadIntent always puts
        // 0.
        final long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

          return;
        }

        final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

        // Checked after loading because a cancelled load returns null without setting a status.
        // This turns it into CANCELLED_LOADING rather than NOT_LOADED.
        if (cancelled ||
          ((fileHandler != null) && fileHandler.isCancelled()) ||
          ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

          return;
        }

        // A null playlist gives a NOT_LOADED broadcast carrying the status set during loading:
        // STALE, NOT_FOUND or ERROR_LOADING.
        broadcastPlaylistLoadedOrNot(filename, loadedPlaylist);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = getCurrentPlaylist();

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

          return;
        }

        final String id = playlist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check. savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        final Playlist expandedPlaylist;

        // A cancel that arrived before this point skips expansion.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);

          return;
        } else {
          expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId,
            trackTypesResId);
        }

        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);

          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(expandedPlaylist);

          broadcastPlaylistExpanded(expandedPlaylist);

          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again after validating the filename, and replaces it with
        // ERROR_SAVING on failure.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives. The worker handles intents one at a
   * time, so a cancel routed through onHandleIntent would wait for the running task. The intent is
   * still queued by super, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;

        if (fileHandler != null) {
          fileHandler.cancelState =
            Playlist.PlaylistFileHandler.CancelState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Stopping triggers onDestroy, which cancels the handler and expander again if they are
        // still active.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * <p>Broadcasts the result of a (successful) expansion.</p>
   */
  private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is replaced before broadcasting, so receivers that call
      // getCurrentPlaylist see the expanded one.
      setCurrentPlaylist(expandedPlaylist);
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * <p>Broadcasts the result of a load operation for the given filename and status.</p>
   */
  private void broadcastPlaylistLoadedOrNot(final String filename,
    final Playlist loadedPlaylist) {
    if (loadedPlaylist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is set before broadcasting, so receivers that call getCurrentPlaylist
      // get the loaded one.
      setCurrentPlaylist(loadedPlaylist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

      broadcastManager.sendBroadcast(intent);
    } else {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status carries the reason the playlist was not loaded.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
    }
  }
}
