/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * by local broadcast: DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand runs on the main thread before an intent is queued, so a CANCEL takes effect
 * there at once. It flags the running download through the volatile cancelled fields and remembers
 * the URI in cancelledUris, so a queued download of that URI is skipped when onHandleIntent
 * reaches it. downloadFile resolves the destination, holds a Wi-Fi lock and hands the transfer to
 * ChunkedDownloader with a ProgressReporter, which relays progress and exposes the cancel flags.
 * Each broadcast carries the original request's extras so receivers can match it.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, and every send method uses it, so nothing can broadcast before onCreate has
     * run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; it is reset to false at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download onHandleIntent is handling now; onStartCommand compares a cancel's URI
     * against it.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request. A cancel stamped earlier than this does not stop it, and a
     * zero on either side disables that check.
     */
    private volatile long timestamp;
    /**
     * URIs of cancels not yet answered. onStartCommand (running download) or onHandleIntent (queued
     * download), whichever takes a URI out, answers CANCELLED, so a download is answered once.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Reporter of the current download, replaced for each one; onStartCommand and onDestroy set
     * its own cancelled flag so that progress broadcasts stop.
     */
    ProgressReporter progressListener;

    /*
     * Broadcasts
     */
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev14664.app718152.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev14664.app718152.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev14664.app718152.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app718152.FileDownloader.broadcast.ERROR";
    /*
     * Actions
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app718152.FileDownloader.action.CANCEL";
    /*
     * Extras
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev14664.app718152.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev14664.app718152.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev14664.app718152.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev14664.app718152.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev14664.app718152.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev14664.app718152.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev14664.app718152.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev14664.app718152.extra.TIMESTAMP";

    public FileDownloader() {
        // The name labels the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so ChunkedDownloader sees isAborted and onProgress return true for a
        // download still running on the worker thread.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is acted on here; every intent, the cancel included, still goes to super
            // and is queued for onHandleIntent.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean validCommand = true;
                // Example: a cancel stamped 100 against a running download stamped 200 was sent
                // before that request, so it is not valid for it; a stamp of 0 on either side
                // accepts the cancel.
                if (timestamp != 0 && this.timestamp != 0) {
                    if (timestamp < this.timestamp) validCommand = false;
                }
                // A null URI cancels whatever is running. An empty URI never matches. The URI is
                // remembered first, so a queued download of it is answered when it comes up.
                cancelledUris.add(fromUri);
                // The running download stops only if the URI matches it and the stamp check
                // passed; remove returns true only while the URI is still pending, so a cancel
                // onHandleIntent already answered is not answered twice. When there is no match,
                // the URI stays pending for a queued download.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validCommand && cancelledUris.remove(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running download's URI rather than the cancel's, so a cancel
                    // with a null URI is answered with the URI actually stopped.
                    sendCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand. The downloads queued before it have come up by now,
        // so its URI is forgotten.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        // State is reset before any later check; fromUri and timestamp are published here for
        // onStartCommand to compare against later cancels.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path is reported as an ERROR broadcast rather than thrown.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Cancelled while it waited: answered here and not fetched.
        if (cancelledUris.remove(fromUri)) {
            sendCancelled(fromUri, intent);
            return;
        }

        // Null means the transfer failed, and ERROR was then already sent unless the download was
        // cancelled.
        File destination = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download was reported by onStartCommand, so it is not reported again.
        if (!cancelled && destination != null) {
            sendDownloaded(fromUri, destination.getAbsolutePath(), intent);
        }
    }

    /**
     * Blocks the worker thread until ChunkedDownloader returns. Yields the file on success, or at
     * once without any broadcast when overwrite is false and the file exists; yields null after an
     * IOException. Throws IllegalArgumentException when toPath is a directory and no file name can
     * be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destination = new File(toPath);
        if (destination.isDirectory()) {
            // name the file after the source URL
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                destination = new File(destination, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is kept and returned as if downloaded, so onHandleIntent still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        WifiManager.WifiLock wifiLock = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Keeps Wi-Fi fully on during the transfer. The lock is not reference counted, so one
            // release frees it; if acquire fails, that is only logged and the download goes on
            // without the lock.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            //noinspection ConstantConditions
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, destination.getAbsolutePath(), originalIntent);
            // Assigned before the transfer starts so onStartCommand and onDestroy can reach it;
            // the copied intent supplies the extras of each progress broadcast.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            // Learns of a cancel through the reporter's isAborted and onProgress results, and
            // signals failure by throwing IOException.
            ChunkedDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);

            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            // A cancelled download was answered CANCELLED already.
            if (!cancelled) {
                sendError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            // isHeld keeps release from running when acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * DOWNLOADING and DOWNLOADED copy only the request's extras; CANCELLED and ERROR hand the
     * whole intent to putExtras, which copies its extras too. The explicit extras are put last, so
     * they override same-named values from the request.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI given here overrides the one copied from the request, which matters when a null-URI
     * cancel reports the running download.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges ChunkedDownloader to broadcasts for one download. It has two stop flags: its own
     * cancelled ends progress broadcasts and is returned from onProgress, while isAborted reads
     * the service-wide flag.
     */
    final class ProgressReporter implements ChunkedDownloader.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set on the main thread by onStartCommand and onDestroy while the worker thread reads it.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final boolean isAborted() {
            return FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used in progress broadcasts and for chunk sizing, and stays 0 until the downloader
            // sets it.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Chunks are 5% of the total, at least 2 MiB: 100 MiB gives 5 MiB chunks, 20 MiB gives
            // 1 MiB, which is raised to 2 MiB, and an unknown total of 0 gives 2 MiB.
            final double percent = 0.05; // 5%
            final int minSize = 2048 * 1024; // 2MB
            return Math.max((int) (totalBytes * percent), minSize);
        }
    }

    /**
     * Sends both the bytes so far and the total, so receivers can work out a percentage
     * themselves.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
