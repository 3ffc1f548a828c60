/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: load reads a file
 * through a PlaylistFileHandler and checks its age, expand builds a larger playlist from
 * string-array resources, and save writes the current playlist. Every status change goes through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can query it without a service instance. The static currentPlaylist is shared
 * with callers: a successful load or expand replaces it, and expand and save read it. Cancel
 * requests arrive in onStartCommand on the main thread and set flags that the worker checks after
 * loading and around expanding.
 */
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

public class Audioplayer_1581297841_29b4036068_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast name below starts with this prefix followed by "action." or
     * "broadcast.", so receivers can match on it; the extra keys use a shorter package-level
     * prefix and do not.
     */
    private static final String ACTION_PREFIX = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.";
    private static final String ACTION_LOAD = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.galberia.gusanishawimbognako.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galberia.gusanishawimbognako.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.gusanishawimbognako.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.gusanishawimbognako.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the STATUS
	 * key.
	 */
	private static final String STATUS_FILE_NAME = "com.galberia.gusanishawimbognako.Audioplayer_1581297841_29b4036068.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and can be read or set through
	 * the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFileHandler fileHandler;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    public Audioplayer_1581297841_29b4036068_PlaylistManager() {
        super("Audioplayer_1581297841_29b4036068_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, because loadPlaylist tests staleness only when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581297841_29b4036068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, stop, stale file, missing file or I/O error, with the status set
     * accordingly; the handler is stored in the field so onStartCommand and onDestroy can cancel
     * it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFileHandler();
        if (fileHandler == null) return playlist;
        try {
            // Taken before open, so age is measured from when loading began.
            long nowMillis = System.currentTimeMillis();
            fileHandler.open(this, filename);
            // Returns null without changing the status, which stays LOADING; onHandleIntent then
            // decides between cancelled and not loaded.
            if (fileHandler.isCancelled() || fileHandler.isStopped()) return playlist;
            long age = nowMillis - fileHandler.lastModified;
            // Example: maxAge 86,400,000 and a file modified 25 hours ago gives age 90,000,000 >
            // maxAge, so STALE and null; a negative age, a modification time after now, is also
            // treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = fileHandler.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation or sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

	/**
	 * Reads the persisted status, not the instance field, so any component with a context can
	 * query it; UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String statusName = sharedPreferences.getString(STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input reports ERROR_SAVING and an error broadcast that carries the filename,
	 * which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
		// SAVING must be set before writing, because onDestroy skips cancelling the file handler
		// while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistFileHandler(playlist);
		if (fileHandler == null) return;
		try {
			fileHandler.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field and the persisted copy together, so readStatus agrees with this
	 * instance once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus(STATUS, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent =  new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
        getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the worker moves on to
        // the next step.
        editor.commit();
    }

	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent =  new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell which failure occurred; filename
        // and playlist id are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running load is cancelled on destroy, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isStarted() || fileHandler.isRunning())) {
            fileHandler.cancelState = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isFinished())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before validating the filename, so isLoadingOrExpanding is true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel overrides whatever loadPlaylist reported, even a FRESH load:
            // currentPlaylist is left unchanged and an error broadcast is sent instead.
            if (cancelRequested || (fileHandler != null && (fileHandler.isCancelled())) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
				if (playlist != null) {
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				}
				localBroadcastManager.sendBroadcast(loadIntent);
            } else {
                // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING if the handler stopped) tells receivers why nothing was loaded.
                Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(EXTRA_STATUS, status.name());
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(loadIntent);
			}
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared static, so a concurrent setCurrentPlaylist call does not
            // change the source midway through expansion.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist playlist = null;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
            }
            String currentPlaylistId = sourcePlaylist.id;
            // Each id names a string array; the four arrays are passed together to addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set and a filename that is not empty; a null filename passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before reading resources and building, so a cancel that arrives early skips
            // that work.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The constructor takes the source id and title; name, folder, description
                        // and track types are copied from the source playlist here.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.name = sourcePlaylist.name;
                        expander.folder = sourcePlaylist.folder;
                        expander.description = sourcePlaylist.description;
                        expander.trackTypes = sourcePlaylist.trackTypes;
                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked again after building, because onStartCommand or onDestroy may have cancelled
            // the expander while it ran.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // by it.
                AudioService.onPlaylistExpanded(playlist);
                Intent expandIntent = new Intent();
                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(expandIntent);
                // Saving comes after the expanded broadcast, so receivers see EXPANDED first and
                // then SAVING and SAVED or an error.
                if (save) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy; the cancel intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancelRequested is only ever set to true in this class, so later load and expand
			// requests handled by this instance also report cancellation.
			cancelRequested = true;
			if (fileHandler != null) fileHandler.cancelState = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			// Stops the service; onDestroy then repeats the cancellation for a running handler or
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
