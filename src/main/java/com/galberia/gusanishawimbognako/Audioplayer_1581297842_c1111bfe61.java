/*
 * Follows the same flow as the other player screen, but through static helpers that take the
 * screen: handleResult, resetTrackFields, updateTrackView and showTrackDialogs. The info dialog's
 * title is the item's title rather than a tag, and its text joins artist, album, genre, lyrics and
 * path. The progress dialog is not kept in a field, so removeDialog(3) is what closes it. The two
 * fillers call showTrackDialogs at different points, but both remove dialog 2 before
 * showDialog(2), so onCreateDialog always rebuilds it from the latest fields.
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
public class Audioplayer_1581297842_c1111bfe61 extends AppCompatActivity {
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
   * Holds the tapped item's title and serves as dialog 2's title; an empty value falls back to the
   * screen's title.
   */
  String title = "";
  String trackArtist = "";
  String trackAlbum = "";
  String trackGenre = "";
  String trackLyrics = "";
  String path = "";
  /**
   * Cleared by resetTrackFields and set true by both fillers once the text is built.
   */
  boolean infoLoaded;
  /** The text of the track dialog, made from the track fields by updateTrackView. */
  private String trackText = "";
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
      Audioplayer_1581297842_c1111bfe61_PlaylistManager.getActionPrefix() + "broadcast.";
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
    startService(Audioplayer_1581297842_c1111bfe61_PlaylistManager.createLoadIntent(this,
      getString(R.string.audioplayer_1581297842_c1111bfe61_playlist_file)));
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
    // onCreateDialog makes an indeterminate ProgressDialog for id 3 and keeps no reference, so it
    // can only be closed by id.
    showDialog(3);

    // The lookup runs off the UI thread; a false return from load posts TrackInfoFailure to the UI
    // thread.
    new Thread(() -> {
      if (!new ResultLoader(item, new ResultForwarder(this, item)).load()) {
        runOnUiThread(new TrackInfoFailure(this));
      }
    }).start();
  }

  /**
   * <p>Shows the track's info on the UI thread: its tags, or the item's own fields.</p>
   */
  static void handleResult(final Audioplayer_1581297842_c1111bfe61 screen, final AudioItem item,
    final ResultItem result) {
    // Static, so the screen comes as a parameter; the filler is chosen by whether trackInfo is
    // null.
    if (result.trackInfo != null) {
      screen.runOnUiThread(() ->
        new TrackInfoFiller(screen, item).onTrackInfo(result.trackInfo));
    } else {
      screen.runOnUiThread(new EmptyTrackInfoShower(screen, item));
    }
  }

  /**
   * Both fillers call this first, so nothing from the previous track survives into the new text.
   */
  static void resetTrackFields(final Audioplayer_1581297842_c1111bfe61 screen) {
    screen.title = "";
    screen.trackArtist = "";
    screen.trackAlbum = "";
    screen.trackGenre = "";
    screen.trackLyrics = "";
    screen.path = "";
    screen.infoLoaded = false;
  }

  /**
   * <p>Makes the track dialog's text from the track fields.</p>
   */
  static void updateTrackView(final Audioplayer_1581297842_c1111bfe61 screen) {
    final StringBuilder text = new StringBuilder();

    // Lines go in this order: artist, album, genre, lyrics, path; the title is left out because it
    // is the dialog's title, e.g. artist "X" and path "a.mp3" give "X\na.mp3".
    for (final String field : new String[] {screen.trackArtist, screen.trackAlbum,
      screen.trackGenre, screen.trackLyrics, screen.path}) {
      if (!TextUtils.isEmpty(field)) {
        text.append(field).append('\n');
      }
    }

    // trim drops the final newline; when every field is empty, the message is empty.
    screen.trackText = text.toString().trim();
  }

  /**
   * <p>Drops the previous track's dialog, so that the next showDialog(2) makes it anew.</p>
   */
  static void showTrackDialogs(final Audioplayer_1581297842_c1111bfe61 screen) {
    screen.removeDialog(2);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Id 3 is the indeterminate progress dialog and id 2 the info dialog; other ids go to the
    // superclass.
    if (id == 3) {
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setIndeterminate(true);

      return progressDialog;
    } else if (id == 2) {
      return new AlertDialog.Builder(this)
        .setTitle(TextUtils.isEmpty(title) ? getTitle() : title)
        .setMessage(trackText)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    }

    return super.onCreateDialog(id);
  }

  /**
   * <p>Lists the tracks of the manager's current playlist.</p>
   */
  private void showPlaylist() {
    final Playlist playlist = Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist();
    // Both lists are cleared first, so a reply with no current playlist leaves an empty list
    // rather than stale tracks.
    tracks.clear();
    adapter.clear();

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
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(
      new Playlist.PlaylistExpander("Audioplayer_1581297842_c1111bfe61", getTitle().toString()).build());

    final Intent intent = new Intent(
      Audioplayer_1581297842_c1111bfe61_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
      this, Audioplayer_1581297842_c1111bfe61_PlaylistManager.class);
    intent.putExtra(EXTRAS_PREFIX + "extra.FILES_RES_ID",
      R.array.audioplayer_1581297842_c1111bfe61_files);
    intent.putExtra(EXTRAS_PREFIX + "extra.TITLES_RES_ID",
      R.array.audioplayer_1581297842_c1111bfe61_titles);
    intent.putExtra(EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID",
      R.array.audioplayer_1581297842_c1111bfe61_descriptions);
    intent.putExtra(EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID",
      R.array.audioplayer_1581297842_c1111bfe61_track_types);
    // The file name is the same one given to the load request in onCreate, passed with
    // SAVE_AFTER_EXPANDING true.
    intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME",
      getString(R.string.audioplayer_1581297842_c1111bfe61_playlist_file));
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

  /**
   * Result listener that passes a result for one item back to the outer class.
   */
  static final class ResultForwarder
  implements ResultLoader.ResultListener {

      final Audioplayer_1581297842_c1111bfe61 outer;
      final AudioItem item;

      ResultForwarder(Audioplayer_1581297842_c1111bfe61 outer, 
                        AudioItem item)
      {
          this.outer = outer;
          this.item = item;
      }

      @Override
      public final void onResult(ResultItem result)
      {
          // The item travels with the result, so the dialog describes the tapped track even if
          // another lookup is running.
          Audioplayer_1581297842_c1111bfe61.handleResult(outer, item, result);
      }

      @Override
      public final void onError(String message, int code)
      {
          // Only codes -3 and -1 record the message. Other error codes are ignored.
          if(code == -3 || code == -1)
              outer.errorMessage = message;
      }
  }

  /**
   * Fills the track fields from looked-up info for one item and then shows the track dialog.
   */
  static final class TrackInfoFiller
  implements TrackInfoCallback {

      final Audioplayer_1581297842_c1111bfe61 outer;
      final AudioItem item;

      TrackInfoFiller(Audioplayer_1581297842_c1111bfe61 outer, 
              AudioItem item)
      {
          this.outer = outer;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
          // Dialog 3 is removed before the fields are reset. Title and path always come from the
          // item, not from trackInfo.
          outer.removeDialog(3);
          Audioplayer_1581297842_c1111bfe61.resetTrackFields(outer);
          outer.title = item.title;
          // Null info leaves artist, album and genre as empty strings. Lyrics are always cleared.
          if(trackInfo != null)
          {
              outer.trackArtist = trackInfo.artist;
              outer.trackAlbum = trackInfo.album;
              // Genre comes from trackInfo; no year field exists on this screen.
              outer.trackGenre = trackInfo.genre;
          } else
          {
              outer.trackArtist = "";
              outer.trackAlbum = "";
              outer.trackGenre = "";
          }
          outer.trackLyrics = "";
          outer.path = item.path;
          // The text is built only after every field is set, because updateTrackView reads them
          // all at once.
          Audioplayer_1581297842_c1111bfe61.updateTrackView(outer);
          // Set before the dialogs are shown, so showTrackDialogs and dialog 2 see the loaded state.
          outer.infoLoaded = true;
          Audioplayer_1581297842_c1111bfe61.showTrackDialogs(outer);
          // Dialog 2 was removed just before, so this call rebuilds it with the new title and
          // text.
          outer.showDialog(2);
      }
  }

  /**
   * Fallback for when no track info is available: fills fields from the item only.
   */
  static final class EmptyTrackInfoShower
  implements Runnable {

      final Audioplayer_1581297842_c1111bfe61 outer;
      final AudioItem item;

      EmptyTrackInfoShower(Audioplayer_1581297842_c1111bfe61 outer, 
              AudioItem item)
      {
          this.outer = outer;
          this.item = item;
      }

      @Override
      public final void run()
      {
          outer.removeDialog(3);
          Audioplayer_1581297842_c1111bfe61.resetTrackFields(outer);
          // Called before the title and path are set here, unlike the trackInfo callback.
          Audioplayer_1581297842_c1111bfe61.showTrackDialogs(outer);
          outer.title = item.title;
          // Artist, album, genre and lyrics are always empty on this path.
          outer.trackArtist = "";
          outer.trackAlbum = "";
          outer.trackGenre = "";
          outer.trackLyrics = "";
          outer.path = item.path;
          // Calling showTrackDialogs before the fields were set changes nothing in what is shown,
          // since dialog 2 reads trackText only when showDialog(2) rebuilds it.
          Audioplayer_1581297842_c1111bfe61.updateTrackView(outer);
          outer.infoLoaded = true;
          outer.showDialog(2);
      }
  }

  /**
   * Failure path: drops dialog 3 and tells the user.
   */
  static final class TrackInfoFailure
  implements Runnable {

      final Audioplayer_1581297842_c1111bfe61 outer;

      TrackInfoFailure(Audioplayer_1581297842_c1111bfe61 outer)
      {
          this.outer = outer;
      }

      @Override
      public final void run()
      {
          // Only the progress closes here; the track fields and infoLoaded keep the previous
          // track's values.
          outer.removeDialog(3);
          Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }
}
