/*
 * Handles one load per request on the IntentService worker thread. A fresh map is filled from the
 * named file and is registered with AudioCacheService only when the read finishes without being
 * cancelled. The current cancel token sits in a volatile field so that onDestroy, on the main
 * thread, can stop a read in progress.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files dir into a new map, registers the map with
 * AudioCacheService under the file's name, and answers with LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private volatile CancellableTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancellableTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.FILENAME");
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final CancellableTask task = new CancelToken();
        // Set before the read starts, so a destroy during the read can reach it.
        currentTask = task;
        String result;
        try {
            cacheMap.verify(this, fileName, task);
            // A cancelled read holds only some of the entries, so the map is dropped rather than
            // registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        currentTask = null;
        // The action ends in the outcome word, so a receiver filters on one of the four suffixes.
        Intent reply = new Intent("com.ixlerel.dev14664.app718152.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
