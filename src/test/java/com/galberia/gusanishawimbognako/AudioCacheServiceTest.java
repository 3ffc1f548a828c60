/*
 * Exercises AudioCacheService and its helpers under Robolectric against a local HTTP server on a
 * free port. The server sends .mp3 paths as audio/mpeg and all others as text/html, and holds
 * /slow paths open until slowRelease is counted down. Services are started through start, which
 * keeps one controller per class. waitFor stands in for the host, running queued service starts
 * and main-looper broadcasts until a condition holds. A receiver records every cache broadcast as
 * its action suffix, followed by ":" and the error message when there is one.
 */
package com.galberia.gusanishawimbognako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.galberia.gusanishawimbognako.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  /**
   * An error broadcast is recorded as, for example, "ERROR:HTTP 404 for" plus the address; other
   * broadcasts are recorded as their plain suffix, such as "DOWNLOADED".
   */
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
      events.add(intent.getAction().substring((P + "AudioCache.broadcast.").length())
        + (message != null ? ":" + message : ""));
    }
  };
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Stays at one until a test or tearDown counts it down, which lets a /slow response finish.
   */
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private HttpServer server;
  private AudioCacheService service;
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool, so a blocked /slow response does not hold up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
      // A length of 0 sends the body chunked, with no fixed length.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(("audio of " + path).getBytes());
        // Flushed so the first bytes reach the client before the handler blocks.
        if (path.startsWith("/slow")) {
          out.flush();
          slowRelease.await();
          out.write(new byte[100000]);
        }
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    server.start();
    final IntentFilter filter = new IntentFilter();
    // The filter lists only these actions, so other broadcasts never reach events.
    for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(P + "AudioCache.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    // Every test begins with a started service instance.
    service = (AudioCacheService) start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
  }

  @After
  public void tearDown() {
    // The local broadcast manager outlives the test: its receivers go with the services.
    services.values().forEach(ServiceController::destroy);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    // Releases any /slow handler still waiting, so its thread can finish.
    slowRelease.countDown();
    server.stop(0);
  }

  private String url(final String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Starts a service as the host does: one instance a class, each intent through onStartCommand. */
  private Service start(final Intent intent) throws ClassNotFoundException {
    final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    // computeIfAbsent reuses the created controller, so repeated starts reach the same instance,
    // as on a device.
    return services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create())
      .withIntent(intent).startCommand(0, ++startId).get();
  }

  /** Plays the host: runs the started services and delivers broadcasts until the condition holds. */
  private void waitFor(final BooleanSupplier condition) throws Exception {
    // At most 500 rounds of about 10 ms, roughly five seconds, before the final assert fails and
    // shows the recorded events.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      // Delivers pending local broadcasts and other main-thread work.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      // Intents the services started are passed to start, so hops from one service to another
      // actually run.
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        start(started);
      }
      Thread.sleep(10);
    }
    assertTrue(events.toString(), condition.getAsBoolean());
  }

  private Intent action(final String name, final String extra, final String value) {
    return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
  }

  private void download(final String url) throws Exception {
    start(action("DOWNLOAD", "FROM_URI", url));
    // Returns only when the entry is downloaded and DOWNLOADED has also been recorded.
    waitFor(() -> service.isDownloaded(url) && events.contains("DOWNLOADED"));
  }

  @Test
  public void downloadFetchesTheFileAndPinsIt() throws Exception {
    service.setCurrentFile("download");
    download(url("/a.mp3"));

    // The loader's error for the missing "download" file may come at any point among these.
    assertEquals(List.of("DOWNLOADING", "DOWNLOADED"),
      events.stream().filter(e -> e.startsWith("DOWNLOAD")).collect(Collectors.toList()));
    // The cached file holds exactly the server's body, and the download pinned the entry.
    final CacheItem item = service.getCacheItem(url("/a.mp3"));
    assertTrue(item.pinned);
    assertEquals("audio of /a.mp3", new String(Files.readAllBytes(new File(item.path).toPath())));
    // The download ran in the foreground under the download notification, which was stopped
    // afterwards.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A second request for a cached address is accepted, answered with ALREADY_IN_CACHE, and
    // leaves the foreground stopped.
    assertTrue(service.enqueueDownload(url("/a.mp3")));
    waitFor(() -> events.contains("ALREADY_IN_CACHE"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlAnswerIsRefused() throws Exception {
    // /page is served as text/html, which the download refuses.
    start(action("DOWNLOAD", "FROM_URI", url("/page")));

    waitFor(() -> service.getCacheItem(url("/page")).status == CacheItem.CacheStatus.ERROR);
    // The refused body leaves no file at the cached path.
    assertFalse(new File(service.getCachedPath(url("/page"))).exists());
    // The message is the IOException text that FileDownloader builds.
    waitFor(() -> events.contains("ERROR:Unacceptable content type text/html for " + url("/page")));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    assertTrue(service.enqueueDownload(url("/slow.mp3")));
    // Once DOWNLOADING is seen, the server holds the rest of the /slow body.
    waitFor(() -> events.contains("DOWNLOADING"));

    service.cancelDownload(url("/slow.mp3"));
    // Passes the intent that cancelDownload started on to its service at once, before the body is
    // released.
    start(shadowOf(app).getNextStartedService());
    // Released only after the cancel mark exists, so the next chunk read sees it.
    slowRelease.countDown();
    waitFor(() -> service.getCacheItem(url("/slow.mp3")).status == CacheItem.CacheStatus.CANCELLED);
    assertFalse(new File(service.getCachedPath(url("/slow.mp3"))).exists());
  }

  @Test
  public void lateCancelLeavesTheNextDownloadAlone() throws Exception {
    // A cancel for /c.mp3 arrives after that download is done, queued behind /slow.mp3; when its
    // turn comes it must only clear the mark, so the later download of /c.mp3 completes.
    download(url("/c.mp3"));
    assertTrue(service.enqueueDownload(url("/slow.mp3")));
    waitFor(() -> service.getCacheItem(url("/slow.mp3")).status == CacheItem.CacheStatus.DOWNLOADING);
    // Sent straight to FileDownloader, whose onStartCommand marks /c.mp3 while /slow.mp3 is still
    // running.
    start(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/c.mp3")));
    start(action("DELETE", "FROM_URI", url("/c.mp3")));
    waitFor(() -> events.contains("DELETED"));

    // Queued after the cancel intent, so it runs after the cancel has cleared the mark.
    start(action("DOWNLOAD", "FROM_URI", url("/c.mp3")));
    slowRelease.countDown();
    waitFor(() -> service.isDownloaded(url("/c.mp3")) && service.isDownloaded(url("/slow.mp3")));
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    download(url("/a.mp3"));
    final String path = service.getCachedPath(url("/a.mp3"));

    // Deleting a local file needs no network.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    start(action("DELETE", "FROM_URI", url("/a.mp3")));
    waitFor(() -> events.contains("DELETED"));
    assertFalse(new File(path).exists());
    // Deleting the file also unpins the entry.
    assertFalse(service.getCacheItem(url("/a.mp3")).pinned);

    // A directory with a child inside cannot be removed by a plain delete, so the second delete
    // must fail with the resource's message for that path.
    assertTrue(new File(path, "child").mkdirs());
    start(action("DELETE", "FROM_URI", url("/a.mp3")));
    waitFor(() -> events.contains("ERROR:" + app.getString(R.string.unable_to_delete_file, path)));
  }

  @Test
  public void saveAndLoadTheCacheFile() throws Exception {
    service.setCurrentFile("saved");
    service.setItemStatus("key", CacheItem.CacheStatus.DOWNLOADED);
    // The check at the end finds the saved data under the current file name, "saved".
    start(action("SAVE_CACHE", "FILENAME", ""));
    waitFor(() -> events.contains("SAVED"));

    // A new process: nothing is registered, so the file is read.
    AudioCacheService.registerCache("saved", null);
    start(action("LOAD_CACHE", "FILENAME", "saved"));
    waitFor(() -> events.contains("LOADED"));
    // Both the service and the cache registered for "saved" see the loaded entry.
    assertTrue(service.isDownloaded("key"));
    assertTrue(AudioCacheService.getCache("saved").isDownloaded("key"));

    // Switching files saves again, so a SAVED must follow the LOADED.
    service.setCurrentFile("next");
    waitFor(() -> events.lastIndexOf("SAVED") > events.indexOf("LOADED"));
    assertTrue(app.getFileStreamPath("saved").isFile());
  }

  @Test
  public void entriesBeforeTheFirstFileAreKept() throws Exception {
    // An empty cache file already exists under the name the service will switch to.
    new AudioCacheMap(10, null).save(app.getFileStreamPath("first-file"));
    download(url("/a.mp3"));

    service.setCurrentFile("first-file");
    waitFor(() -> events.contains("LOADED"));
    // The download made before any file was set survives loading the empty file.
    assertTrue(service.isDownloaded(url("/a.mp3")));
  }

  @Test
  public void queueLoadMergesAndDeletesTheFile() throws Exception {
    final AudioCacheMap other = new AudioCacheMap(10, null);
    other.setStatus("merged", CacheItem.CacheStatus.DOWNLOADED);
    other.save(app.getFileStreamPath("other"));
    service.setCurrentFile("main");
    service.setItemStatus("own", CacheItem.CacheStatus.DOWNLOADED);

    // The other file's entries are merged into the current cache and that file is then deleted;
    // the service's own entry stays.
    service.queueLoad("other");
    waitFor(() -> events.contains("LOADED") && !app.getFileStreamPath("other").exists());
    assertTrue(service.isDownloaded("merged"));
    assertTrue(service.isDownloaded("own"));
  }

  @Test
  public void downloadForAnotherFileUpdatesThatFile() throws Exception {
    service.setCurrentFile("first");
    // Queued while "first" is current; switching to "second" before it finishes must still record
    // it in "first".
    assertTrue(service.enqueueDownload(url("/b.mp3")));
    service.setCurrentFile("second");

    waitFor(() -> events.contains("DOWNLOADED"));
    // Read back from disk, so this checks the saved file rather than the service's memory.
    final AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first"), 10);
    assertTrue(first.isDownloaded(url("/b.mp3")));
    assertTrue(first.getItem(url("/b.mp3")).pinned);
    assertTrue(new File(first.getCachedPath(url("/b.mp3"))).isFile());
  }

  @Test
  public void boundServiceAnswersQueries() throws Exception {
    final AudioCacheController controller =
      ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    assertTrue(controller.download(url("/a.mp3"), false, false, null));
    waitFor(() -> controller.isDownloaded(url("/a.mp3")));

    assertTrue(controller.hasCacheEntry(url("/a.mp3")));
    // After the download, the temp path and the cached path are the same.
    assertEquals(controller.getTempPath(url("/a.mp3")), controller.getCachedPath(url("/a.mp3")));
    // The cache directory is audio_cache inside the app's files directory.
    assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), controller.getCacheDirectory());
    assertTrue(controller.getCachedPath(url("/a.mp3")).startsWith(controller.getCacheDirectory()));
    assertFalse(controller.hasCacheEntry(url("/none.mp3")));
  }

  @Test
  public void evictionTakesTheOldestUnpinnedEntry() throws Exception {
    final List<String> deleted = new ArrayList<>();
    // Built with 2 and a listener that records each key followed by its delete result; the third
    // entry added must evict one.
    final AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + result));
    final File file = new File(app.getFilesDir(), "old");
    assertTrue(file.createNewFile());
    map.setPinned("pinned", true);
    map.setPath("old", file.getPath());
    // The third entry: "pinned" is kept, so "old" is evicted and its file deleted, recorded as
    // "oldtrue".
    map.setStatus("new", CacheItem.CacheStatus.QUEUED);

    assertEquals(List.of("oldtrue"), deleted);
    assertFalse(file.exists());
    assertTrue(map.hasEntry("pinned") && map.hasEntry("new") && !map.hasEntry("old"));
  }

  @Test
  public void noNetworkNoDownload() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

    // With no active network, download refuses at once and returns false.
    assertFalse(service.download(url("/a.mp3"), false, false, null));
  }

  @Test
  public void missingCacheFileIsAnError() throws Exception {
    // No file named "missing" exists, so switching to it broadcasts ERROR.
    service.setCurrentFile("missing");

    waitFor(() -> events.contains("ERROR"));
  }

  @Test
  public void staleSavedBroadcastIsIgnored() throws Exception {
    // A SAVED broadcast for another file name must not be passed on as the service's own SAVED.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
      .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "another"));
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(events.contains("SAVED"));
  }
}
