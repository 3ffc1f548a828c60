/*
 * Runs HTTP downloads one after another on the IntentService worker thread, writing each response
 * body to the target path and announcing each stage through local broadcasts that copy the
 * request's extras. Cancellation crosses threads through cancelledUris. onStartCommand runs on the
 * main thread and adds the address as soon as a cancel arrives. The worker checks that set before
 * connecting and before writing each chunk. The cancel intent itself is also queued, and when the
 * worker reaches it every download queued before it has run, so it clears any mark still left.
 */
package com.galberia.gusanishawimbognako;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Downloads files one at a time on its worker thread: FROM_URI over HTTP into TO_PATH. It
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. CANCEL is handled in onStartCommand, so that it reaches a queued or running
 * download at once; when its turn comes, it drops the mark that no download took.
 * </p>
 */
public class FileDownloader extends IntentService {
  private static final String PREFIX = "com.galberia.gusanishawimbognako.";
  private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
  private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
  private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
  private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

  /** The addresses whose downloads were cancelled and have not yet stopped. */
  private final Set<String> cancelledUris =
    Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Fetched once in onCreate, before any intent is handled, so broadcast can use it from the
    // worker thread.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // Marks the address at once rather than waiting for the queue, so a running download sees
      // the mark at its next chunk.
      cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
    }

    // The cancel intent is still queued behind the downloads it was meant for.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    final String uri = intent.getStringExtra(EXTRA_FROM_URI);

    if (ACTION_CANCEL.equals(intent.getAction())) {
      // The downloads queued before this cancel have run, so a late cancel marks no later one.
      cancelledUris.remove(uri);
      return;
    }

    final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

    // remove both tests and consumes the mark, so one cancel stops at most one download of that
    // address.
    if (cancelledUris.remove(uri)) {
      broadcast("CANCELLED", intent, null);
      return;
    }

    broadcast("DOWNLOADING", intent, null);
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestProperty("Accept",
        intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
      final int responseCode = connection.getResponseCode();

      // Any status outside 200 to 299, such as 404, becomes an IOException, which the catch turns
      // into a deleted target and an ERROR broadcast.
      if ((responseCode < 200) || (responseCode > 299)) {
        throw new IOException("HTTP " + responseCode + " for " + uri);
      }

      final String contentType = connection.getContentType();
      final ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

      // Only the media type before any parameters is compared, lowercased: "Text/HTML;
      // charset=utf-8" becomes "text/html". With no Content-Type header or no list, the check is
      // skipped.
      if ((contentType != null) && (unacceptableMimeTypes != null) &&
        unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Unacceptable content type " + contentType + " for " + uri);
      }

      // getContentLength gives -1 when the length is unknown, and that value is passed on as
      // TOTAL_BYTES.
      final long total = connection.getContentLength();
      long bytes = 0;
      // Zero makes the first chunk always send a progress broadcast.
      long lastProgressTime = 0;

      try (InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[16384];
        int count;

        while ((count = in.read(buffer)) > 0) {
          if (cancelledUris.remove(uri)) {
            // Closed before the delete, so nothing more is written to the partial file.
            out.close();
            file.delete();
            broadcast("CANCELLED", intent, null);
            return;
          }

          out.write(buffer, 0, count);
          bytes += count;

          // At most four progress broadcasts a second, so the notification is not flooded.
          if (System.currentTimeMillis() - lastProgressTime >= 250) {
            lastProgressTime = System.currentTimeMillis();
            // A copy of the request, so the progress extras do not stay on the request intent used
            // by later broadcasts.
            broadcast("PROGRESS", new Intent(intent)
              .putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
              .putExtra(PREFIX + "extra.TOTAL_BYTES", total), null);
          }
        }
      }

      // Sent only after try-with-resources has closed both streams, so the file is complete when
      // listeners hear of it.
      broadcast("DOWNLOADED", intent, null);
    } catch (final IOException e) {
      // Removes any partial or empty file, so a failed download leaves no partial file behind.
      file.delete();
      broadcast("ERROR", intent, e.getMessage());
    } finally {
      if (connection != null) {
        // Runs on every exit, including the cancel return inside the loop.
        connection.disconnect();
      }
    }
  }

  /**
   * <p>Broadcasts the given action with the request's extras and an optional error message.</p>
   */
  private void broadcast(final String action, final Intent request, final String errorMessage) {
    final Intent intent = new Intent(BROADCAST_PREFIX + action);
    // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every request extra, so listeners can match the broadcast to its FROM_URI and
    // TO_PATH.
    intent.putExtras(request);

    if (errorMessage != null) {
      intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
    }

    broadcastManager.sendBroadcast(intent);
  }
}
