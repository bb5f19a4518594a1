/*
 * Keeps one record per URI (path, cached flag, state, progress) in a ConcurrentHashMap. Setters
 * are synchronized and change a copy from edit() before putting it back. That way two writers
 * can't lose each other's field change, and readers without the lock still get a whole record.
 * Status setters call the listener outside the lock. verify() and save() move the whole map to and
 * from a file in the app's private files dir, in one binary record layout that both must keep in
 * step.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map from an audio item's URI to its CacheItem, saved to and loaded from a cache
 * file in the app's files dir. Writers replace an entry with a changed copy, so readers on other
 * threads always see a whole item.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(16, null);
    }

    public AudioCacheMap(int numShards, DeleteCallback deleteCallback) {
        // numShards becomes the ConcurrentHashMap concurrency level, a sizing hint for concurrent
        // writers; the initial capacity is always 16.
        items = new ConcurrentHashMap<>(16, 0.75f, numShards);
        this.deleteCallback = deleteCallback;
    }

    private CacheItem find(String key) {
        // A null key counts as absent here, because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        return key != null ? items.get(key) : null;
    }

    /** A copy of the key's item, or a new one for it, to change and put back. */
    private CacheItem edit(String key) {
        CacheItem item = find(key);
        if (item != null) {
            // Changing a copy leaves the stored item untouched until put replaces it.
            return item.copy();
        }
        item = new CacheItem();
        item.cacheKey = key;
        return item;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // Never returns null: a missing key gives CacheItem.empty(), so the getters below read its
        // defaults.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** "" when the key has no path. */
    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public String getTempPath(String key) {
        String path = getPath(key);
        // For example, "/x/a.mp3" gives "/x/a.mp3.part", while a key with no path gives "" rather
        // than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev14664.app718152/files/audio_cache").getAbsolutePath();
    }

    /** A path in getDirectory() of its own for the URI, ending in the file name the URI gives. */
    public String createPath(String uri) {
        // The URI's hash as 8 hex digits keeps same-named files from different URIs apart. A hash
        // of 0x1a2b and the name a.mp3 give "00001a2b_a.mp3"; a negative hash prints all 8 digits
        // of its two's complement.
        String name = String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = edit(key);
        item.filePath = path != null ? path : "";
        items.put(key, item);
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = edit(key);
        item.cached = cached;
        items.put(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        item.progress = progress;
        items.put(key, item);
    }

    /** Tells the status listener after the change; so does setProgressAndStatus. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.state = state;
            items.put(key, item);
        }
        // Called after the lock is released, so a listener that calls back into this map doesn't
        // hold up other writers.
        statusChanged(key, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.progress = progress;
            item.state = state;
            items.put(key, item);
        }
        statusChanged(key, state);
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        // Read once into a local, so a concurrent change to the field can't null it between the
        // check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Takes in the other map's entries; they win over this map's. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Loads the file's entries into this map; FileNotFoundException when there is no such file.
     * It stops early once the task is cancelled.
     */
    public void verify(Context context, String fileName, CancellableTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The leading count bounds the loop. Entries already read stay in the map if the task
            // is cancelled, and a file shorter than its count ends in EOFException.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                CacheItem item = new CacheItem();
                item.cacheKey = in.readUTF();
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                // The state is stored by its enum name, so renaming a CacheState constant makes
                // files that hold the old name throw IllegalArgumentException here.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A key that repeats in the file keeps its last record.
                items.put(item.cacheKey, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to a temp file that then replaces the file; a cancelled save leaves the
     * file as it was.
     */
    public void save(Context context, String fileName, CancellableTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        // A snapshot of the values, so the count written matches the records that follow even
        // while other threads edit the map.
        List<CacheItem> list = new ArrayList<>(items.values());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The layout must match verify(): the count, then per item its key, path, cached flag,
            // state name and progress.
            out.writeInt(list.size());
            for (int i = 0; i < list.size() && !task.isCancelled(); i++) {
                CacheItem item = list.get(i);
                out.writeUTF(item.cacheKey);
                out.writeUTF(item.filePath);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (task.isCancelled()) {
            // After a cancel, the temp file's count is larger than the records it holds, so it is
            // thrown away and the real file is never replaced.
            temp.delete();
        } else if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
