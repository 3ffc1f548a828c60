/*
 * Exercises the playlist manager services, mostly
 * Audioplayer_1581297842_c1111bfe61_PlaylistManager, by calling their onHandleIntent directly and
 * collecting the local broadcasts they send. handle clears what was collected and registers a
 * receiver for the prefix once. It then runs the intent, idles the main looper so delivery
 * happens, and turns each broadcast into its name plus any STATUS extra. The managers share state
 * through the static current playlist, AudioService.playlist and a stored status, so setUp clears
 * the current playlist before every test.
 */
package com.galberia.gusanishawimbognako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Start of every extra key the managers read or send; a broadcast's outcome is under EXTRA +
   * "STATUS".
   */
  private static final String EXTRA = "com.galberia.gusanishawimbognako.PlaylistManager.extra.";
  /**
   * Requests are PREFIX + "action." + name and replies PREFIX + "broadcast." + name, as intent and
   * listen build them.
   */
  private static final String PREFIX = Audioplayer_1581297842_c1111bfe61_PlaylistManager.getActionPrefix();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts caught by every receiver registered in this test; handle clears it before each
   * request.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * Prefixes that already have a receiver, so each broadcast is collected once and not once per
   * handle call.
   */
  private final java.util.Set<String> listened = new java.util.HashSet<>();
  private Audioplayer_1581297842_c1111bfe61_PlaylistManager manager;

  @Before
  public void setUp() {
    manager = Robolectric.buildService(Audioplayer_1581297842_c1111bfe61_PlaylistManager.class).create().get();
    // The current playlist is static, so without this a playlist left by an earlier test would
    // show up in this one.
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(null);
  }

  private void listen(final String prefix) {
    if (!listened.add(prefix)) {
      return;
    }
    final IntentFilter filter = new IntentFilter();
    // Registers one receiver for the five reply names under this prefix.
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + name);
    }
    // A broadcast matches only if every category it carries is in the filter, so one with none or
    // only DEFAULT is received.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** Handles the intent as the service's worker does and returns the broadcasts it sent. */
  private List<String> handle(final IntentService service, final String prefix, final Intent intent) {
    received.clear();
    listen(prefix);
    handleIntent(service, intent);
    // onHandleIntent has already returned, but LocalBroadcastManager delivers on the main looper,
    // so this idle is what fills received.
    shadowOf(Looper.getMainLooper()).idle();
    final List<String> actions = new ArrayList<>();
    for (Intent each : received) {
      // For example, PREFIX + "broadcast.ERROR" with STATUS "CANCELLED_LOADING" becomes
      // "ERROR:CANCELLED_LOADING", and a broadcast without STATUS is just its name, such as
      // "PLAYLIST_SAVED".
      actions.add(each.getAction().substring(prefix.length() + "broadcast.".length())
        + (each.hasExtra(EXTRA + "STATUS") ? ":" + each.getStringExtra(EXTRA + "STATUS") : ""));
    }
    return actions;
  }

  /** Runs the intent as an IntentService's worker thread does, on this thread. */
  static void handleIntent(final IntentService service, final Intent intent) {
    try {
      // onHandleIntent is protected in IntentService, so it is looked up there and made
      // accessible; invoke still runs the subclass's override.
      final java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      method.setAccessible(true);
      method.invoke(service, intent);
    } catch (ReflectiveOperationException e) {
      // An exception thrown inside onHandleIntent arrives as InvocationTargetException, a
      // ReflectiveOperationException, so it also fails the test.
      throw new AssertionError(e);
    }
  }

  /**
   * The four array resources are found by name: key plus "_files", "_titles", "_descriptions" and
   * "_track_types". getIdentifier returns 0 for a name that does not exist. SAVE_AFTER_EXPANDING
   * is set, and the tests expect PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
   */
  private static Intent expandIntent(final String prefix, final Class<?> cls, final String key, final String filename) {
    final Intent intent = new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), cls);
    final android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
    final String pkg = RuntimeEnvironment.getApplication().getPackageName();
    intent.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(key + "_files", "array", pkg));
    intent.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(key + "_titles", "array", pkg));
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(key + "_descriptions", "array", pkg));
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(key + "_track_types", "array", pkg));
    intent.putExtra(EXTRA + "FILENAME", filename);
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  private Intent intent(final String action, final String filename) {
    // A null filename still adds the FILENAME extra, holding null.
    return new Intent(PREFIX + action, null, app, manager.getClass()).putExtra(EXTRA + "FILENAME", filename);
  }

  private static Playlist playlist(final String id) {
    // Artist and name are set on the expander before build, so the round-trip tests can check that
    // they survive.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title " + id);
    expander.artist = "Artist";
    expander.name = "Name " + id;
    return expander.addTracks(new String[] {"/music/a.mp3"}, new String[] {"A"},
      new String[] {"About A"}, new String[] {"audio/mpeg"}).build();
  }

  private List<String> load(final String filename) {
    // Goes through the manager's own createLoadIntent rather than building the action by hand.
    return handle(manager, PREFIX, Audioplayer_1581297842_c1111bfe61_PlaylistManager.createLoadIntent(app, filename));
  }

  @Test
  public void loadReadsTheFileAndHandsThePlaylistOn() throws Exception {
    new Playlist.PlaylistFileHandler(playlist("p1")).writePlaylist(app, "load.json");

    assertEquals(List.of("PLAYLIST_LOADED"), load("load.json"));
    final Playlist loaded = Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist();
    assertEquals("p1", loaded.id);
    assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    // The loaded playlist must be the very object handed to AudioService.
    assertSame(loaded, AudioService.playlist);
    // A good load leaves FRESH as the stored status.
    assertEquals(PlaylistStatus.FRESH, Audioplayer_1581297842_c1111bfe61_PlaylistManager.readStatus(app));
  }

  @Test
  public void expandAddsTheArraysTracksAndSaves() {
    // Expand works on the current playlist. The result must keep its id and artist and hold three
    // tracks, the second being the array's Track Two.
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(playlist("p2"));

    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, PREFIX,
      expandIntent(PREFIX, manager.getClass(), "audioplayer_1581297842_c1111bfe61", "expanded.json")));
    final Playlist expanded = Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, AudioService.playlist);
    assertEquals("p2", expanded.id);
    assertEquals("Artist", expanded.artist);
    assertEquals(3, expanded.tracks.size());
    assertEquals("Track Two", expanded.tracks.get(1).title);
    assertEquals("https://example.com/more-songs/track2.mp3", expanded.tracks.get(1).path);
    assertTrue(app.getFileStreamPath("expanded.json").isFile());
  }

  @Test
  public void saveWritesWhatALaterLoadReadsBack() {
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(playlist("p3"));
    assertEquals(List.of("PLAYLIST_SAVED"), handle(manager, PREFIX, intent("action.SAVE", "saved.json")));
    // Cleared after the save, so the checked fields can only come back through the file.
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(null);

    load("saved.json");

    final Playlist loaded = Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist();
    assertEquals("Title p3", loaded.title);
    assertEquals("Artist", loaded.artist);
    assertEquals("About A", loaded.tracks.get(0).description);
    assertEquals("audio/mpeg", loaded.tracks.get(0).type);
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws Exception {
    new Playlist.PlaylistFileHandler(playlist("p4")).writePlaylist(app, "cancel.json");
    Audioplayer_1581297842_c1111bfe61_PlaylistManager.setCurrentPlaylist(playlist("p4"));
    // The cancel goes through onStartCommand, when the request arrives, and not through the
    // worker. It must still hold for the load and the expand that follow, each ending in one
    // ERROR.
    manager.onStartCommand(intent("action.CANCEL", null), 0, 1);

    assertEquals(List.of("ERROR:CANCELLED_LOADING"), load("cancel.json"));
    assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), handle(manager, PREFIX,
      expandIntent(PREFIX, manager.getClass(), "audioplayer_1581297842_c1111bfe61", "x.json")));
    // The cancelled expand left the current playlist as it was.
    assertEquals("p4", Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist().id);

    // A playlist is set first, so the error comes from the cancel and not from having none, which
    // would give ERROR_EXPANDING.
    Audioplayer_1581297840_b765cd8094_PlaylistManager.setCurrentPlaylist(playlist("b7"));
    assertCancelledExpand(Robolectric.buildService(Audioplayer_1581297840_b765cd8094_PlaylistManager.class).create().get(),
      Audioplayer_1581297840_b765cd8094_PlaylistManager.getActionPrefix());
    Audioplayer_1581297841_29b4036068_PlaylistManager.setCurrentPlaylist(playlist("29"));
    assertCancelledExpand(Robolectric.buildService(Audioplayer_1581297841_29b4036068_PlaylistManager.class).create().get(),
      Audioplayer_1581297841_29b4036068_PlaylistManager.getActionPrefix());
  }

  /** A cancel that comes before an expansion ends it with one error, CANCELLED_EXPANDING. */
  private void assertCancelledExpand(final IntentService service, final String prefix) {
    service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, service.getClass()), 0, 1);
    assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), handle(service, prefix,
      expandIntent(prefix, service.getClass(), "audioplayer_1581297841_29b4036068", "x.json")));
  }

  @Test
  public void statusIsToldFromTheStoredValue() {
    // An empty filename makes the save fail and leaves ERROR_SAVING stored, which counts as
    // neither saving nor expanding.
    handle(manager, PREFIX, intent("action.SAVE", ""));
    assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1581297842_c1111bfe61_PlaylistManager.readStatus(app));
    assertFalse(Audioplayer_1581297842_c1111bfe61_PlaylistManager.isSavingOrExpanding(app));

    // The status is written straight into the manager's preferences under STATUS. commit writes at
    // once, so the queries below read the stored string. EXPANDING counts for all three queries.
    app.getSharedPreferences("com.galberia.gusanishawimbognako.Audioplayer_1581297842_c1111bfe61.PlaylistManager", 0)
      .edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(Audioplayer_1581297842_c1111bfe61_PlaylistManager.isExpanding(app));
    assertTrue(Audioplayer_1581297842_c1111bfe61_PlaylistManager.isLoadingOrExpanding(app));
    assertTrue(Audioplayer_1581297842_c1111bfe61_PlaylistManager.isSavingOrExpanding(app));
  }

  @Test
  public void loadFailuresSayWhy() throws Exception {
    new Playlist.PlaylistFileHandler(playlist("p5")).writePlaylist(app, "old.json");
    // Backdates the file by two days (2 × 86,400,000 ms), so a load reports STALE instead of
    // reading it.
    app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

    assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(manager, PREFIX, intent("action.LOAD", "old.json")));
    assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), load("missing.json"));
    // An empty filename ends in ERROR_LOADING, not NOT_FOUND.
    assertEquals(List.of("ERROR:ERROR_LOADING"), load(""));
    // None of the three failed loads set a current playlist.
    assertNull(Audioplayer_1581297842_c1111bfe61_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandAndSaveWithoutAPlaylistFail() {
    // setUp left no current playlist, so expand and save each end in one ERROR broadcast with
    // their own status.
    assertEquals(List.of("ERROR:ERROR_EXPANDING"), handle(manager, PREFIX,
      expandIntent(PREFIX, manager.getClass(), "audioplayer_1581297842_c1111bfe61", "x.json")));
    assertEquals(List.of("ERROR:ERROR_SAVING"), handle(manager, PREFIX, intent("action.SAVE", "x.json")));
  }

  @Test
  public void theOtherManagersRoundTrip() {
    // The other two managers run the same expand, save and load cycle with their own prefixes.
    // Both expand from the audioplayer_1581297841_29b4036068 arrays and end with three tracks.
    final Audioplayer_1581297840_b765cd8094_PlaylistManager first =
      Robolectric.buildService(Audioplayer_1581297840_b765cd8094_PlaylistManager.class).create().get();
    final String firstPrefix = Audioplayer_1581297840_b765cd8094_PlaylistManager.getActionPrefix();
    Audioplayer_1581297840_b765cd8094_PlaylistManager.setCurrentPlaylist(playlist("b7"));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(first, firstPrefix,
      expandIntent(firstPrefix, first.getClass(), "audioplayer_1581297841_29b4036068", "b7.json")));
    assertSame(Audioplayer_1581297840_b765cd8094_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    // Cleared between save and load, so the values checked next can only come from b7.json.
    Audioplayer_1581297840_b765cd8094_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(List.of("PLAYLIST_LOADED"), handle(first, firstPrefix,
      Audioplayer_1581297840_b765cd8094_PlaylistManager.createLoadIntent(app, "b7.json")));
    final Playlist firstLoaded = Audioplayer_1581297840_b765cd8094_PlaylistManager.getCurrentPlaylist();
    assertEquals("Artist", firstLoaded.artist);
    assertEquals("Name b7", firstLoaded.name);
    assertEquals(3, firstLoaded.tracks.size());

    final Audioplayer_1581297841_29b4036068_PlaylistManager second =
      Robolectric.buildService(Audioplayer_1581297841_29b4036068_PlaylistManager.class).create().get();
    final String secondPrefix = Audioplayer_1581297841_29b4036068_PlaylistManager.getActionPrefix();
    Audioplayer_1581297841_29b4036068_PlaylistManager.setCurrentPlaylist(playlist("29"));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(second, secondPrefix,
      expandIntent(secondPrefix, second.getClass(), "audioplayer_1581297841_29b4036068", "29.json")));
    assertSame(Audioplayer_1581297841_29b4036068_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    Audioplayer_1581297841_29b4036068_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(List.of("PLAYLIST_LOADED"), handle(second, secondPrefix,
      Audioplayer_1581297841_29b4036068_PlaylistManager.createLoadIntent(app, "29.json")));
    final Playlist secondLoaded = Audioplayer_1581297841_29b4036068_PlaylistManager.getCurrentPlaylist();
    assertEquals("Title 29", secondLoaded.title);
    // The third track's path comes from the expanded arrays and must come back unchanged after
    // save and load.
    assertEquals("https://example.com/songs/track3.mp3", secondLoaded.tracks.get(2).path);
  }
}
