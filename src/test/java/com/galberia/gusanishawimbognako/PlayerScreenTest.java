/*
 * Drives the two player screens, Audioplayer_1581297841_29b4036068 and
 * Audioplayer_1581297842_c1111bfe61, under Robolectric and checks their track list and track-info
 * feedback. open builds a screen and then runs by hand every IntentService it started, through
 * PlaylistManagerTest.handleIntent. After each service it idles the main looper, so broadcasts
 * reach the screen before the list is read. waitFor and shownMessage poll for results that arrive
 * later. Every opened screen is kept so tearDown can destroy it.
 */
package com.galberia.gusanishawimbognako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Controllers for every screen opened in the current test, in opening order.
   */
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  /** The local broadcast manager outlives the test: its receivers go with the screens. */
  @After
  public void tearDown() {
    screens.forEach(screen -> screen.destroy());
  }

  /** Opens the screen and plays the host for the services that it starts. */
  private ListView open(final Class<? extends Activity> screen) throws Exception {
    screens.add(Robolectric.buildActivity(screen).setup());
    final Activity activity = screens.get(screens.size() - 1).get();
    Intent started;
    // Robolectric records startService calls instead of running them, so they are taken one at a
    // time until none are left. A service started by another service is caught by the same loop.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      // The class comes from the intent's component name and must be an IntentService, or
      // asSubclass throws ClassCastException.
      final IntentService service = (IntentService) Robolectric.buildService(
        Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started).create().get();
      PlaylistManagerTest.handleIntent(service, started);
      // Lets the broadcasts sent by the service reach the screen before the next service or the
      // list is read.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity.findViewById(R.id.track_list);
  }

  private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
    // Polls at most 250 times, 20 ms apart, about five seconds in all, and idles the main looper
    // each round so posted work runs. The final assert fails the test if the condition never held.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private static String shownMessage() {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // Null unless the latest dialog is an AlertDialog that is still showing, so callers check for
    // null before reading the text.
    return dialog instanceof AlertDialog && dialog.isShowing()
      ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
  }

  @Test
  public void firstStartListsTheExpandedPlaylist() throws Exception {
    for (Class<? extends Activity> screen : List.of(
        Audioplayer_1581297841_29b4036068.class, Audioplayer_1581297842_c1111bfe61.class)) {
      final ListView list = open(screen);
      // With no saved playlist, each screen is expected to expand its arrays into three tracks and
      // save them under its simple class name plus ".playlist".
      assertEquals(3, list.getCount());
      assertEquals("Track Three", list.getItemAtPosition(2));
      assertTrue(app.getFileStreamPath(screen.getSimpleName() + ".playlist").isFile());
    }
  }

  /**
   * Writes three tracks into the screen's own .playlist file before opening. They are a local file
   * tagged on the shadow retriever, a web path, and a local path that is never created.
   */
  private void showsTrackInfo(final Class<? extends Activity> screen) throws Exception {
    final File tagged = new File(app.getFilesDir(), "tagged.mp3");
    assertTrue(tagged.createNewFile());
    // The shadow gives these tags only for this exact path.
    ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
    ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
    final Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
      new String[] {tagged.getPath(), "https://example.com/web.mp3", app.getFilesDir() + "/missing.mp3"},
      new String[] {"Tagged", "Web", "Missing"}, new String[] {"d1", "Web track", "d3"},
      new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg"}).build();
    new Playlist.PlaylistFileHandler(playlist).writePlaylist(app, screen.getSimpleName() + ".playlist");
    final ListView list = open(screen);

    list.performItemClick(null, 0, 0);
    waitFor(() -> shownMessage() != null && shownMessage().contains("Tagged Artist\nTagged Album"));

    list.performItemClick(null, 1, 1);
    waitFor(() -> shownMessage() != null && shownMessage().contains("https://example.com/web.mp3"));
    // The web track's dialog must not carry over the tags shown for the first track.
    assertFalse(shownMessage().contains("Tagged Artist"));

    list.performItemClick(null, 2, 2);
    // The missing file gives no dialog; the screen is expected to show the
    // unable_to_get_track_info toast instead.
    waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void songsScreenShowsTrackInfo() throws Exception {
    showsTrackInfo(Audioplayer_1581297841_29b4036068.class);
  }

  @Test
  public void moreSongsScreenShowsTrackInfo() throws Exception {
    showsTrackInfo(Audioplayer_1581297842_c1111bfe61.class);
  }
}
