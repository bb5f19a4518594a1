/*
 * Owns one MediaPlayer at a time and the Playlist it plays. A PLAY for a playlist id the service
 * doesn't hold is parked in the pending fields and fires the playlist's load PendingIntent. It
 * completes when a manager hands the playlist back through onPlaylistLoaded or onPlaylistExpanded,
 * which hop to the main thread. playCurrent releases the old player before preparing the next, and
 * onPrepared, onCompletion and onError drive the cycle from Preparing to Playing to the next track
 * or Stopped. Every change passes through setState, which mirrors the state into the playlist,
 * broadcasts it and refreshes the notification.
 */
package com.ixlerel.dev14664.app718152;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Playlist a player hands it with MediaPlayer, started for the actions below
 * and bound (ServiceBinder) for its state; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev14664.app718152.";
    /**
     * The get…Action methods hand out these strings, so callers can build start intents without
     * repeating them.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Where (ms) the next prepared track starts; the players set 0 whenever they take over. */
    public int iteratorIndex;

    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the PLAYER_TYPE extra of each bind or start and echoed in every STATE_CHANGED
     * broadcast; an intent without the extra keeps the last value.
     */
    private int playerType;

    /** A PLAY for a playlist this service does not hold waits here until its manager loads it. */
    private boolean repeatPending;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read by offerPlaylist and cleared in onDestroy, so offers that arrive after the service
        // is gone are dropped.
        instance = this;
        // Notification channels exist only from API 26 on; before that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // An intent with no action does nothing, and START_NOT_STICKY means the system won't
            // restart the service after killing it.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        switch (action) {
            case ACTION_PLAY:
                String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // A null id, or an id equal to the held playlist's, plays from the playlist
                // already held.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // The manager loads the playlist and hands it over through onPlaylistLoaded.
                    repeatPending = true;
                    pendingPlaylistId = playlistId;
                    // -1 when the extra is absent, which play() later turns into the current or
                    // first row.
                    pendingTrackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                    pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                    String title = intent.getStringExtra(EXTRA + "TITLE");
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                    // If the PendingIntent has been cancelled, the request is dropped and nothing
                    // plays.
                    requestPendingPlaylist();
                } else {
                    play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                }
                break;
            case ACTION_PAUSE:
                // Only a playing track pauses; a PAUSE during Preparing is ignored, so playback
                // still starts once the track is prepared.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // previous() and next() move the playlist's current row. When they return false
                // there is no row to move to, and the track is left alone.
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and removes the notification; clearing instance makes any later
        // playlist offer give up.
        release();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    /**
     * Plays the row trackIndex of the playlist (its current row, else the first, when it is not a
     * row). The track already loaded is resumed rather than started again.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // For example, trackIndex -1 with a valid current row 3 plays row 3; with no valid current
        // row it plays row 0.
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track when not stopped: a Paused one resumes where it was, and a Preparing or
        // Playing one is left as it is.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(trackIndex), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        playCurrent();
    }

    /** Prepares the playlist's current item: an asset of the playlist's folder, or a URL or stream. */
    private void playCurrent() {
        // Only one MediaPlayer exists at a time: the old one is released before the new one is
        // made.
        release();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            // With no current item, playback and the service both end.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);
        try {
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed as soon as setDataSource returns; MediaPlayer keeps its own reference to
                // the descriptor.
                fd.close();
            } else {
                // A track stored in the audio cache plays from its file.
                File cached = cachedFile(currentItem.uri);
                player.setDataSource(cached != null ? cached.getPath() : currentItem.uri);
            }
            // Preparation ends in onPrepared or onError; nothing plays before then.
            player.prepareAsync();
        } catch (IOException e) {
            // Reported through the same path as a player error, so callers see a stop and an ERROR
            // broadcast, and the broadcasts below are skipped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
    }

    /** The file of a track stored in the audio cache, or null. */
    static File cachedFile(String uri) {
        // Only the map registered as audio_cache.dat is consulted; until it is loaded, every
        // non-asset track plays from its URI.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(cache != null && cache.isCached(uri) ? cache.getPath(uri) : "");
        // A cached entry whose file is gone also gives null, so playback falls back to the URI.
        return file.exists() ? file : null;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but a bound client keeps it alive.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared, so the position and duration getters return -1 until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Starts at the resume point in iteratorIndex, then resets it to 0 so the following track
        // starts at its beginning.
        if (iteratorIndex > 0) {
            mp.seekTo(iteratorIndex);
        }
        iteratorIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_COMPLETED lets the playlist apply its repeat and shuffle modes; false ends
        // playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopped first, so that the error's title stays.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, nowPlayingText));
        send(intent);
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so whoever holds the playlist sees the same state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
        // Runs after the broadcast on every state change, including Preparing.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Foreground with an ongoing notification while preparing or playing; a plain one while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped takes the service out of the foreground and removes the notification.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText(state.name())
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // Opens the player screen that owns the playlist.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of the single PendingIntent with request
            // code 0, rather than making a new one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (state == PlaybackState.Paused) {
            // stopForeground(false) keeps the notification showing but takes the service out of
            // the foreground while paused; notify then replaces it with the non-ongoing version
            // under the same id.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        } else {
            // Calling startForeground again with the same id updates the notification in place.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void requestPendingPlaylist() {
        try {
            if (pendingLoadIntent != null) {
                pendingLoadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            repeatPending = false;
        }
    }

    /** Called on a manager's worker thread with the playlist it loaded from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** Called on a manager's worker thread with the playlist it expanded (and saves). */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** A waiting PLAY takes its loaded or expanded playlist. */
    private static void offerPlaylist(final Playlist offered) {
        // Managers call in from a worker thread, so the check and the hand-over run on the main
        // thread, where the service's other fields are changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The offer is dropped if the service is gone, if no PLAY is waiting, or if the
                // playlist id differs from the one awaited.
                if (service == null || !service.repeatPending || offered == null
                        || !TextUtils.equals(offered.playlistId, service.pendingPlaylistId)) {
                    return;
                }
                // Cleared before play, so a second offer with the same id is ignored.
                service.repeatPending = false;
                service.playlist = offered;
                service.play(service.pendingTrackIndex);
            }
        });
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY still waiting for its playlist. */
    public void setRepeatPending(boolean repeatPending) {
        this.repeatPending = repeatPending;
    }

    /** Milliseconds into the track, -1 without a prepared track. */
    public int getCurrentPosition() {
        // prepared guards player, which is otherwise null or not yet ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 without a prepared track or for a live stream. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // POSITION_CHANGED goes out only when a seek was actually made.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            send(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The active track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return hasActiveTrack() && !currentItem.isAsset();
    }

    public boolean hasActiveTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
