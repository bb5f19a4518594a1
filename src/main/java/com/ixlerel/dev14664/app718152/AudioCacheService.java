/*
 * Keeps one in-memory audio cache map as the current cache and coordinates AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater around it. Work is sent to those services
 * as intents, and their results come back as local broadcasts that four inner receivers turn into
 * map updates, counter changes and AudioCache broadcasts for clients. A static registry maps cache
 * file names to maps. A map is registered under its name before the saver is started, and the
 * loader path looks maps up there by name. loadingFileName, savingFileName and pendingUrls keep
 * work for the same name or key from starting twice. Every started download adds to
 * activeDownloads, and when the count returns to zero the cache is saved if lastChangeTime is
 * newer than lastSavedTime. onCreate must register the receivers before any result can be handled,
 * and onDestroy unregisters them before its final save.
 */
package com.ixlerel.dev14664.app718152;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it in two ways: by intents to onStartCommand, or through the ServiceBinder
 * returned from onBind, which exposes the public final methods below.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

    /**
     * Assigned in onCreate. All inbound results and all outbound AudioCache broadcasts go through
     * it, so they stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles loader results. A normal load is matched against loadingFileName. A merge-and-delete
     * load, started by mergeCache, never sets loadingFileName, so it is handled on its own branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();

            String fileName;
            // Loads started by startLoader do not set the merge extra, so they keep the default
            // false. Loads started by mergeCache set it to true.
            boolean mergeAndDelete = false;
            if ("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.LOADED".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                // A LOADED result with a null or empty name is dropped. loadingFileName is not
                // touched in that case.
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // adopt the loaded cache, merge the current entries into it and drop its file
                        boolean merged = false;
                        // The name check keeps the current file from being merged into itself and
                        // then deleted. mergeCache applies the same check before it starts the
                        // load.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is found only through the static registry. If no map
                            // is registered under fileName, merged stays false and nothing is
                            // broadcast.
                            final AudioCacheMap cacheMap = getCache(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The adopted map gets this service's callbacks, so its
                                    // deletions and status changes reach deleteCallback and
                                    // statusListener. Without this, changes made after the swap
                                    // would not be broadcast or mark the cache as changed.
                                    cacheMap.deleteCallback = deleteCallback;
                                    cacheMap.statusListener = statusListener;
                                    // Entries from the current map are copied into the loaded one,
                                    // so nothing held in memory is lost. Example: current "a" and
                                    // loaded "b" leave the registry with a pointing to the merged
                                    // map and b removed further down.
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.mergeFrom(cache);
                                    }
                                    cache = cacheMap;
                                    putCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted there, and the
                                // delete result is ignored.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask cmd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    cmd.execute(new String[]{path});
                                }
                                // Persisting the not-found flag makes every later mergeCache call
                                // for this name return early, even after the process restarts.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes hasChanged true, so the merged map is
                            // written back under currentFileName by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If no map is registered, setCurrentFile calls startLoader with this same
                        // name. loadingFileName still equals it at that moment, so no second load
                        // starts. It is cleared only after this call.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.MERGE_AND_DELETE", false);
                // A missing file during a background merge is recorded so that mergeCache stops
                // asking for it. No error is broadcast to clients, because no client asked for
                // that load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.ERROR".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. Only the load named in
                // loadingFileName produces a client error.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results. Each outcome counts only if its name matches savingFileName. Success,
     * cancel and error all clear savingFileName, so another save of that name can start, and then
     * start any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();

            String fileName;
            if ("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.SAVED".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save holds what changed before it started; a change stamped since
                    // keeps hasChanged true.
                    lastSavedTime = saveStartTime;
                    // The saver's result is re-broadcast under the AudioCache action, so clients
                    // listen to this service alone.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The waiting load is started only after the save has ended, and
                    // pendingFileName is then cleared so it runs once.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.ERROR".equals(act)) {
                fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. AUDIO_CACHE_FILENAME carries the cache name that
     * enqueueDownload or cancelDownload put in, which was currentFileName at the time. isCurrent
     * tells whether the download still belongs to the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            final String fileName;
            final boolean isCurrent;
            fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.AUDIO_CACHE_FILENAME");
            isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
                // A download that belongs to another cache file still updates the current map, but
                // only if the current map already has the key. Results without a FROM_URI are
                // ignored.
                boolean valid = fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri));
                if (valid) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // enqueueDownload has normally tracked the key already, and adding it to the
                    // set again changes nothing. This line covers downloads the downloader reports
                    // that were not started here.
                    trackDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a new if rather than an else-if. An action can equal only one constant, so
            // at most one branch runs for a broadcast.
            if ("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
                boolean valid = fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri));
                if (valid) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH");
                    // The item is marked cached before its status changes, so a listener reacting
                    // to DOWNLOADED already sees isCached true.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
                    // The pending intent travelled through the downloader's extras. A
                    // PendingIntent that was already cancelled is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // noop
                            }
                        }
                    }
                    boolean wasDownloading = false;
                    // Results for the current file always count against activeDownloads, even when
                    // the key is not tracked. The clamp below keeps an uncounted or repeated
                    // result from pushing the counter under zero.
                    if (isCurrent || isDownloading(fromUri)) {
                        wasDownloading = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // The set is dropped once empty, so isDownloading stops at the null
                            // check.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (wasDownloading) {
                        activeDownloads--;
                        // The last finished download triggers a save of the changed map and
                        // removes the foreground state together with its notification. Example:
                        // two downloads give 2, then 1, then 0, and the save happens only at 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The current map only holds the current file's entries. A download started for
                // another cache file is therefore passed, with action SET_DOWNLOADED, to
                // AudioCacheUpdater for that file. Replies arrive in AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied first, including any
                            // AUTOPLAY extras. The three puts after this one then set the name,
                            // key and path explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.ixlerel.dev14664.app718152.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.PROGRESS".equals(act)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
                boolean valid = fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri));
                if (valid) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev14664.app718152.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev14664.app718152.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH");
                    String fileTitle = "";
                    if (toPath != null) {
                        // The title is the last path segment, for example "/files/audio/track.mp3"
                        // gives "track.mp3". Backslashes are tried only when there is no slash,
                        // and a path with neither separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileTitle = toPath.substring(pos + 1);
                        } else {
                            fileTitle = toPath;
                        }
                    }
                    // The builder is shared, so this text and progress stay in place until
                    // enqueueDownload resets the text. The int casts wrap sizes above 2147483647
                    // bytes. Missing byte extras default to 0, and a max of 0 with determinate
                    // progress shows no bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same id as the foreground notification is used, so this replaces its
                    // content instead of posting a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.CANCELLED".equals(act)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
                boolean valid = fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri));
                if (valid) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean wasDownloading = false;
                    if (isCurrent || isDownloading(fromUri)) {
                        wasDownloading = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.ERROR".equals(act)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
                boolean valid = fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri));
                if (valid) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasDownloading = false;
                    if (isCurrent || isDownloading(fromUri)) {
                        wasDownloading = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads passed on by FileDownloaderReceiver.
     * There is no file-name check here: the key alone decides, through pendingUrls, whether the
     * reply affects activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            final String key;
            if ("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.SAVED".equals(act)) {
                key = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
                    // The updater's reply may carry the autoplay request. It is fired here the
                    // same way as for a direct download.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // noop
                            }
                        }
                    }
                    // Only a tracked key decrements the counter. An untracked key still produces a
                    // DOWNLOADED broadcast, so clients learn about the saved file either way.
                    if (isDownloading(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.CANCELLED".equals(act)) {
                // An updater cancel sends nothing to clients. It only releases a tracked key, and
                // when the count reaches zero it saves and leaves the foreground.
                key = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.ERROR".equals(act)) {
                // An updater error is handled the same way as a cancel. No client broadcast is
                // sent.
                key = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built lazily by getNotificationBuilder and reused for every download notification, so
     * settings made on it persist between builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up by one in startForegroundNotification for each started download, and down by one for
     * each counted result. Every decrement clamps at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    private static final String PREF_FILE = "AudioCacheService";
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Static, so every service instance and the static helpers share one name-to-map table. It is
     * created lazily by putCache and stays null until the first put. It is a ConcurrentHashMap,
     * which rejects null keys and values, and the callers check for null first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns the same shard count that the field initializer and setCurrentFile pass to
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return DEFAULT_NUM_SHARDS;
    }

    /**
     * An empty string means no cache file has been chosen yet. Saves then do nothing, and
     * SAVE_CACHE and LOAD_CACHE intents without a name have nothing to fall back to.
     */
    private String currentFileName = "";
    /**
     * Set by statusListener and by loader results. Compared with lastSavedTime in hasChanged.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Taken when a save starts, and copied into lastSavedTime when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the save in flight, or "" when there is none. startSaver refuses the same name again
     * until the saver reports back.
     */
    private String savingFileName;
    /**
     * Name of a load that should start after the current save ends. It is cleared whenever that
     * name is loaded.
     */
    private String pendingFileName = "";
    /**
     * Name of the load in flight, or "" when there is none. startLoader refuses the same name
     * until a result for it clears the field.
     */
    private String loadingFileName;
    /**
     * Keys of downloads counted in activeDownloads. It is created on the first trackDownload and
     * reset to null when emptied.
     */
    private Set<String> pendingUrls;

    /**
     * Given to every map this service adopts. It turns deletions reported by a map into DELETED
     * broadcasts or localized error broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(final String fromUri, final String path, final boolean success) {
            if (!success) {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            } else {
                broadcastDeleted(fromUri, path);
            }
        }
    };

    /**
     * The initial empty map, used until a cache file is chosen. onCreate replaces it only if it is
     * null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_NUM_SHARDS, deleteCallback);

    /**
     * Each status change stamps lastChangeTime, so any status change marks the cache as unsaved.
     * It then broadcasts STATUS_CHANGE and forwards to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // After this check, cache is never null while the service runs, until onDestroy sets it to
        // null.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attaches the listener so that status changes on the initial map are broadcast and stamp
        // lastChangeTime.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver for any name passes its
                // guard.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev14664.app718152.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Counts the download before going foreground. Each call reposts the same notification id
     * instead of adding another notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every supported action is compared by equals, so an unknown action falls through and
        // only the return value applies.
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file. If neither exists,
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change was stamped after the
            // last completed save.
            final boolean checkIfChanged = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.ONLY_IF_CHANGED", false);
            if (!checkIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);

            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev14664.app718152.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new intent arrives.
        return START_NOT_STICKY;
    }

    private StatusListener listener;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the current map under currentFileName only when it has unsaved changes. With no
     * current name, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Guards against an empty name, a null map and a second save of the name already being saved.
     * A different name can still start, and it replaces savingFileName, so results for the earlier
     * name then no longer match. The map is registered before the saver is started, and the saver
     * receives only the name.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null, empty or already-loading names are ignored. The loader is started as an ordinary
     * service and receives only the file name.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Empty names are ignored. A null map removes the name's entry instead of storing it.
     */
    public static void putCache(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(fileName, cacheMap);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, and before the first putCache.
     */
    public static AudioCacheMap getCache(final String fileName) {
        return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
    }

    /**
     * fileName must not be null, because length() is called on it. A name flagged not-found, or
     * equal to the current file, is skipped. Otherwise a merge load starts without touching
     * loadingFileName, so it neither blocks nor is blocked by a normal load.
     */
    public final void mergeCache(final String fileName) {
        int len;
        if ((len = fileName.length()) > 0) {
            boolean notFound = false;
            if (len > 0) {
                SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(PREF_PREFIX_NOTFOUND + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
                    intent.putExtra("com.ixlerel.dev14664.app718152.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The shard count passed to every AudioCacheMap this class creates.
     */
    private final static int DEFAULT_NUM_SHARDS = 1024;

    /**
     * If fileName is not registered, a new empty map becomes current and a load for it is
     * requested. If it is registered, that map is adopted, and with doMerge the old map's entries
     * are copied into it first. In both cases currentFileName changes only at the end.
     */
    private void setCurrentFile(final String fileName, final boolean doMerge) {
        final AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap == null) {
            cache = new AudioCacheMap(DEFAULT_NUM_SHARDS, deleteCallback);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            if (doMerge) {
                if (cache != null) {
                    if (cacheMap != cache) {
                        cacheMap.mergeFrom(cache);
                    }
                }
            }
            cache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. If a current name
     * exists, its map is registered and saved, then the new file becomes current without merging.
     * If there is no current name, the unnamed in-memory entries are merged into the new file's
     * map.
     */
    public final void switchCache(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    AudioCacheService.putCache(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Example: a change at 100 and a save started at 150 give lastSavedTime 150. A further change
     * at 200 makes 200 > 150, so the cache counts as changed again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Adding a key that is already in the set leaves it unchanged, so tracking the same key twice
     * is harmless.
     */
    private void trackDownload(final String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Answers false for a null key and when nothing is tracked.
     */
    final boolean isDownloading(final String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * A plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean download(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key that is already tracked returns true with no new notification or count. Otherwise it
     * returns true if the file is already in place or a download was started, and false if fromUri
     * is empty or storage is unavailable. Only a started download is counted and goes foreground.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, final boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;
        if (isDownloading(fromUri)) {
            result = true;
        } else {
            // The notification is built before any checks. Resetting the content text clears the
            // file title left by the last PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                boolean makeDownload = true;
                // Without overwrite, a cached item whose file still exists is reported
                // ALREADY_IN_CACHE and set to READY. If the file is gone, it is downloaded again.
                if (!overwrite) {
                    if (cache.isCached(fromUri)) {
                        String toPath = cache.getPath(fromUri);
                        File file = new File(toPath);
                        if (file.exists()) {
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            makeDownload = false;
                            result = true;
                        } else {
                            makeDownload = true;
                        }
                    }
                }
                if (makeDownload) {
                    // When storage is unavailable, nothing is queued or counted and the method
                    // returns false.
                    if (CacheSettings.isStorageAvailable()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        String cacheDir = cache.getDirectory();
                        // Creates the cache directory before the path is made and the downloader
                        // writes into it. A directory that already exists is left as it is.
                        new File(cacheDir).mkdirs();
                        String toPath = cache.createPath(fromUri);
                        cache.setPath(fromUri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
                        // The target path is read back from the map after setPath, so the
                        // downloader gets exactly the path stored for the key.
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH", cache.getPath(fromUri));
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            intent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        // The downloader always gets OVERWRITE false. The overwrite argument only
                        // decides whether the cached-file check above is skipped.
                        intent.putExtra("com.ixlerel.dev14664.app718152.extra.OVERWRITE", false);
                        // Responses of type text/html are listed as unacceptable for an audio
                        // download.
                        ArrayList<String> unAcceptable = new ArrayList<>();
                        unAcceptable.add("text/html");
                        intent.putStringArrayListExtra("com.ixlerel.dev14664.app718152.extra.UNACCEPTABLE_MIME_TYPES", unAcceptable);
                        // The service goes foreground and counts the download before the
                        // downloader starts, so a quick result cannot decrement a count that has
                        // not been raised yet.
                        startForegroundNotification(notification);
                        startService(intent);
                        result = true;
                        trackDownload(fromUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back later as a
     * FileDownloader CANCELLED broadcast, which the downloader receiver handles.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState cacheState = cache.getStatus(fromUri);
            final boolean isQueued = cacheState == CacheItem.CacheState.QUEUED;
            final boolean isDownloading = cacheState == CacheItem.CacheState.DOWNLOADING;
            if (isQueued || isDownloading) {
                Intent intent = new Intent("com.ixlerel.dev14664.app718152.FileDownloader.action.CANCEL",
                        null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev14664.app718152.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev14664.app718152.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even if the path is empty
     * or the delete fails later. The outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache != null) {
            int length = fromUri != null ? fromUri.length() : 0;
            if (length > 0) {
                if (CacheSettings.isStorageAvailable()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // The cached flag and status are reset only after a successful
                                // delete. On failure they stay as they were, and a localized error
                                // is broadcast.
                                FileDeleteTask cmd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (!success) {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        } else {
                                            cache.setCached(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                    }
                                });
                                cmd.execute(new String[]{path});
                            } else {
                                // If the file is already gone, the item is reset at once and no
                                // DELETED broadcast is sent.
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This accessor and those below return defaults, or do nothing, when cache is null. That only
     * happens after onDestroy.
     */
    public final String cacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        // An unknown key is passed on to the map. Only a missing map returns CacheItem.empty().
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(final String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    public final boolean isCached(final String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    /**
     * Sets the item's cached flag.
     */
    public final void setItemFlag(final String fromUri, final boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    public final void setItemProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setStatus(fromUri, cacheState);
        }
    }

    public final void setItemProgressStatus(final String fromUri, final int progress, final CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, cacheState);
        }
    }

    public final String getItemPath(final String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getItemTempPath(final String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no late result changes state during shutdown.
     * Unsaved changes are then handed to the saver, and the map is detached from this service's
     * callbacks before cache is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was reset, so this final save is not blocked by a save that
        // was still in flight.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Notifies clients that the file for fromUri is ready at toPath. It is sent for direct
     * downloads and for updater replies.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the cached file already exists.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same action serves both cancelled loads and cancelled saves, told apart only by the file
     * name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the removed path. It is used by deleteCache and by the maps' deleteCallback.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used when no detail is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both the key in FILE and a readable ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, where mergeCache reads it. apply writes in the background. Nothing in this
     * class clears the flag.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }
}
