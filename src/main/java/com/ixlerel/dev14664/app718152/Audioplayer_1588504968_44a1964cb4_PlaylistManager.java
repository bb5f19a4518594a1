/*
 * Runs as an IntentService that loads a saved playlist from a file, builds a playlist's tracks
 * from string-array resources, and saves a playlist to a file, handling queued requests one at a
 * time on a worker thread. onHandleIntent dispatches by action, and results go out as local
 * broadcasts that carry a status, filename or playlist id. Each status change is also written to
 * private SharedPreferences, so the static helpers can read it from any Context. The static
 * currentPlaylist is shared: expand and save read it, while a successful load or expand replaces
 * it. Cancel requests arrive in onStartCommand on the main thread, so the volatile fields are
 * rechecked after the work ends.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14664.app718152.Playlist.PlaylistBuilder;
import com.ixlerel.dev14664.app718152.Playlist.PlaylistStore;
import com.ixlerel.dev14664.app718152.Playlist.PlaylistStore.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588504968_44a1964cb4_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app718152.PlaylistManager";

	/**
	 * The trailing dot lets callers match every inbound action and outbound broadcast name by
	 * prefix, since broadcast names are built on ACTION_PREFIX too.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	//Inbound Intent actions           
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD"; //Load the playlist from the given file.
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND"; //Expand the playlist's track resources.
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE"; //Save the playlist to the given file.
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL"; //Cancel in-progress operation

	//Inbound extras.
	//Filename for load, save.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/**
	 * Resource ids of the string arrays read during expand; a missing extra yields id 0, which is
	 * passed straight to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Absent, it defaults to one day; zero or negative turns off the staleness check, because
	 * loadPlaylist only tests age when the value is above 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; //Max age of the saved list, in milliseconds, before it's too stale to be used.
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; //If truthy, save using the filename extra.

	//Actual in-progress playlist that may be in the process of being expanded.
	private static Playlist currentPlaylist;
	
	//Outbound Intent actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	//Outbound extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Set in onCreate; every outbound broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process see results.
	 */
	private LocalBroadcastManager broadcastManager;
	//Volatile because onStartCommand and onHandleIntent may be executing on
	//different threads.
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Holds the store for whichever load or save ran last; it is replaced per operation, and
	 * onDestroy uses status to tell whether it belongs to a save.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Once set, it is never cleared in this instance, so a later load or expand on the same
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Lets other classes seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1588504968_44a1964cb4_PlaylistManager() {
		super("Audioplayer_1588504968_44a1964cb4_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running load is marked cancelled, but not while status is SAVING, so a save in
	 * progress is left to finish; a live expander is always cancelled.
	 */
	public void onDestroy() {
		if (status != PlaylistManagerStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelReason = CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL request reaches a load or
	 * expand already running in onHandleIntent. The intent still goes to super and gets queued,
	 * where onHandleIntent ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				//Use a default of 1 day.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fname == null || "".equals(fname)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fname, null);
					return;
				}
				else {
					Playlist p = loadPlaylist(fname, maxage);
					// Cancellation is checked before the result, so a cancel during the load is
					// reported as CANCELLED_LOADING even if a playlist came back; this overwrites
					// any status set by loadPlaylist.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					}
					else if (p != null){
						broadcastPlaylistLoaded(p, fname);
					}
					else {
						// The broadcast's status extra carries whatever loadPlaylist set: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(fname);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Takes a local snapshot so a concurrent change to currentPlaylist cannot switch
				// playlists mid-expand.
				Playlist raw = currentPlaylist;
				if (raw == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = raw.playlistId;
				//Get the resource ids of the items data resources.
				int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fname = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag true, saving is
				// attempted and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist p = null;
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					if (raw != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field, not a local, so onStartCommand and onDestroy can
							// cancel it while addTracks runs; the playlist metadata is copied from
							// raw before building.
							expander = new PlaylistBuilder(raw.playlistId, raw.name);
							if (expander != null) {
								String[] saRawFiles = res.getStringArray(nFilesResId);
								String[] saTitles = res.getStringArray(nTitlesResId);
								String[] saDescriptions = res.getStringArray(nDescriptionsResId);
								String[] saTrackTypes = res.getStringArray(nTrackTypesResId);
								PlaylistBuilder b = expander;
								b.author = raw.author;
								b.description = raw.description;
								b.imageUrl = raw.imageUrl;
								b.link = raw.link;
								p = b.addTracks(saRawFiles, saTitles, saDescriptions, saTrackTypes).build();
							}
						}
					}
				}
				//Honor any cancellation that happened while expanding.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (p != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					
					// AudioService gets the expanded playlist. currentPlaylist becomes p only in
					// broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(p);
					
					broadcastPlaylistExpanded(p);
					// Saving comes after the expanded broadcast, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, fname);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				String fname = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				savePlaylist(p, fname);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing, or reading
	 * throws. Each of these sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A fresh store per load, so cancel and failure flags from an earlier operation do not
		// carry over.
		loader = new PlaylistStore();
		Playlist p = null;
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from when the load started.
				long dt = System.currentTimeMillis();
				loader.load(Audioplayer_1588504968_44a1964cb4_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				else {
					long dtSaved = loader.timestamp;
					long dtStale = dt - dtSaved;
					// Example: with maxAge 86400000 and a file saved 48 hours earlier, dtStale is
					// 172800000, so the result is STALE. A saved timestamp later than now gives a
					// negative dtStale and is also stale.
					if (maxAgeMillisecs > 0 && (dtStale < 0 || dtStale > maxAgeMillisecs)) {
						setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService gets the playlist before the loaded broadcast sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new PlaylistStore(p);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory status for this instance's broadcasts and persists it for the static
	 * readers.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String name, PlaylistManagerStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; Enum.valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 disables the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588504968_44a1964cb4_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced here, just before the broadcast goes out, so receivers
			// can read it at once.
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status name current at send time, which is set by loadPlaylist just before.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			i.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
