/*
 * Marks one audio cache entry as downloaded and saves the cache map on a worker thread, then
 * reports the outcome through local broadcasts. A SET_DOWNLOADED intent carries a cache filename,
 * a key and a path. onHandleIntent loads and verifies the map from that file, updates the entry
 * and saves it, and each stage gets a fresh CancelToken published in currentTask. A CANCEL intent
 * is acted on in onStartCommand on the main thread: it cancels the current token, so the worker
 * sees isCancelled and broadcasts CANCELLED. On Android O and later each non-null started intent
 * puts the service in the foreground with a quiet notification, which is removed after handling or
 * on destroy.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
     */

    private final static String ACTION_SET_DOWNLOADED = "com.ixlerel.dev14664.app718152.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String ACTION_CANCEL = "com.ixlerel.dev14664.app718152.AudioCacheUpdater.action.CANCEL";

    /**
     * Local broadcast actions; each copies the request's extras, so receivers can match the result
     * to the key they asked for.
     */
    public final static String ACTION_SAVED = "com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.SAVED";
    public final static String ACTION_CANCELLED = "com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.CANCELLED";
    public final static String ACTION_ERROR = "com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Request extras; the filename, key and path must all be non-empty, or the request ends with
     * an ERROR broadcast.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14664.app718152.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev14664.app718152.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev14664.app718152.extra.PATH";

    private static String CHANNEL_ID = "audio_cache";
    /**
     * A single id, so repeated startForeground calls replace the same notification instead of
     * stacking new ones.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile CancellableTask currentTask;
    /**
     * Records whether startForeground was called, so the cleanup paths call stopForeground only
     * when needed.
     */
    private boolean foreground;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notification channel
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O on, the same gate used for startForeground
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW // no sound
            );
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mgr.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling lets a verify or save still running on the worker thread stop early instead
        // of outliving the service.
        if (null != this.currentTask) {
            this.currentTask.cancel();
            this.currentTask = null;
        }
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // The notification is posted before the action is read, so a CANCEL intent also
            // briefly enters the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
                this.foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            String action = intent.getAction();
            if (null != action) {
                // Cancel is handled here because the worker thread is busy with the current
                // request and would reach a queued CANCEL only after that request had finished.
                if (action.equals(ACTION_CANCEL)) {
                    if (null != this.currentTask) {
                        this.currentTask.cancel();
                    }
                    stopForeground(true);
                    this.foreground = false;
                    stopSelf();
                }
            }
        }
        // super queues the intent for onHandleIntent, so a CANCEL intent also reaches the worker,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only a single Intent can be processed at a time,
     * but the processing happens on a worker thread that runs independently from other application logic. So, if this code takes
     * a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call stopSelf.
     *
     * @param intent The value passed to {@link Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Labeled block: every early exit breaks out of it, so the foreground cleanup at the end
        // runs on every path.
        handling:
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // For example, an intent with no EXTRA_KEY passes this check and then ends at the
                // next one with an ERROR broadcast, leaving the map file untouched.
                if (null == filename || filename.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null == key || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (null == path || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                // The map starts empty; verify fills it from the named file.
                AudioCacheMap cacheMap = new AudioCacheMap();
                // onDestroy may set currentTask to null from the main thread, so the work keeps
                // its own reference to the token.
                CancellableTask task = new CancelToken();
                this.currentTask = task;
                try {
                    // A FileNotFoundException means no map has been saved yet, so the entry is
                    // written into the empty map and saved as a new file.
                    cacheMap.verify(this, filename, task);
                    if (task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        this.currentTask = null;
                        break handling;
                    }
                    this.currentTask = null;
                } catch (FileNotFoundException fe) {
                    // File not found exception. Do not consider it error. File will be added to cache map next.
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    this.currentTask = null;
                    break handling;
                }
                // The path, the cached flag and the DOWNLOADED state are set together under the
                // same key before anything is written.
                cacheMap.setPath(key, path);
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (null != filename && filename.length() > 0) {
                    // A new token is published so that a CANCEL arriving during the save targets
                    // this stage.
                    task = new CancelToken();
                    this.currentTask = task;
                    try {
                        cacheMap.save(this, filename, task);
                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handling;
                        }
                        this.currentTask = null;
                        // broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Copying the extras lets receivers tell which key and path were saved.
                        if (null != intent)
                            broadcast.putExtras(intent.getExtras());
                        this.localBroadcastManager.sendBroadcast(broadcast);
                        break handling;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when save throws an IOException.
                sendErrorBroadcast(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE This action is immediately handled at onStartCommand()
            }
        }
        // Removes the notification posted in onStartCommand once this request is finished.
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
    }

    /**
     * Tells listeners that a verify or save stopped after a cancel, with the request's extras
     * attached.
     */
    private void sendCancelledBroadcast(Intent intent) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent)
            broadcast.putExtras(intent.getExtras());
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Covers missing extras and failed verify or save; the request's extras are copied in here as
     * well.
     */
    private void sendErrorBroadcast(Intent intent) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent)
            broadcast.putExtras(intent);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

}
