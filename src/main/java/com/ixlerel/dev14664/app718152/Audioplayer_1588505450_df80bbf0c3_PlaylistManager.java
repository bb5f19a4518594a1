/*
 * Background service that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * stored playlist through a PlaylistStore and checks its age. EXPAND rebuilds the static current
 * playlist from string-array resources through a PlaylistBuilder, and SAVE writes that current
 * playlist. Every phase change goes through setStatus, which also persists the status so the
 * static helpers can query it from any context. Cancellation arrives through onStartCommand on the
 * main thread, which flags the service and cancels the store or builder in flight; onDestroy does
 * the same unless a save is running.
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

public class Audioplayer_1588505450_df80bbf0c3_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the action and broadcast names below; getActionPrefix hands it to other
     * classes.
     */
    private static String ACTION_PREFIX = "com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.";
    /**
     * Name of the private shared-preferences file where setStatus stores the status name under the
     * key STATUS.
     */
    private static String PREF_SETTINGS = "com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so they reach receivers only within this app's process.
     */
    private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Covers failures and cancellations alike; receivers tell them apart by the EXTRA_STATUS name
     * it carries.
     */
    private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * FILENAME is read from incoming intents and also echoed on outgoing broadcasts; PLAYLIST_ID
     * and STATUS appear only on broadcasts.
     */
    private static String EXTRA_FILENAME = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.PLAYLIST_ID";
    private static String EXTRA_STATUS = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced per job on the worker thread and cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the persisted status; the broadcast helpers read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Shared through the static accessors; EXPAND and SAVE read it, and successful load and expand
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588505450_df80bbf0c3_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1588505450_df80bbf0c3_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; otherwise a pending or running store is only marked
        // CANCELLED, while a builder is cancelled outright.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once instead of waiting behind the job it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent, so a CANCEL also reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // For a null name the error broadcast carries no filename extra; an empty name is
                // attached as-is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel seen after loading wins over the result, even if loadPlaylist already
                // built a playlist and notified AudioService.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        broadcastPlaylistLoaded(filename, p);
                    }
                } else {
                    // The receiver learns why through the status loadPlaylist left, such as STALE
                    // or NOT_FOUND.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must have set it first.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = p.playlistId;
                // The caller must supply all four array ids; 0 is not a valid resource id and
                // getStringArray would throw Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set savePlaylist runs with
                // null and reports ERROR_SAVING after the playlist has already been expanded.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPl = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A fresh builder per expansion keeps the id and name; the remaining
                        // metadata is copied from the current playlist before the tracks are
                        // added.
                        playlistBuilder = new Playlist.PlaylistBuilder(p.playlistId, p.name);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            playlistBuilder.description = p.description;
                            playlistBuilder.author = p.author;
                            playlistBuilder.imageUrl = p.imageUrl;
                            playlistBuilder.link = p.link;

                            expandedPl = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled from the main thread during build is reported as cancelled
                // even if build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPl != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told first; the broadcast then makes the expanded playlist
                    // current, and the optional save runs last.
                    AudioService.onPlaylistExpanded(expandedPl);
                    if (expandedPl != null) {
                        broadcastPlaylistExpanded(expandedPl);
                    }
                    // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
                    // so EXPANDED does not stay persisted.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPl, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A new store per load means a cancel from the main thread always targets the load in
     * progress; the result is null unless the stored data is fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist p = null;
        try {
            if (playlistStore != null) {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A failed or cancelled store gives ERROR_LOADING (a cancel is then reported as
                // CANCELLED_LOADING by the caller) and null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: with the 86400000 ms default and a timestamp two hours old, age is
                    // 7200000, within the limit, so the playlist is FRESH; a timestamp in the
                    // future gives a negative age and counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = playlistStore.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else
                        setStatus(PlaylistManagerStatus.STALE);
                } else
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Bad input and a failed write share the error tail at the end; only a successful save returns
     * early.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            // Set here again because the expand path calls this without going through the SAVE
            // action.
            setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the field so onDestroy sees it, where the SAVING status keeps it from
            // being cancelled.
            playlistStore = new Playlist.PlaylistStore(p);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is committed synchronously, so getStatus in another component sees it at once,
     * and the last value stays stored after the service stops.
     */
    private void setStatus(PlaylistManagerStatus s) {
        status = s;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences settings = getSharedPreferences(PREF_SETTINGS,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREF_SETTINGS,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * These helpers read only the persisted status, so they work without a reference to a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Max age 0 accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588505450_df80bbf0c3_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist get the playlist just
        // loaded.
        currentPlaylist = p;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing the current playlist here means a later SAVE writes the expanded version.
        currentPlaylist = p;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null arguments are left out of the broadcast rather than attached as null extras.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
