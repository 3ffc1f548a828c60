/*
 * On create, it registers a local receiver for the manager's three playlist broadcasts and asks
 * the manager to load the playlist file. PLAYLIST_NOT_LOADED leads to an expand request with the
 * array resource ids; the other two list the manager's current playlist. A tap runs ResultLoader
 * on a new thread, and ResultForwarder hands the result to handleResult, which moves to the UI
 * thread and fills the track fields through TrackInfoFiller or EmptyTrackInfoShower. Both close
 * the progress dialog (id 3), build the text with applyTrackInfo and show the info dialog (id 2).
 * TrackInfoFailure closes the progress and shows a toast when load returns false.
 */
package com.galberia.gusanishawimbognako;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A player screen: lists the tracks of its playlist, which its playlist manager loads or, on the
 * first start, expands from the playlist's arrays. A tap on a track shows its info.
 * </p>
 */
public class Audioplayer_1581297841_29b4036068 extends AppCompatActivity {
  /**
   * Extra keys are this fixed prefix plus names such as "extra.FILES_RES_ID", while the action
   * names come from the manager's getActionPrefix.
   */
  private static final String EXTRAS_PREFIX = "com.galberia.gusanishawimbognako.PlaylistManager.";

  /**
   * Set by ResultForwarder.onError for codes -3 and -1, possibly from the lookup's thread.
   */
  String errorMessage;
  /**
   * The track fields start empty and are all overwritten by each filler before applyTrackInfo
   * joins them.
   */
  String trackFileName = "";
  String trackTitle = "";
  String trackArtist = "";
  String trackAlbum = "";
  String trackYear = "";
  String trackDescription = "";
  /**
   * Set true once any track's info is shown; nothing in this class sets it back.
   */
  boolean trackInfoShown;
  /** The text of the track info dialog, made from the track fields by applyTrackInfo. */
  private String trackInfoText = "";
  /**
   * Kept so that hideProgress can dismiss the dialog onCreateDialog made; null when none was made
   * or after hideProgress.
   */
  private ProgressDialog progressDialog;
  /**
   * tracks and adapter are filled in step by showPlaylist, so a list position is the same index in
   * tracks.
   */
  private final List<AudioItem> tracks = new ArrayList<AudioItem>();
  private ArrayAdapter<String> adapter;
  private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist_activity);

    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    final ListView trackList = findViewById(R.id.track_list);
    trackList.setAdapter(adapter);
    // The clicked position indexes tracks directly, which relies on that matching order.
    trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));

    final String broadcastPrefix =
      Audioplayer_1581297841_29b4036068_PlaylistManager.getActionPrefix() + "broadcast.";
    // The filter matches the manager's action prefix plus "broadcast." and the outcome name, and
    // it also needs the DEFAULT category on the broadcast.
    final IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
    filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
    filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load request is sent, so the reply cannot arrive
    // before the receiver exists.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    // A load is requested on every create; expansion happens only when the reply is
    // PLAYLIST_NOT_LOADED.
    startService(Audioplayer_1581297841_29b4036068_PlaylistManager.createLoadIntent(this,
      getString(R.string.audioplayer_1581297841_29b4036068_playlist_file)));
  }

  @Override
  public void onDestroy() {
    // The receiver is unregistered before super.onDestroy, so no later broadcast reaches this
    // screen.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  /**
   * <p>Shows the progress dialog and looks up the track's tags on a worker thread.</p>
   */
  private void showTrackInfo(final AudioItem item) {
    // showDialog(3) reaches onCreateDialog, which makes the indeterminate progress dialog and
    // stores it in progressDialog.
    showDialog(3);

    // The lookup runs off the UI thread; results return through ResultForwarder, and a false
    // return from load posts TrackInfoFailure to the UI thread.
    new Thread(() -> {
      if (!new ResultLoader(item, new ResultForwarder(this, item)).load()) {
        runOnUiThread(new TrackInfoFailure(this));
      }
    }).start();
  }

  /**
   * <p>Shows the track's info on the UI thread: its tags, or the item's own fields.</p>
   */
  void handleResult(final AudioItem item, final ResultItem result) {
    // The filler is chosen by whether trackInfo is null; TrackInfoFiller also handles null but
    // only gets non-null here.
    if (result.trackInfo != null) {
      runOnUiThread(() ->
        new TrackInfoFiller(this, item).onTrackInfo(result.trackInfo));
    } else {
      runOnUiThread(new EmptyTrackInfoShower(this, item));
    }
  }

  void hideProgress() {
    // The null check makes repeated calls do nothing once the first has cleared the field.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * <p>Makes the track info dialog's text from the track fields.</p>
   */
  void applyTrackInfo() {
    final StringBuilder text = new StringBuilder();

    // Lines go in this order: title, artist, album, year, description, file name;
    // TextUtils.isEmpty skips null and empty fields, e.g. title "Song", description "Intro" and
    // file "a.mp3" give "Song\nIntro\na.mp3".
    for (final String field : new String[] {trackTitle, trackArtist, trackAlbum, trackYear,
      trackDescription, trackFileName}) {
      if (!TextUtils.isEmpty(field)) {
        text.append(field).append('\n');
      }
    }

    // trim drops the final newline; when every field is empty, the text is empty.
    trackInfoText = text.toString().trim();
    // The dialog is made anew with this text the next time it is shown.
    removeDialog(2);
  }

  void refreshViews() {
    adapter.notifyDataSetChanged();
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Id 3 is the indeterminate progress dialog and id 2 the info dialog; other ids go to the
    // superclass.
    if (id == 3) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setIndeterminate(true);

      return progressDialog;
    } else if (id == 2) {
      return new AlertDialog.Builder(this)
        .setTitle(TextUtils.isEmpty(trackTitle) ? getTitle() : trackTitle)
        .setMessage(trackInfoText)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    }

    return super.onCreateDialog(id);
  }

  /**
   * <p>Lists the tracks of the manager's current playlist.</p>
   */
  private void showPlaylist() {
    final Playlist playlist = Audioplayer_1581297841_29b4036068_PlaylistManager.getCurrentPlaylist();
    // Both lists are cleared first, so a reply with no current playlist leaves an empty list
    // rather than stale tracks.
    tracks.clear();
    adapter.clear();

    // A null current playlist shows nothing, keeping tracks and adapter both empty.
    if (playlist != null) {
      tracks.addAll(playlist.tracks);

      for (final AudioItem item : tracks) {
        adapter.add(item.title);
      }
    }
  }

  /**
   * <p>
   * Sends the manager an expansion of a new playlist with the playlist's arrays, saved to the
   * playlist file.
   * </p>
   */
  private void expandPlaylist() {
    // A playlist built from the class name and the screen's title becomes the current one before
    // the expand request is sent.
    Audioplayer_1581297841_29b4036068_PlaylistManager.setCurrentPlaylist(
      new Playlist.PlaylistExpander("Audioplayer_1581297841_29b4036068", getTitle().toString()).build());

    final Intent intent = new Intent(
      Audioplayer_1581297841_29b4036068_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
      this, Audioplayer_1581297841_29b4036068_PlaylistManager.class);
    intent.putExtra(EXTRAS_PREFIX + "extra.FILES_RES_ID",
      R.array.audioplayer_1581297841_29b4036068_files);
    intent.putExtra(EXTRAS_PREFIX + "extra.TITLES_RES_ID",
      R.array.audioplayer_1581297841_29b4036068_titles);
    intent.putExtra(EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID",
      R.array.audioplayer_1581297841_29b4036068_descriptions);
    intent.putExtra(EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID",
      R.array.audioplayer_1581297841_29b4036068_track_types);
    // The file name is the same one given to the load request in onCreate, passed with
    // SAVE_AFTER_EXPANDING true.
    intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME",
      getString(R.string.audioplayer_1581297841_29b4036068_playlist_file));
    intent.putExtra(EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  /**
   * <p>Receives the playlist manager's broadcasts.</p>
   */
  private final class PlaylistReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Any other action, LOADED or EXPANDED, refreshes the list from the manager's current
      // playlist.
      if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
        expandPlaylist();
      } else {
        showPlaylist();
      }
    }
  }

  // Hands a lookup result to the player and keeps the message of errors -3 and -1
  static final class ResultForwarder implements ResultLoader.ResultListener {
    /**
     * Holds the screen for as long as the lookup keeps this forwarder.
     */
    final Audioplayer_1581297841_29b4036068 outer;
    final AudioItem item;

    ResultForwarder(
      final Audioplayer_1581297841_29b4036068 outer,
      final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onResult(final ResultItem result) {
      // The lookup's item is passed along with the result so outer knows which item it belongs
      // to.
      outer.handleResult(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
      // Errors with any other code are dropped and leave errorMessage unchanged.
      if (code == -3 || code == -1) {
        outer.errorMessage = message;
      }
    }
  }

  // Fills the track info fields from the received info, or empty ones, and shows the info dialog
  static final class TrackInfoFiller implements TrackInfoCallback {
    final Audioplayer_1581297841_29b4036068 outer;
    final AudioItem item;

    TrackInfoFiller(
      final Audioplayer_1581297841_29b4036068 outer,
      final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

      // The managed progress dialog is removed first; hideProgress then clears the stored
      // reference.
      outer.removeDialog(3);
      outer.hideProgress();

      // The file name and description always come from the item. The year stays empty even when
      // info arrives.
      outer.trackFileName = item.path;
      // A null trackInfo blanks the tag fields instead of keeping the previous track's values.
      if (trackInfo != null) {
        outer.trackTitle = trackInfo.title;
        outer.trackArtist = trackInfo.artist;
        outer.trackAlbum = trackInfo.album;
      } else {
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
      }
      outer.trackYear = "";

      outer.trackDescription = item.description;
      // The fields must be filled before applyTrackInfo reads them, and trackInfoShown must be
      // set before refreshViews.
      outer.applyTrackInfo();
      outer.trackInfoShown = true;
      outer.refreshViews();
      // applyTrackInfo removed the old dialog 2, so this showDialog(2) calls onCreateDialog again
      // with the new title and text.
      outer.showDialog(2);
    }
  }

  // Shows the info dialog with empty track info fields
  static final class EmptyTrackInfoShower implements Runnable {
    final Audioplayer_1581297841_29b4036068 outer;
    final AudioItem item;

    EmptyTrackInfoShower(
      final Audioplayer_1581297841_29b4036068 outer,
      final AudioItem item) {
      super();
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
      // Same steps in the same order as TrackInfoFiller, with the tag fields always blank.
      outer.removeDialog(3);
      outer.hideProgress();
      // Only the file name and description come from the item.
      outer.trackFileName = item.path;
      outer.trackTitle = "";
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
      outer.trackDescription = item.description;
      outer.applyTrackInfo();
      outer.trackInfoShown = true;
      outer.refreshViews();
      outer.showDialog(2);
    }
  }

  // Closes the progress dialog and reports that no track info could be fetched
  static final class TrackInfoFailure implements Runnable {
    final Audioplayer_1581297841_29b4036068 outer;

    TrackInfoFailure(final Audioplayer_1581297841_29b4036068 outer) {
      super();
      this.outer = outer;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.hideProgress();
      // Only the progress closes here; the track fields and dialog 2 keep the previous track's
      // values.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
