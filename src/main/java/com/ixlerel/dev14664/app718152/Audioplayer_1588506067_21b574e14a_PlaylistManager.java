/*
 * Loads, expands and saves a playlist on an IntentService worker thread, picking the job from
 * action strings built on actionPrefix(). LOAD reads a Playlist.PlaylistStore from a file and
 * drops it if it is older than a maximum age. EXPAND rebuilds the static loadedPlaylist with
 * tracks taken from four string-array resources through a PlaylistBuilder. SAVE writes
 * loadedPlaylist back to a file. Each outcome goes out as a LocalBroadcastManager broadcast, and
 * each status change is also committed to SharedPreferences so the static readers can query it
 * from other components. CANCEL is handled on the main thread in onStartCommand, which flags the
 * shared store and builder that the worker checks after each step.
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

public class Audioplayer_1588506067_21b574e14a_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; it is set after a successful LOAD or
     * EXPAND and is the input for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save, so a cancel always reaches the store of the latest operation.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Prepended to every "action.*" and "broadcast.*" name used below, so senders and receivers
     * must build names the same way.
     */
    public static String actionPrefix() {
        return "com.ixlerel.dev14664.app718152.Audioplayer_1588506067_21b574e14a.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }


    public Audioplayer_1588506067_21b574e14a_PlaylistManager() {
        super("Audioplayer_1588506067_21b574e14a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is being saved is not marked cancelled, so destroying the service does not tag an
     * in-progress save as stopped. A running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Playlist store
        if (status != PlaylistManagerStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;

        // Playlist builder
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled. The cancelled flag is never reset, so
     * any LOAD or EXPAND handled later by this instance also reports cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (store != null) store.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent then reaches it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so these actions never
     * overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();

            // LOAD action
            if ((Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                // Arguments
                final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; zero or a negative
                // value turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Load the playlist
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadFromFile(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a playlist that loaded fine is
                    // still discarded and reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        postHandleLoadingAction(playlist, fileName);
                    }
                    else {
                        // loadFromFile has already set STALE, NOT_FOUND or ERROR_LOADING, and that
                        // status is what this broadcast carries.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
                else {
                    // A null or empty name ends up here; broadcastError then leaves out the
                    // FILENAME extra when the name is null.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            // EXPAND action
            else if ((Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Check previously loaded playlist
                final Playlist playlist = loadedPlaylist;
                final String playlistId = playlist != null ? playlist.playlistId : null;
                if (playlist != null) {
                    // Arguments
                    final int filesResourceId = intent.getIntExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off; a null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist unless cancelled
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        expandedPlaylist = expandPlaylist(playlist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
                    }

                    // Post handling
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        postHandleExpandingAction(playlist, expandedPlaylist, saveAfterExpanding, fileName);
                    }
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing loaded yet, so the error broadcast carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE action
            else if ((Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.SAVE").equals(action)) {
                // Set before savePlaylist so that onDestroy leaves the store's cancel reason alone
                // for the whole save.
                setStatus(PlaylistManagerStatus.SAVING);

                // Check previously loaded playlist
                final Playlist playlist = loadedPlaylist;

                // Argument(s)
                final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME");

                // Save the playlist
                savePlaylist(playlist, fileName);
            }

            // CANCEL action
            else if ((Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Status stays FRESH from loadFromFile; the playlist is published as loadedPlaylist before the
     * broadcast, so receivers can read it through getLoadedPlaylist.
     */
    private void postHandleLoadingAction(final Playlist playlist, final String fileName) {
        // Broadcast if the playlist was loaded successfully
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void postHandleExpandingAction(final Playlist playlist, final Playlist expandedPlaylist, final boolean saveAfterExpanding, final String fileName) {
        // For expanded playlists only
        if (expandedPlaylist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);

            // The AudioService callback gets the expanded playlist. loadedPlaylist is replaced
            // by it just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Broadcast success
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, so receivers of PLAYLIST_EXPANDED see the
            // expanded playlist.
            loadedPlaylist = expandedPlaylist;
            intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
            broadcastManager.sendBroadcast(intent);

            // Save the playlist if requested
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
            }
        }
    }

    /**
     * Returns the playlist only when the store loads without cancel or failure and is young
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
        final long currentMillisecs;
        Playlist result = null;

        // Kept in the field so a CANCEL can mark this store while load is running.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                currentMillisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Reject playlists older than the maximum age
                    final long age = currentMillisecs - store.timestamp;
                    // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the maximum and the result is STALE; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // Called on the worker thread before onHandleIntent checks for
                        // cancellation, so AudioService may get a playlist that is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds a new playlist with the old one's id and name, copies its author, description, image
     * and link, and adds tracks from the four arrays in the order files, titles, descriptions,
     * track types.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId) {
        Playlist result = null;
        Resources resources = getResources();

        if (playlist != null && resources != null) {
            // Playlist builder
            builder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
            if (builder != null) {
                // Arrays
                final String[] fileUrls = resources.getStringArray(filesResourceId);
                final String[] titles = resources.getStringArray(titlesResourceId);
                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                // Copy the playlist's properties
                builder.author = playlist.author;
                builder.description = playlist.description;
                builder.imageUrl = playlist.imageUrl;
                builder.link = playlist.link;

                // Expand the playlist
                result = builder.addTracks(fileUrls, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    /**
     * Success sets SAVED, broadcasts and returns early; a null playlist, a null or empty name, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);

            // Replacing the field lets a CANCEL reach this store, while onDestroy skips it because
            // status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The in-memory value feeds the broadcasts; the persisted copy is what the static readers see.
     */
    private void setStatus(PlaylistManagerStatus statusValue) {
        status = statusValue;
        persistStatus("STATUS", statusValue);
    }

    private void persistStatus(String key, PlaylistManagerStatus statusValue) {
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev14664.app718152.Audioplayer_1588506067_21b574e14a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Uses the same preferences file and key as persistStatus; returns UNKNOWN until a status has
     * been stored. The stored value stays until the next setStatus, even after the service stops.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.ixlerel.dev14664.app718152.Audioplayer_1588506067_21b574e14a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1588506067_21b574e14a_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Audioplayer_1588506067_21b574e14a_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Audioplayer_1588506067_21b574e14a_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns the age check off, so a file of any age is accepted.
     */
    static Intent loadIntent(Context context, String fileName) {
        final Intent intent = new Intent(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "action.LOAD", null, context, Audioplayer_1588506067_21b574e14a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when not null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
