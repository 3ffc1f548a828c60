/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. Every request writes
 * its progress status to SharedPreferences, and the static read helpers let other components poll
 * that status without binding to the service. A static current playlist carries state between
 * requests: a successful load or expansion sets it, and later expand and save requests read it. A
 * cancel request is handled in onStartCommand on the main thread, which sets flags and cancels the
 * active file handler or expander while the worker thread is still busy.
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

public class Audioplayer_1581297840_b765cd8094_PlaylistManager extends IntentService {

    /**
     * This prefix is shared by the request actions and the broadcast actions, and getActionPrefix
     * exposes it so receivers can build their intent filters.
     */
    private static final String ACTION_PREFIX = "com.galberia.gusanishawimbognako.Audioplayer_1581297840_b765cd8094.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.galberia.gusanishawimbognako.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.galberia.gusanishawimbognako.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galberia.gusanishawimbognako.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.gusanishawimbognako.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.gusanishawimbognako.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * All requests share one preferences file and one key, so the stored status is always the last
     * status set by whichever request ran most recently.
     */
    private static final String PREFS_NAME = "com.galberia.gusanishawimbognako.Audioplayer_1581297840_b765cd8094.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, and the EXPAND and SAVE branches read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. Once set, cancelled stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileHandler fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1581297840_b765cd8094_PlaylistManager() {
        super("Audioplayer_1581297840_b765cd8094_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns the staleness check in loadPlaylist off.
     * Without this extra, onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581297840_b765cd8094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Handles action LOAD in the provided background thread with the provided parameters.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null without setting a status when the handler was cancelled or stopped during
        // open. A stale file, a missing file or an I/O error also returns null, but each of these
        // sets its own status first.
        Playlist playlist = null;
        this.fileHandler = new Playlist.PlaylistFileHandler();
        if (this.fileHandler != null) {
            try {
                // The time is taken before open, so a file whose lastModified falls after this
                // moment gives a negative age and counts as stale whenever maxAge is above 0.
                long currentTimeMillis = System.currentTimeMillis();
                this.fileHandler.open(this, filename);
                if (!this.fileHandler.isCancelled() && !this.fileHandler.isStopped()) {
                    long age = currentTimeMillis - this.fileHandler.lastModified;
                    // Example: with maxAge 86400000 and a file last modified 90000000 ms before
                    // the request, age exceeds maxAge, so the status becomes STALE and nothing is
                    // read. With maxAge 0 any age is accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.fileHandler.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation, so it is notified even when the load broadcast is later
                    // suppressed.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously on the calling thread, which is the worker thread for every
        // call in this class, so a poller sees the new status before the next step runs.
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    // Sets the status flag for a running playlist manager request and stores it so that the UI can poll it.
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus(PREFS_KEY_STATUS, playlistStatus);
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, playlistStatus.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component. For example,
     * after a load ends in FRESH this returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers choose the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves a playlist with the given filename.
    private void savePlaylist(Playlist playlist, String filename) {
        // Covers a SAVE intent without a filename extra and an EXPAND with save requested and a
        // null filename. Both end in ERROR_SAVING and an error broadcast that carries no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the write, because onDestroy checks for this status and then
        // leaves the file handler running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any handler left over from an earlier load, so a cancel from onStartCommand
        // reaches the handler that is writing.
        this.fileHandler = new Playlist.PlaylistFileHandler(playlist);
        if (this.fileHandler == null) {
            return;
        }
        try {
            this.fileHandler.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Notify listeners that a playlist has been expanded.
    private void broadcastExpanded(final Playlist playlist) {
        // A null playlist sends nothing. Otherwise the expanded playlist becomes the current one
        // before listeners are told, so an EXPAND or SAVE sent in response to this broadcast works
        // on it.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    // Notify listeners that a playlist has been saved.
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Notify listeners that a playlist has been loaded.
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting currentPlaylist here is the only point where a loaded playlist becomes
            // current. loadPlaylist itself does not set it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    // Notify listeners that a playlist could not be loaded.
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status to tell the reason apart, for example STALE or NOT_FOUND. It
        // stays LOADING when the handler was stopped without an error.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries the failure reason. The filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast method can use it
        // without a null check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be blocked in a request,
        // so cancelling here takes effect at once instead of waiting in the queue. The intent is
        // still passed on to super, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileHandler != null) {
                this.fileHandler.cancelState = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a running or started load or expansion is cancelled. A save keeps going.
        if (status == PlaylistStatus.SAVING) {
            // a running save is not cancelled
        } else if (this.fileHandler != null && (this.fileHandler.isRunning() || this.fileHandler.isStarted())) {
            this.fileHandler.cancelState = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
        }
        // This check sits outside the SAVING branch, so a running expander is cancelled even while
        // a save is in progress.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isStarted())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = null;
        Playlist expanded;
        // action is assigned inside this condition, and the later branches reuse it. For a null
        // intent every branch is false and nothing runs.
        if (intent != null && ACTION_LOAD.equals(action = intent.getAction())) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Only report the result if nothing cancelled the load
                if (!this.cancelled
                        && (this.fileHandler == null || !this.fileHandler.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    // A null result that was not cancelled means stale, not found, read error or
                    // stopped handler, and broadcastNotLoaded passes the matching status on.
                    if (loaded != null) {
                        this.broadcastLoaded(loaded, filename);
                        return;
                    } else {
                        broadcastNotLoaded(filename);
                        return;
                    }
                }
                // Reached when any cancel flag is set, even if a playlist was read. The result is
                // then dropped and no load broadcast is sent.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        } else if (intent != null && ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so the whole request works on one playlist even if
            // setCurrentPlaylist is called from another thread meanwhile.
            Playlist current = currentPlaylist;
            String playlistId = null;
            if (current != null) {
                playlistId = current.id;
                // These ids default to 0. All four arrays are later read without checks, and
                // Resources.getStringArray throws Resources.NotFoundException for an id that does
                // not exist, so callers must supply all of them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename forces this to false. A null filename with the flag set
                // still reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // current was already checked above, so only the cancelled flag can send control
                // to the else branch.
                if (!cancelled && current != null) {
                    Resources resources = getResources();
                    expanded = null;
                    if (resources != null) {
                        // Stored in the field before the tracks are built, so onStartCommand and
                        // onDestroy can cancel it while the build runs.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // The expanded playlist keeps the source's id, name, title, artist,
                            // description and artwork.
                            playlistExpander.name = current.name;
                            playlistExpander.title = current.title;
                            playlistExpander.artist = current.artist;
                            playlistExpander.description = current.description;
                            playlistExpander.artwork = current.artwork;
                            // expanded stays null when getResources returns null, which leads to
                            // ERROR_EXPANDING below.
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                // Checked after building, so a cancel that arrives mid-build discards any playlist
                // the expander returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // EXPANDED is set first, then AudioService is notified, then the broadcast
                    // makes the playlist current. An optional save follows, which moves the status
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else {
                // Reached when no current playlist exists, so the error broadcast carries no
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (intent != null && ACTION_SAVE.equals(action)) {
            // Saves whatever is current: the last loaded or expanded playlist, or the one set
            // through setCurrentPlaylist. A null current playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (intent != null && ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
}
