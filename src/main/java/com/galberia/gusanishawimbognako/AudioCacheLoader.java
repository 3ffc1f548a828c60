/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache file named in
 * FILENAME from the app's private files, registers the loaded map with AudioCacheService under
 * that name, and reports the outcome as a local broadcast. MERGE_AND_DELETE plays no part in
 * loading here; it is only echoed back, false when absent, for the receiver to act on.
 */
package com.galberia.gusanishawimbognako;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Loads the cache saved in the app's private file FILENAME and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE.
 * </p>
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA_FILENAME = "com.galberia.gusanishawimbognako.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE =
    "com.galberia.gusanishawimbognako.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    final File file = getFileStreamPath(filename);
    // A missing file, or a directory at that path, skips loading and leaves FILE_NOT_FOUND as the
    // result.
    String result = "FILE_NOT_FOUND";

    if (file.isFile()) {
      try {
        AudioCacheService.registerCache(filename,
          AudioCacheMap.load(file, AudioCacheService.defaultCacheSize()));
        result = "LOADED";
      } catch (final IOException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }

    final Intent broadcast =
      new Intent("com.galberia.gusanishawimbognako.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
      intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
