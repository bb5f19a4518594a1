/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Loading reads a stored playlist through
 * Playlist.PlaylistStore and checks its age, then hands a fresh one to AudioService. Expanding
 * builds a new playlist from four string-array resources on top of the current one, and can save
 * it afterwards. Each step writes a status to SharedPreferences, so other components can read it
 * through readStatus even when the service is not running. Cancel requests arrive on the main
 * thread in onStartCommand and reach the worker through volatile fields.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588505866_78d526e7bd_PlaylistManager extends IntentService {
    /**
     * Store used for both loading and saving. Each load or save replaces it, so cancel and
     * onDestroy only reach the most recent one; it is volatile because the main thread reads it
     * while the worker thread writes it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and cleared nowhere here, so every later load or expand handled
     * by this service instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; the not-loaded and error broadcasts send its name as
     * the reason.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. It is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1588505866_78d526e7bd_PlaylistManager() {
        super("Audioplayer_1588505866_78d526e7bd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is left alone so a write in progress is not marked cancelled;
        // otherwise a pending or running load gets its cancelReason set.
        if (status != PlaylistManagerStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect at
        // once instead of waiting behind queued work. The cancel intent is still passed to super
        // and queued, but no branch in onHandleIntent matches it.
        if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(_EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. createLoadIntent passes 0 instead, which turns the staleness
                // check off.
                long maxAgeMillisecs = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel signal turns the result into CANCELLED_LOADING, even if a playlist
                // was loaded and loadPlaylist already passed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When no playlist comes back, loadPlaylist has already set the reason (STALE,
                // NOT_FOUND or ERROR_LOADING), and the not-loaded broadcast carries it.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Works on the playlist that is current when the intent is handled; with none,
                // expanding ends in ERROR_EXPANDING and a null playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // Each resource id defaults to 0 when its extra is missing.
                    int resourceId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(_EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not the empty string. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        Resources res = playlist != null ? getResources() : null;
                        if (res == null) {
                            expanded = null;
                        } else {
                            // Kept in the field so that a cancel intent or onDestroy can reach the
                            // builder while it runs.
                            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
                            if (expander == null) {
                                expanded = null;
                            } else {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, types.
                                String[] files = res.getStringArray(resourceId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesId);

                                // Copying these keeps the source's author, description, image and
                                // link on the expanded playlist.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel can arrive while addTracks or build runs, so the builder is checked
                    // again once they finish.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // Order matters. AudioService gets the expanded playlist first. The
                        // broadcast then makes it current. Saving runs last, so
                        // EXPANDED is soon overwritten by SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        // broadcastExpanded also makes the expanded playlist current, so a save
                        // requested after this writes that playlist.
                        broadcastExpanded(expanded);
                        if (shouldSave) {
                            // Saves to the same filename the expand intent carried; savePlaylist
                            // sends its own saved or error broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whichever playlist is current when the intent is handled; savePlaylist
                // turns a null playlist into ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check, and sets a status
     * on every path. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
     * age exceeds the limit, so the status is STALE and null is returned; with a max age of 0, any
     * successful load counts as fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load is recorded here as ERROR_LOADING; onHandleIntent later
                // replaces that with CANCELLED_LOADING when it sees the store cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive max age marks older (or future-dated) playlists as stale
                long age = now - loader.timestamp;
                // Example: a timestamp 5,000 ms in the future gives an age of -5,000, which also
                // counts as STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistManagerStatus.STALE);
                } else {
                    // Only the fresh path builds the playlist and notifies AudioService; it
                    // becomes current later, in broadcastPlaylistLoaded.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before any store is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the store is replaced, so onDestroy will not mark the save as
        // cancelled.
        setStatus(PlaylistManagerStatus.SAVING);
        // Wraps the playlist for writing and replaces whatever store the last load left behind.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // On success the method returns right after the saved broadcast; an IOException
            // instead falls through to ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Updates both copies of the status: the field feeds the broadcasts, and the preference feeds
     * readStatus.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF, status);
    }

    private void persistStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes at once, so the status can be read back as soon as setStatus
                // returns.
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus persistedStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            persistedStatus = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return persistedStatus;
    }

    /**
     * This and the next two helpers read the persisted status, not the field, so code outside the
     * service can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so loads started through this intent never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(_ACTION_LOAD, null, context,
                Audioplayer_1588505866_78d526e7bd_PlaylistManager.class);
        i.putExtra(_EXTRA_FILENAME, filename);
        i.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent mediaServiceIntent = new Intent();
            mediaServiceIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
            mediaServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            mediaServiceIntent.putExtra(_EXTRA_FILENAME, filename);
            mediaServiceIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(mediaServiceIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent mediaServiceIntent = new Intent();
        mediaServiceIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
        mediaServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, for example NOT_FOUND or STALE.
        mediaServiceIntent.putExtra(_EXTRA_STATUS, status.name());
        mediaServiceIntent.putExtra(_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(mediaServiceIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent mediaServiceIntent = new Intent();
            mediaServiceIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
            mediaServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the loaded broadcast, the playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            mediaServiceIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(mediaServiceIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent mediaServiceIntent = new Intent();
        mediaServiceIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
        mediaServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mediaServiceIntent.putExtra(_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(mediaServiceIntent);
    }

    /**
     * Load and save errors pass a filename, expand errors pass a playlist id, and either may be
     * null, so each extra is added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mediaServiceIntent = new Intent();
        mediaServiceIntent.setAction(_BROADCAST_ERROR);
        mediaServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mediaServiceIntent.putExtra(_EXTRA_STATUS, status.name());
        if (filename != null)
            mediaServiceIntent.putExtra(_EXTRA_FILENAME, filename);
        if (playlistId != null)
            mediaServiceIntent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(mediaServiceIntent);
    }

    private static final String _ACTION_PREFIX = "com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.";

    /**
     * All four action strings start with this prefix.
     */
    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    private static final String _ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";

    private static final String _ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";

    private static final String _ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";

    private static final String _ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    /**
     * Receivers must match these broadcast action strings exactly; each sent intent also carries
     * CATEGORY_DEFAULT.
     */
    private static final String _BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14664.app718152" +
            ".Audioplayer_1588505866_78d526e7bd" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app718152" +
            ".Audioplayer_1588505866_78d526e7bd" +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String _BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app718152" +
            ".Audioplayer_1588505866_78d526e7bd" +
            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String _BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14664.app718152" +
            ".Audioplayer_1588505866_78d526e7bd" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String _BROADCAST_ERROR = "com.ixlerel.dev14664.app718152" +
            ".Audioplayer_1588505866_78d526e7bd" +
            ".PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so callers must use these
     * constants and not build the keys from getActionPrefix.
     */
    private static final String _EXTRA_FILENAME = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.FILENAME";

    private static final String _EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.FILES_RES_ID";

    private static final String _EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String _EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String _EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String _EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String _EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String _EXTRA_STATUS = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.STATUS";

    private static final String _EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app718152" +
            ".PlaylistManager.extra.PLAYLIST_ID";

}
