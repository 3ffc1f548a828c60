/*
 * Deletes a batch of file paths on the AsyncTask background thread and reports one combined
 * boolean to the callback on the main thread.
 */
package com.galberia.gusanishawimbognako;

import android.os.AsyncTask;

import java.io.File;

/**
 * <p>
 * Deletes the given files in the background and tells its callback whether all were deleted.
 * </p>
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    // Starts true and is ANDed with each delete, so one failure makes the whole result false; with
    // no paths it stays true.
    boolean result = true;

    for (final String path : paths) {
      // The non-short-circuit &= still tries every remaining path after a failure.
      result &= new File(path).delete();
    }

    return result;
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    callback.onComplete(result);
  }
}
