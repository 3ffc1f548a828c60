/*
 * Reads the title, artist, album and genre tags from a track's local file on the calling thread.
 * It reports the outcome once to the listener, either as a result or as an error with a numeric
 * code, and load returns the same outcome as a boolean.
 */
package com.galberia.gusanishawimbognako;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Looks up the tags of a track in its file with Android's MediaMetadataRetriever. A track whose
 * path is a web address has no local file to read, and its result holds no tags.
 * </p>
 */
public class ResultLoader {
  /**
   * <p>
   * Receives the result of a lookup, or its error: code -1 for a track whose file does not exist,
   * -3 for a file that the retriever cannot read.
   * </p>
   */
  public interface ResultListener {
    void onResult(ResultItem result);

    void onError(String message, int code);
  }

  private final AudioItem item;
  private final ResultListener listener;

  public ResultLoader(final AudioItem item, final ResultListener listener) {
    this.item = item;
    this.listener = listener;
  }

  /**
   * <p>
   * Looks the track up on the calling thread and hands the result or the error to the listener.
   * </p>
   *
   * @return whether a result was handed on
   */
  public boolean load() {
    // Checked first, so an http or https path gets an empty result without touching the file
    // system.
    if (URLUtil.isNetworkUrl(item.path)) {
      listener.onResult(new ResultItem(null));
      return true;
    }

    // Covers a null path as well as one that is absent or a directory; all are reported with code
    // -1.
    if ((item.path == null) || !new File(item.path).isFile()) {
      listener.onError("No such file: " + item.path, -1);
      return false;
    }

    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      // setDataSource and extractMetadata report an unreadable file with runtime exceptions, which
      // the catch passes on with code -3; a tag the file lacks comes back as null.
      retriever.setDataSource(item.path);
      listener.onResult(new ResultItem(new TrackInfo(
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))));
      return true;
    } catch (final RuntimeException e) {
      listener.onError(e.getMessage(), -3);
      return false;
    } finally {
      try {
        // Runs on every exit so the retriever's native resources are freed; a failure here is only
        // printed.
        retriever.release();
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
  }
}
