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

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A player screen: lists the tracks of its playlist, which its playlist manager loads or, on the
 * first start, expands from the playlist's arrays. A tap on a track shows its info.
 * </p>
 */
public class Audioplayer_1581297842_c1111bfe61 extends AppCompatActivity {
  private static final String EXTRAS_PREFIX = "com.galberia.gusanishawimbognako.PlaylistManager.";

  String errorMessage;
  String title = "";
  String trackArtist = "";
  String trackAlbum = "";
  String trackGenre = "";
  String trackLyrics = "";
  String path = "";
  boolean infoLoaded;
  /** The text of the track dialog, made from the track fields by updateTrackView. */
  private String trackText = "";
  private final List<AudioItem> tracks = new ArrayList<AudioItem>();
  private ArrayAdapter<String> adapter;
  private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist_activity);

    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    final ListView trackList = (ListView) findViewById(R.id.track_list);
    trackList.setAdapter(adapter);
    trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));

    final String broadcastPrefix =
      Audioplayer_1581297842_c1111bfe61_PlaylistManager.getActionPrefix() + "broadcast.";
    final IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
    filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
    filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    startService(Audioplayer_1581297842_c1111bfe61_PlaylistManager.createLoadIntent(this,
      getString(R.string.audioplayer_1581297842_c1111bfe61_playlist_file)));
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  /**
   * <p>Shows the progress dialog and looks up the track's tags on a worker thread.</p>
   */
  private void showTrackInfo(final AudioItem item) {
    showDialog(3);

    new Thread(() -> {
      if (!new ResultLoader(item, new Audioplayer_1581297842_c1111bfe61$16(this, item)).load()) {
        runOnUiThread(new Audioplayer_1581297842_c1111bfe61$19(this));
      }
    }).start();
  }

  /**
   * <p>Shows the track's info on the UI thread: its tags, or the item's own fields.</p>
   */
  static void handleResult(final Audioplayer_1581297842_c1111bfe61 screen, final AudioItem item,
    final ResultItem result) {
    if (result.trackInfo != null) {
      screen.runOnUiThread(() ->
        new Audioplayer_1581297842_c1111bfe61$17(screen, item).onTrackInfo(result.trackInfo));
    } else {
      screen.runOnUiThread(new Audioplayer_1581297842_c1111bfe61$18(screen, item));
    }
  }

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

    for (final String field : new String[] {screen.trackArtist, screen.trackAlbum,
      screen.trackGenre, screen.trackLyrics, screen.path}) {
      if (!TextUtils.isEmpty(field)) {
        text.append(field).append('\n');
      }
    }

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
      if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
        expandPlaylist();
      } else {
        showPlaylist();
      }
    }
  }
}
