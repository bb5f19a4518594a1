/*
 * Runs playlist jobs (load from a file, expand with tracks from resource string arrays, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. A static playlist field links the jobs: load and expand replace it when they succeed,
 * while expand and save read it. Each status change is also written to private SharedPreferences,
 * so other components can poll progress through the static status helpers. A cancel intent is
 * handled on the main thread in onStartCommand and sets flags that the worker checks after each
 * long step.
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

/**
 * Callers build start intents from the action and extra constants below; only createLoadIntent
 * builds one here.
 */
public class Audioplayer_1588505656_81e6b7365c_PlaylistManager extends IntentService {
    // actions:
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    // broadcast actions:
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    // extras:
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app718152.PlaylistManager";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast may be sent before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent load or save task; it is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistStore fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared on this instance.
     */
    private volatile boolean cancelled;
    
    /* shared (main) playlist */
    private static Playlist currentPlaylist;

    public Audioplayer_1588505656_81e6b7365c_PlaylistManager() {
        super("Audioplayer_1588505656_81e6b7365c_PlaylistManager");
    }

    /**
     * The trailing dot lets receivers tell this service's actions and broadcasts apart by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
    
    /**
     * sets static (main) playlist
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// The service also replaces this value from its worker thread whenever a load or expand
    	// succeeds, so a playlist set here can be overwritten.
    	currentPlaylist = playlist;
    }
    
    /**
     * get static (main) playlist
     *
     */ 
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        // The base class must set up its worker thread before any intent is handled.
        super.onCreate();
        // do one-time initialization
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any pending or running load as cancelled and cancels a running expand, but leaves a
     * running save alone so the file write can finish.
     */
    @Override
    public void onDestroy() {
        // cancel any unfinished work
        if (status != PlaylistManagerStatus.SAVING && fileTask != null
                && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so setting the flags here
        // is how a running job learns it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.cancelReason = Playlist.PlaylistStore.CancelReason.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf ends the service once no more work is queued, which triggers onDestroy and
            // its cleanup.
            this.stopSelf();
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles an intent | command, i.e. load, expand, save or cancel playlist
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // nothing to do
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 1000*60*60*24 = 86,400,000 ms; a value of 0 or less turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // default = 1 day
            // A null or empty file name fails at once, with ERROR_LOADING in the status extra of
            // the error broadcast.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // A cancel that arrived during the load overrides whatever status loadPlaylist set, so
            // listeners get CANCELLED_LOADING and not a result.
            if (cancelled || (fileTask != null && fileTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
            // broadcastPlaylistNotLoaded copies that status into its extra.
            if (playlist != null) {
                broadcastPlaylistLoaded(fileName, playlist);
            } else {
                // Covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells which.
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Expanding needs a loaded playlist; without one the job fails as ERROR_EXPANDING with
            // no file name or id.
            Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = unexpandedPlaylist.playlistId;
            // All four ids must be given; 0, the default, names no resource, and getStringArray
            // throws Resources.NotFoundException for an id it cannot find.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing file name (null) still passes this test, in which case savePlaylist later
            // rejects it and broadcasts ERROR_SAVING after the expand result.
            boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // This is checked before the resource arrays are read, so a cancel that arrived
            // earlier skips that work.
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.playlistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the id and name of the current playlist, so the expanded
                    // playlist replaces it under the same id.
                    expandTask = new Playlist.PlaylistBuilder(unexpandedPlaylist.playlistId, unexpandedPlaylist.name);
                    if (expandTask != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The builder starts from the current playlist's properties, and
                        // addTracks then adds the tracks from the resource arrays.
                        expandTask.author = unexpandedPlaylist.author;
                        expandTask.description = unexpandedPlaylist.description;
                        expandTask.imageUrl = unexpandedPlaylist.imageUrl;
                        expandTask.link = unexpandedPlaylist.link;
                        expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();

                    }
                }
            }

            // A cancel during build wins over a result; the id captured before expanding goes into
            // the error broadcast.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told before the broadcast goes out, and the broadcast also makes the
            // expanded playlist the shared one.
            if (expandedPlaylist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // broadcast playlist
   				AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving happens only after listeners have the expanded playlist, so a save
                // failure does not undo the expand.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is shared at the moment this intent is handled; if there is
            // none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // can't do anything here since this is handled in onStartCommand
        }
    }

    /**
     * Returns the stored playlist only when it loaded without cancel or failure and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlistFromFile = null;
        fileTask = new Playlist.PlaylistStore();
        if (fileTask == null) {
            return null;
        }
        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            fileTask.load(this, fileName);
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                // operation cancelled or failed: return no playlist
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                return null;
            }
            // check if timestamp is ok
            long age = now - fileTask.timestamp;
            // Example: with the one-day default, a file stamped 2 h ago has an age of 7,200,000 ms
            // and is FRESH, while one stamped 25 h ago is STALE; a timestamp in the future gives a
            // negative age and is STALE as well.
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                playlistFromFile = fileTask.toPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is told only for a fresh playlist; the shared field is set later,
                // in broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlistFromFile);
            } else {
                setStatus(PlaylistManagerStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlistFromFile;
    }

    /**
     * Saves the specified playlist to a file
     * 
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            fileTask = new Playlist.PlaylistStore(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                // The return after the broadcast keeps a successful save from reaching the error
                // path at the end.
                fileTask.save(this, fileName);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field serves this instance's broadcasts, and the stored copy serves readStatus callers
     * in other components.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences sp = getSharedPreferences(
                "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so a status read right after setStatus sees the new
                // value.
                ed.commit();
            }
        }
    }

    /**
     * Reads the same preferences file that persistStatus writes; UNKNOWN means no job has stored a
     * status yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(
        		"com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistManagerStatus constant.
                result = PlaylistManagerStatus.valueOf(sp.getString("STATUS",
                        PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * A status that ended in any result or error, such as FRESH or ERROR_LOADING, counts as not
     * busy here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = readStatus(ctx);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = readStatus(ctx);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Loads from these intents always accept the file, however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        // someone wants to load a playlist:
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588505656_81e6b7365c_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /* broadcast events */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before listeners are told, so a receiver can read it
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set by loadPlaylist tells receivers whether the file was stale, missing or
        // unreadable.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners that call getCurrentPlaylist on this broadcast get the expanded playlist
            // and not the one it was built from.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is always set, while the file name and id are added only when known, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
