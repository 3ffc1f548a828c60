/*
 * Writes a registered cache to disk on an IntentService worker thread, running as a foreground
 * service with the notification from createNotification. It looks up the map in AudioCacheService
 * by FILENAME and saves it to the private file of that name. It then broadcasts the outcome with
 * the name, so the receiver can match the reply to its request. AudioCacheUpdater uses the same
 * notification builder.
 */
package com.galberia.gusanishawimbognako;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <p>
 * Saves the cache registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR. It is started as a foreground service.
 * </p>
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA_FILENAME = "com.galberia.gusanishawimbognako.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // startForeground runs in onCreate, so the notification is up before any request is handled;
    // the R.id value serves as the notification id.
    startForeground(R.id.audio_cache_save_notification, createNotification(this));
  }

  /**
   * <p>Returns the foreground notification of the cache's file services.</p>
   */
  static Notification createNotification(final Context context) {
    // "audio_cache" is the channel id given to the builder.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .build();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    final AudioCacheMap cache = AudioCacheService.getCache(filename);
    // ERROR stays the result both when no map is registered under the name and when save throws.
    String result = "ERROR";

    if (cache != null) {
      try {
        cache.save(getFileStreamPath(filename));
        result = "SAVED";
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    final Intent broadcast =
      new Intent("com.galberia.gusanishawimbognako.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
