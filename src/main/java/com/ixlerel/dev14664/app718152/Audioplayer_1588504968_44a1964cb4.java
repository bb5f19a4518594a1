/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService tracks each row's download and cache state. Loading, expanding and saving the
 * playlist go out as intents to the PlaylistManager service, and its results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and hands it to the player
 * through attachPlaylistToService. Player state and position arrive as local broadcasts to
 * AudioServiceReceiver, which updates the control bar only when the service is playing this
 * screen's list. PlaylistCacheTask reconciles cache flags in the background each time the cache
 * service connects. Receivers and both service bindings are set up in onStart and torn down in
 * onStop, and the row context menu chains write-settings and storage permission requests before it
 * starts SetRingtoneService.
 */
package com.ixlerel.dev14664.app718152;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1588504968_44a1964cb4 extends AndromoActivity implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener, View.OnClickListener {
    private static boolean logEnabled = true;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14664.app718152.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Brings the cache state of every playlist item in line with the files on disk and the player. */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read. startCacheTask sets it before execute,
         * and doInBackground dereferences it without a null check, so a task must never run
         * without it.
         */
        Audioplayer_1588504968_44a1964cb4 activity;

        /**
         * Runs on the AsyncTask worker thread and returns whether any cache entry was rewritten,
         * so onPostExecute can skip a redraw when nothing changed. There are two passes: with the
         * audio service bound, cache flags are reconciled and each row's playback status is
         * matched to the player; without it, only the cached flag and the DOWNLOADED state are
         * checked against the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without both a playlist and the cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once before the loop, so a settings change made while the
                // loop runs is seen only by the next task.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playingThis tells whether the service's playlist is this screen's list.
                    // Every status step below also tests playingThis, so when it is false no row
                    // is treated as the one playing.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // nowPlaying is the player's item when the player is on this list, and the
                    // empty item otherwise.
                    AudioItem nowPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so cancel(true) from onStop or
                    // startCacheTask ends the walk between rows; rows already rewritten stay
                    // rewritten.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            // A row with no cache entry gets no cache reconciliation, but it can
                            // still be marked with the player's state further down.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row flagged cached keeps the flag only while caching is
                                // enabled and the file named by cacheKey still exists; otherwise
                                // the flag is cleared. Example: caching turned off in settings
                                // with the file still present → the flag is cleared and changed is
                                // set.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.cacheKey))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.cacheKey)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem fetched for this row, before any
                                // of this iteration's setItem calls.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED row starts downloading if it is
                                // downloadable and not a live stream. This branch does not set
                                // changed.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isNowPlaying)) {
                                    // A row still marked PLAYING or STREAMING while the player is
                                    // on another row or another list is set to STOPPED. Example:
                                    // row 2 was PLAYING and the player moved to row 3 → row 2
                                    // becomes STOPPED here, and row 3 is marked just below.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row of this list gets the live state: STREAMING
                            // or PLAYING while playing, chosen by isStreaming, and PAUSED while
                            // paused. When the player is neither playing nor paused, the row is
                            // left as it is and, through continue, this block does not set
                            // changed.
                            if (playingThis && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With the service unbound, only the cached flag and the DOWNLOADED state are
                    // reconciled, using the same file test as above. Playback states and
                    // auto-download are not touched in this pass.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.cacheKey)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.cacheKey)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed changed flag from doInBackground. Every row is redrawn only
            // when something changed, the task was not cancelled, and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the player's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // a player busy with another list does not move this control bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is the name of an AudioService.PlaybackState constant, which
                // valueOf turns back into the enum.
                String state = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the coming track's text and the pause button, stops
                    // blinking, and rewinds the bar and time label to 0:00 before the new track
                    // reports any position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped: seekBar may have been cleared by onStop, so it is looked up
                        // again. The title is blanked unless it already reads the no-track text,
                        // so a stopped player leaves either an empty title or the no-track title.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateSeekBar reloads duration and position and starts the
                    // one-second progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    // Paused: the play button comes back, and titleBlinker flashes the
                    // current-time label until stopTimeBlinking is called.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and the time label to the reported position. It
                // is dropped while seekBar is null, as it is after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. A non-empty text is blanked
                // when the player is stopped and the title is not already the no-track string,
                // which matches what the Stopped case shows.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An ERROR broadcast puts its message in the title; a missing message leaves the title
            // as it is.
            if (!"com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev14664.app718152.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the PlaylistManager service's results for this screen: a load, a load that found
     * nothing, an expansion, a save, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, so it compares against the list this
                // screen held until now. It is true only when a player is bound and either has no
                // list or has a list that is the same as the old one. Example: a player holding
                // another screen's list → false, and it is not re-fed.
                boolean reattach = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before playlist is replaced. If the preferences object is
                // missing, getRepeatMode and getShuffleMode fall back to the list shown until now,
                // and the new list then takes those modes over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist is the loaded list. When it is null, the screen
                // keeps its old list and just returns.
                Playlist currentPlaylist = Audioplayer_1588504968_44a1964cb4_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The new list gets the modes read just above, so it follows the stored
                    // settings.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService must run after playlist is replaced, because it
                    // compares the service's list with this.playlist.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through savePlaylist. The expanded case below
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // The list is handed over again with iteratorIndex 0 after
                    // attachPlaylistToService. This makes sure a service that had no playlist, or
                    // had this list, ends up with the new instance.
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.iteratorIndex = 0;
                    }
                    // updateSeekBar and the blinker restart bring the control bar in line with a
                    // player that may already be paused on this list.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, a fresh expansion is started from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED takes the same steps as PLAYLIST_LOADED except the save and the
            // seek-bar refresh, then stops the refresh spinner that expandPlaylist started.
            if ("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1588504968_44a1964cb4_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.iteratorIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts with a STATUS extra reach the switch. A save or load error
            // leaves the screen unchanged, while a cancelled or failed expansion stops the spinner
            // so it does not keep turning.
            if (!"com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the AudioCache broadcasts STATUS_CHANGE, DOWNLOADING, DOWNLOADED,
     * ALREADY_IN_CACHE, DELETED, ERROR and LOADED. None of their extras are read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache change redraws the rows.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stays -1 until onCreate resolves the app name resource through AppUtils. It is used for the
     * share fallback text.
     */
    int appNameId = -1;
    /**
     * Row index to play once the player and list are ready, taken from the AutoPlayTrack intent
     * extra; -1 means none. refreshPlaylistView or onServiceConnected consume it and reset it to
     * -1 after one use.
     */
    private int autoPlayTrack = -1;
    private boolean cacheServiceBound;
    private int dimmedColor = -536870913;
    /**
     * True from the bindService call until onStop. Together with serviceBound, it stops onStart
     * and playTrackAt from binding the player a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Flip-flop state for titleBlinker: each tick shows or hides the current-time label, then
     * inverts this flag.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Receives the player service once bound and reconciles the service's playlist with this
     * screen's.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the binder's serviceReference; the steps below test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }
            // There are three cases. If the service has a non-empty list that is the same as this
            // screen's, this screen adopts the service's instance and the adapter shows it. If the
            // service has no list or an empty one, it is given this screen's list. If it plays
            // another list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After the swap, this screen and the player work on one list object, so
                        // the current index is shared.
                        playlist = servicePlaylist;
                        audioService.iteratorIndex = 0;
                        audioService.setRepeatPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                }
                // A pending autoplay request is served only after the playlist is settled, so the
                // index refers to the list the service now holds. An explicit track wins over
                // autoplay-first, and both flags are cleared after one play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlayFirst = false;
                } else if (shouldAutoPlayFirst) {
                    playTrackAt(0);
                    shouldAutoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    }

    /**
     * Receives the cache service once bound and triggers the background reconciliation of the
     * rows.
     */
    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The order is switchCache, then mergeCache, then startCacheTask, so the task checks
            // rows against the cache state after both index files have been applied.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1588504968_44a1964cb4_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioCacheService itself is nulled in onStop.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    }

    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold what the track-info dialog shows.
     * showTrackInfo fills them, onPrepareDialog renders them, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved under
     * GettingTrackInfo, and a non-null value on restore makes onCreate load with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background task doing that fetch. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    BackgroundTask pendingTask;
    /**
     * Saved and restored under the LastBad7Html key. isNewTrackInfo treats a uri equal to it as
     * not new.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays call for a playlist that the PlaylistManager expands. It decides
     * between loading through the manager and building the list directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean shouldAutoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so the spinner can be placed in it. It is null when the menu has
     * no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu starts the
     * spinner then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * The list this screen shows. It may be replaced by the service's instance or by the manager's
     * loaded list, so do not hold a long-lived reference to an old one.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheServiceHolder playlistLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection();
    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the player's position to the bar and label, then posts itself again one second later
     * only while the player is playing, so it stops on its own after a pause or stop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarControlsColor;
    private int normalColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and row index, kept while
     * permission dialogs or the write-settings screen are open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private String statusText;
    private Toast toast = null;
    /**
     * These switches gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4) through
     * titleBlinkVisible, which makes the time blink while playback is paused.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (titleBlinkVisible) {
                    currentTimeText.setVisibility(0);
                } else {
                    currentTimeText.setVisibility(4);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588504968_44a1964cb4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.checkParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control bar, wires its buttons, restores saved state, and then gets a playlist
     * in one of three ways: wait for a PlaylistManager job already running, start a load of the
     * expandable list, or build the list from the resource arrays right away.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588504968_44a1964cb4_activity_title);
        // The control bar lives in a ViewStub. setInflatedId(-1) leaves the inflated root with its
        // own id instead of overriding it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // The play and pause buttons share one click handler, onClick, which tells them apart by
        // view id. Prev, next, shuffle and repeat are handled the same way.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks in several places, so the layout must provide
        // the recycler view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is resolved only once per instance.
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // A recreated screen restores dialog, refresh and title state. A non-null pendingItem
        // means a track-info fetch was under way, which changes the load age chosen below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen took its requested track before.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlayFirst = false;
        // If the manager is already loading or expanding, no new job is started here, and its
        // result is handled by PlaylistManagerReceiver. Only a fresh start recomputes
        // expandability; a recreated screen keeps the restored flags.
        if (Audioplayer_1588504968_44a1964cb4_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                // On a fresh start while the manager is busy, expandability is recomputed from the
                // track types and files arrays, and the refresh action follows it.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588504968_44a1964cb4_track_types, R.array.Audioplayer_1588504968_44a1964cb4_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audioplayer_1588504968_44a1964cb4_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588504968_44a1964cb4_track_types, R.array.Audioplayer_1588504968_44a1964cb4_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age passed is 0 while track info is showing or being fetched, and
                // 86,400,000 ms otherwise, which is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed list is built directly from the four resource arrays with the stored
                // shuffle and repeat modes, then shown at once with no PlaylistManager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1588504968_44a1964cb4/playlist_0";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracksFromResources(this, R.array.Audioplayer_1588504968_44a1964cb4_track_files, R.array.Audioplayer_1588504968_44a1964cb4_track_titles, R.array.Audioplayer_1588504968_44a1964cb4_track_descriptions, R.array.Audioplayer_1588504968_44a1964cb4_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
        // The rotation of the default display is kept in displayRotation when the window service
        // returns one.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets normalColor from the argument, or from the toolbar theme when the argument is -1, then
     * derives dimmedColor from it, so normalColor must be settled first. The transport buttons,
     * title and time labels get the normal color; the shuffle and repeat indicators start dimmed
     * until updateShuffleIndicator and updateRepeatIndicator recolor them for their mode. With no
     * toolbar theme, the theme steps are skipped and dimmedColor equals normalColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.normalColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.normalColor = color;
        }
        this.dimmedColor = this.normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * A background of -1 leaves the control bar's background as it is. The foreground goes to
     * applyToolbarColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarControlsColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarControlsColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Always returns audio_event: the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player once, guarded by serviceBound and serviceBinding, and binds the cache
     * service on every start. Each of the four local receivers is registered only when its field
     * is null; onStop unregisters and nulls them, so each start and stop pair registers each
     * receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app718152.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
            // running.
            bindService(intent, this.audioServiceConnection, 1);
        }
        // The cache service keeps the rows' cache state; it is unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // The seven cache broadcast names share one action prefix and are added in a loop.
            // AudioCacheServiceReceiver redraws the list on any of them.
            for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
                filter.addAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast." + name);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app718152.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the control bar at once; before the player is bound, this shows the no-track
        // state.
        updateSeekBar();
    }

    /**
     * For an expandable list, a returning screen checks the manager's stored status: EXPANDED
     * starts another expansion, SAVED reloads the saved list with a one-day max age, and any other
     * status changes nothing. AdHelper.reload runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reload();
            PlaylistManagerStatus readStatus = Audioplayer_1588504968_44a1964cb4_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the scroll position and player state each time the screen leaves the foreground, and
     * ends the configuration-change window.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services and unregisters every receiver. The control-bar views held
     * in trackTitleText and seekBar are dropped, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1588504968_44a1964cb4_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.playlistCacheTask != null) {
            // cancel(true) interrupts the worker. The task checks isCancelled between rows, and a
            // cancelled AsyncTask does not run onPostExecute.
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // audioService is kept after unbinding; isPlayingThisPlaylist and the menu handlers
            // keep using it until onDestroy nulls it.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service is unbound on every stop, matching the bind that onStart makes every
        // time.
        unbindService(this.cacheServiceConnection);
        this.audioCacheService = null;
        this.cacheServiceBound = false;
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch and drops the item and player references before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads, so the key names, including LastBad7Html, must stay
     * identical on both sides. The scroll offset is taken from the dialog's live scroll view only
     * while the dialog is shown; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Registers an empty-built list with this screen's playlist id, owner and current modes as the
     * manager's current playlist. It then starts the EXPAND action with the ids of the four
     * resource arrays, the playlist file name and a save-after-expanding flag. The refresh spinner
     * starts here and stops when PlaylistManagerReceiver sees the expansion end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588504968_44a1964cb4_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1588504968_44a1964cb4/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1588504968_44a1964cb4_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588504968_44a1964cb4_track_files);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588504968_44a1964cb4_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588504968_44a1964cb4_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588504968_44a1964cb4_track_types);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588504968_44a1964cb4_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; later calls only swap in the current playlist. It then
     * scrolls to the stored position. With a list and a bound player, a pending autoplay index is
     * consumed: it plays only if the player is stopped or is paused on another list, so a paused
     * track of this list is not replaced, and the index is reset either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588504968_44a1964cb4));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track, the first row is played under the same condition when
                // autoplay-first is set. If it is not set, nothing more happens.
                if (!this.shouldAutoPlayFirst) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            }
            this.shouldAutoPlayFirst = false;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this list's cursor to the row. When the adapter has that row and a player exists, the
     * method hands the list to the service and starts its play action with TRACK_INDEX.
     * trackTitleText is dropped so the next title update looks up the view again. If the player
     * has disconnected, the same intent is used to bind again, and onServiceConnected refreshes
     * the seek bar.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The row must exist in the adapter; otherwise only the cursor moves and nothing plays.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.iteratorIndex = 0;
            this.audioService.setRepeatPending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Settings file for the repeat and shuffle modes. It is separate from the getPreferences(0)
     * file that holds the list scroll and playback state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev14664.app718152.AudioActivity", 0);
    }

    /**
     * Applies the mode to the player, this list, the indicator and the stored preference, in that
     * order. commit writes the preference before returning. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this list and reshuffles it when turning shuffle on, then updates the
     * player's list, the indicator and the PLAYLIST_MODE preference, and shows the message if
     * there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled as well unless sharesShuffleOrder reports that it shares
            // an order with this list. When this screen has no list, the service's list is always
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesShuffleOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order of precedence: the stored preference, then this list, then the player, then OFF.
     * loadRepeatMode already falls back to OFF when the key is unset, so the later choices are
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        return loadRepeatMode == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : loadRepeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then this list, then the player, then
     * SEQUENTIAL. The later choices are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadShuffleMode = loadShuffleMode();
        return loadShuffleMode == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : loadShuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (playerPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default when the key is
     * unset.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (playerPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 if none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex; -1, meaning no row is fully visible,
     * becomes 0. With a list, it also stores the list's player state name and current index under
     * playerState and currentTrack.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Pins the share action to the bar with a share icon, or removes it, and keeps the refresh
     * item only when needRefreshAction is set. If startRefreshAnimation ran before this menu
     * existed, the spinner starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio entries for the current modes each time the menu opens,
     * so changes made with the indicator buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry; any repeat mode
                // besides ONE_TRACK and ALL_TRACKS checks off.
                findItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(id);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the base class also sees them. The other listed ids
     * are handled here, but the repeat choices are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                handled = true;
                // Share text prefers the player's track: listening_to formatted with the
                // now-playing text, unless that is empty or the no-track text, followed by a space
                // and the item's uri when the item is shareable. Without an active track,
                // buildShareText describes this list's current item. If everything is empty, the
                // app name is shared instead.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // Refresh saves the scroll and player state, then starts a new expansion with the
                // spinner.
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when a player is bound, this screen has a list, and the player's list is the same
     * as it. Most control-bar updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, and its
     * group id names the action onContextItemSelected runs: 1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 play, 15
     * resume, 16 pause, 17 stop, 18 clear progress, 19 delete cached file. A row with an invalid
     * position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a row with an item; a row without one gets the
                // generic menu title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio; the notification and alarm entries do
            // not.
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback actions the row's state allows.
            CacheItem cacheItem = this.audioCacheService != null && item != null ? this.audioCacheService.getItem(item.uri) : CacheItem.empty();
            // Download entries appear only for downloadable items: cancel while the item is queued
            // or downloading, otherwise download and download-and-play while it is not yet cached.
            if (item != null && item.isDownloadable()) {
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.cached) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // current means this row is the player's active track in this list. It gets pause or
            // resume, depending on isPaused, plus stop, instead of play. Example: row 4 paused in
            // this list → resume (15), stop (17), clear progress (18).
            boolean current = isPlayingThisPlaylist() && this.audioService.hasActiveTrack() && this.playlist.isCurrentIndex(position);
            if (!current) {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                contextMenu.add(this.audioService.isPaused() ? 15 : 16, position, 0, this.audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Clear progress appears for the current row or any row with saved progress; delete
            // appears only for cached files.
            if (current || cacheItem.progress > 0) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
            }
            if (cacheItem.cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    /**
     * Dispatches on the group id set by onCreateTrackContextMenu and uses the item id as the row
     * position. Unknown groups and an item id of -1 go to the base class. Every known group
     * returns true, even when its action found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent shareIntent = null;
        boolean changed = false;
        switch (menuItem.getGroupId()) {
            // The three sound actions first need WRITE_SETTINGS. When that is not yet allowed, the
            // settings screen is requested, and the storage step follows in onActivityResult.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildShareText(item);
                            String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a PendingIntent is built for the player's PLAY action with this
            // row, the playlist id, the manager prefix, the title and a PendingIntent that loads
            // the saved playlist file. It is handed to the cache service with the download
            // request, and nothing plays right away. Two fresh request codes keep the two
            // PendingIntents apart. Without a bound cache service, the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app718152.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588504968_44a1964cb4_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1588504968_44a1964cb4_PlaylistManager.createLoadIntent(this, "Audioplayer_1588504968_44a1964cb4_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: through the bound cache service, or through a DOWNLOAD intent with
            // AUTOPLAY false when it is not bound. Live streams and non-downloadable items are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resume goes through playTrackAt, the same path as play.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the player's current row in this list, so
            // an outdated menu cannot pause or stop another track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // Before the command is sent, the player's cursor is reset and the pending
                    // repeat cleared, the same reset playTrackAt makes before playing.
                    this.audioService.iteratorIndex = 0;
                    this.audioService.setRepeatPending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.iteratorIndex = 0;
                    this.audioService.setRepeatPending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Clear progress: for the current row, the player also seeks to 0. For any row, the
            // cache service's stored progress is set to 0 when the service is bound, and the rows
            // are redrawn if anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.iteratorIndex = 0;
                        this.audioService.setRepeatPending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending action first. Without WRITE_EXTERNAL_STORAGE, it either shows a
     * rationale dialog whose OK asks for the permission, or asks at once; the action code is the
     * request code, so onRequestPermissionsResult knows which action to finish. With the
     * permission already granted, the sound is set right away. Action codes map to ringtone types
     * as 1→1, 2→2, 3→4, matching getRingtoneTypeName.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is -1 for the positive button and -2 for the negative one
                        // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE). Any answer but OK
                        // drops the pending action.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audioplayer_1588504968_44a1964cb4.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        // After an immediate set, the pending action is cleared. In the paths that ask for
        // permission, it stays until the answer arrives.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Both buttons use the same listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A grant result of 0 is PackageManager.PERMISSION_GRANTED; a denial or an empty result sets
     * nothing. The pending action is cleared in every case, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Records the pending action and explains why the grant is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; cancel or dismiss clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app718152"));
                        // The package: uri opens the settings screen on this app's own entry.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Called with the result of a fetch. It clears the pending fetch, then on the main thread
     * closes the progress dialog (3) and opens the track-info dialog (2). With no result, the
     * title is the item's own and the server section is empty. With a result, a non-empty song
     * title is added after a blank line, and the server section lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are emptied,
     * which hides those rows.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1588504968_44a1964cb4.this.removeDialog(3);
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            // Example: item title Morning Show with song title Track 5 gives
                            // Morning Show, an empty line, then Track 5.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (getString(downloadResult.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator) + getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the view.
                    Audioplayer_1588504968_44a1964cb4.this.showDialog(2);
                    Audioplayer_1588504968_44a1964cb4.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml. In
     * onPrepareDialog, only new live streams are fetched again.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Id 2 is the track-info dialog, built around a freshly inflated view kept in trackInfoView;
     * OK or cancel ends showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel
     * stops the pending fetch and removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. For id 2 it fills the info view from the trackInfo fields. For id 3
     * it starts the fetch for pendingItem: stream info for a live stream, otherwise tag metadata
     * from the asset file or the uri. With no pending item, it closes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the no-title string instead of hiding the row.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                // The artist, album, year, server and description sections all follow one pattern:
                // heading, divider and text are GONE (8) for an empty value, and VISIBLE (0) with
                // the text otherwise.
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has handled the new text;
                            // it restores the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // A live stream is queried again only when isNewTrackInfo accepts its uri.
                // Otherwise the dialog switches straight to the info view with an empty result.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        DownloadManager streamInfoTask = new DownloadManager(new Audioplayer_1588504968_44a1964cb4_DownloadListener(this, audioItem));
                        // The task is kept in pendingTask so that a cancel of the progress dialog
                        // or onDestroy can stop it.
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The tag lookups fill artist, album and year from the file's tags.
                TrackInfoListener fileListener = new Audioplayer_1588504968_44a1964cb4_TrackInfoListener(this, audioItem);
                // Assets are opened at assetFolder/uri, or at the bare uri when the folder is null
                // or empty. Example: folder music with uri a.mp3 gives music/a.mp3.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetFetchTask = new AssetMetadataTask(fileListener);
                    this.pendingTask = assetFetchTask;
                    try {
                        String uri = audioItem.uri;
                        // While the playlist loads again after a rotation, the folder is this screen's own.
                        String folder = this.playlist != null ? this.playlist.assetFolder : "Audioplayer_1588504968_44a1964cb4";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        // The item's own fields are shown, posted so it happens after the
                        // current show finishes.
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audioplayer_1588504968_44a1964cb4_TrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by uri.
                AudioMetadataTask itemFetchTask = new AudioMetadataTask(fileListener);
                this.pendingTask = itemFetchTask;
                itemFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With nothing to fetch, the progress dialog is removed on a later main-thread turn,
            // after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now there and
     * an action is pending, the storage step runs next; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Phone type 0 (TelephonyManager.PHONE_TYPE_NONE) means no telephony. A missing manager counts
     * as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and a telephony radio for type 1. Each failure shows its own toast. When all checks
     * pass, SetRingtoneService gets the item, the list's asset folder and the type. Example: a
     * device without telephony asking for type 2 proceeds, while type 1 gets the Wi-Fi toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem audioItem = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneCapable() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The result is always listening_to formatted with text. Without a title, text is the uri, or
     * empty. With a title, any of artist, album and year are added in parentheses, comma-separated
     * in that order, and the uri follows after a space when the item is shareable. Example: title
     * Song, artist Band, no album, year 1999 → Song (Band, 1999).
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control-bar buttons by view id. Prev and next go through the player only when it
     * is playing this list; otherwise they just move this list's cursor and redraw the rows, or
     * show a toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's list to the player first, then starts the
                    // list's current row, or row 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.iteratorIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Removing the action view brings back the plain refresh icon, and any deferred request is
     * cleared.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the bar up on every call, since onStop drops it. When the player is not playing this
     * list, the bar is disabled and the control bar shows the no-track state. Otherwise the bar is
     * enabled, its maximum becomes the track duration, position and total time are shown (-1 shows
     * 0:00), and the one-second updater starts while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasActiveTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only when no title view is cached yet or the title reads
                // no-track, so text set by a NOW_PLAYING_TEXT_CHANGED or ERROR broadcast stays.
                if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A drag by the user seeks only while the player still plays this list, checked at
            // drag time; the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play or pause is then shown according to the player's state.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist file with maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.action.LOAD", null, this, Audioplayer_1588504968_44a1964cb4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588504968_44a1964cb4_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * this.playlist is set as the manager's current playlist before the SAVE action starts, so the
     * manager has the list when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588504968_44a1964cb4.PlaylistManager.action.SAVE", null, this, Audioplayer_1588504968_44a1964cb4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588504968_44a1964cb4_playlist.json");
        Audioplayer_1588504968_44a1964cb4_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Hands the given playlist to the service, keeping the service's current track selected in it. */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the receivers call this, this.playlist is already newPlaylist, so the check
                // asks whether the player's list differs in content from the new one. Equal
                // content skips the index work.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    // If the service is playing a different list, it keeps that list. The new
                    // playlist is not handed over and the service's iteratorIndex is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if its row holds the player's current item.
                    // Otherwise that item is looked up in the new list, first as an item, then by
                    // uri. Example: the player's index 3 holds another item, and its current
                    // item's uri is at row 5 of the new list → row 5 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current row untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's playback state whenever the player already
                // had a list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached when the player had no list, or when its list passed the checks above; the
            // cursor is reset with the hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.iteratorIndex = 0;
        }
    }

    /** Runs the cache task anew over this playlist. */
    private void startCacheTask() {
        // Only one cache task runs at a time: the old one is cancelled and stops at its next row.
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
        }
        // A new task is created on each call, because an AsyncTask instance can execute only once.
        this.playlistCacheTask = new PlaylistCacheTask();
        this.playlistCacheTask.activity = this;
        this.playlistCacheTask.execute();
    }

    /**
     * Needs a bound cache service and a non-empty key, then checks the file at getItemPath. It is
     * called from the cache task's worker thread.
     */
    private boolean cachedFileExists(String cacheKey) {
        return this.audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(this.audioCacheService.getItemPath(cacheKey)).exists();
    }

    /**
     * Exactly one of play and pause is visible, GONE being 8 and VISIBLE 0. Pause shows only when
     * playing is true and the player is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon in the normal color; SEQUENTIAL and any other mode set the
     * shuffle icon dimmed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon dimmed. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the normal color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One Toast is created on first use and then reused, with its text replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time labels are looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the bundle and
     * compared with the no-track string elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * The label is forced visible so that stopping in the middle of a blink does not leave the
     * time hidden. Nothing happens before currentTimeText is known.
     */
    private void stopTimeBlinking() {
        if (this.titleBlinker != null && this.currentTimeText != null) {
            this.titleBlinker.stop();
            this.currentTimeText.setVisibility(0);
        }
    }
}
