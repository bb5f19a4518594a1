/*
 * Saves one registered map per request on the IntentService worker thread while showing a
 * foreground notification. The map is fetched from AudioCacheService by file name; when none is
 * registered the reply is ERROR and the file is not touched. The running save's cancel token sits
 * in a volatile field, so onDestroy can cancel it, and the map's save() then discards its partial
 * temp file. The reply carries only the file name, not the request's other extras.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files
 * dir, in the foreground, and answers with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private volatile CancellableTask currentTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground on API 26 and up.
        // The "audio_cache" channel is made by AudioCacheService, which starts this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on the main thread for each start. The same notification id is reused, so
            // repeated starts update a single notification.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        // IntentService's own onStartCommand queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancellableTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        // true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered or when save throws.
        String result = "ERROR";
        if (cacheMap != null) {
            final CancellableTask task = new CancelToken();
            currentTask = task;
            try {
                cacheMap.save(this, fileName, task);
                // A cancelled save leaves the file as it was, so CANCELLED means nothing was
                // written.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentTask = null;
        }
        Intent reply = new Intent("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
