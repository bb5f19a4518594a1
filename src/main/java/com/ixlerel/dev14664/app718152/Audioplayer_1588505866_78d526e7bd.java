/*
 * Runs one playlist screen against AudioService and AudioCacheService. onCreate builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it; the
 * manager's broadcasts later swap the result in through PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop saves an expandable playlist,
 * cancels the cache task, unbinds and unregisters. Playback state returns through
 * AudioServiceReceiver and a once-a-second progress updater, PlaylistCacheTask keeps row cache
 * states in line with disk and playback, and row menus lead to downloads, a permission chain for
 * system sounds and the track-info dialogs.
 */
package com.ixlerel.dev14664.app718152;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The fourth player screen: one playlist with transport controls, played through AudioService. Its
 * playlist is built from resource arrays or, when the tracks can be expanded, loaded and expanded by
 * Audioplayer_1588505866_78d526e7bd_PlaylistManager; the track-info steps run through its _DownloadListener,
 * _TrackInfoListener, _TrackInfoRunnable and _TrackInfoFailureRunnable.
 */
public class Audioplayer_1588505866_78d526e7bd extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so every instance of this screen asks the same helper. isParentReachable is its only
     * use here, always with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper(); // shared across instances

    /**
     * Ids of the two managed dialogs. 3 is the indeterminate progress dialog whose preparation
     * starts the fetch, and 2 shows the fetched info. Every track-info path removes 3 before it
     * shows 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The one file the playlist manager loads from and saves to for this screen. The same name
     * goes with LOAD, SAVE, EXPAND and the reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588505866_78d526e7bd_playlist.json";

    /**
     * Values 1 to 3 are both runtime permission request codes and context menu group ids, so the
     * CONTEXT_GROUP_* values must stay clear of them. 50 keeps the write-settings activity result
     * apart from them.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_URI_PERMISSION_REQUEST_CODE = 50;

    // Context menu groups
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * In every entry the menu item id carries the row position, so the group id alone tells
     * onContextItemSelected which action to take.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR_PROGRESS = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHE = 19;

    /**
     * Set in onCreate. The receivers, playTrackAt, refreshPlayerState and the cache task's
     * onPostExecute call getAdapter on it, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows and plays. It is null until it is built in onCreate or arrives
     * from the manager. It is replaced by the service's own instance when both match, and by every
     * loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * Nulled in onStop and looked up again by refreshPlayerState and resetSeekBar. The receivers
     * and the progress updater skip their seek-bar work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Null until onCreateOptionsMenu runs, and whenever no refresh is needed. While it is null,
     * startRefreshSpin only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Both buttons are looked up lazily, here and in setPlayVisible, and are kept across onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The track-info dialog's content: the genre takes the year section, the stream status the
    // shoutcast section and the item's description the description section.
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and updateTrackInfoViews applies it in a runnable posted after layout.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    /**
     * Saved under the TrackInfoShoutcast key. infoLocation goes under TrackInfoDescription and
     * infoGenre under TrackInfoGenre, so these key strings have to stay as they are for a restore
     * to find the values.
     */
    String infoComment;
    String infoLocation;

    /**
     * Used to save the first fully visible row on pause and to scroll back to it whenever
     * refreshList runs.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and share
     * texts fall back to the app name.
     */
    int appNameResId = -1;

    /**
     * -1 in either pending field means no ringtone, notification or alarm request is waiting. The
     * type is one of the request codes above, and the value is the playlist row it applies to.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;
    /**
     * Row taken from the AutoPlayTrack intent extra; -1 when none. It is consumed and reset to -1
     * by whichever of onServiceConnected or refreshList first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when a refresh spin is requested before the options menu has created refreshItem.
     * onCreateOptionsMenu then starts the spin and clears the flag. The flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set whenever the
     * playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources have to go through the playlist manager. It gates the save in
     * onStop, the resync in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * A request to start row 0 once both a playlist and the service exist. onCreate starts it
     * false, and onServiceConnected or refreshList consume it.
     */
    private boolean autoPlayPending;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it. Its broadcasts
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Both tints start from the same constant. applyColors replaces accentColor only when a
     * toolbar theme is found or an explicit color is given, then copies it into inactiveColor
     * before possibly deriving a separate inactive tint.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Saved as ShowingTrackInfo. The dialog's OK button and cancel clear it, and showTrackInfo
     * sets it just before showing dialog 2. On restore it also makes the playlist load pass a
     * maximum age of 0.
     */
    boolean infoDialogRequested;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it when dialog 3 is prepared,
     * and onSaveInstanceState writes it so that a recreated screen restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it. resetTrackInfo forgets it without cancelling it.
     */
    BackgroundTask pendingTask;
    /** The stream URL whose status lookup failed; its track info is shown without a lookup. */
    volatile String interruptingUrl;

    /**
     * Created on the first call to showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * bindingInProgress keeps onStart from issuing a second bindService while one is pending. Both
     * flags are cleared together in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy. It therefore stays
     * set after a disconnect, which is why code checks it for null and also consults serviceBound
     * where a rebind matters.
     */
    private AudioService audioService;
    /**
     * Callbacks arrive on the main thread after bindService from onStart or playTrackAt. Both
     * share this one connection, and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder has to be a ServiceBinder, or the cast throws. A null service reference
            // skips every branch below that needs the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // bindingInProgress is not cleared here. Both flags drop together only in onStop, so
            // onStart cannot bind a second time after the connection has been made.
            serviceBound = true;

            // This runs before the playlist is reconciled below, so it compares the service's
            // playlist with the one this activity built or loaded.
            refreshPlayerState();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already holds this playlist, so use its instance instead of our own
                        playlist = servicePlaylist;
                        // Given or confirmed as the service's list, the service's iteration
                        // counter and pending repeat are reset, as playTrackAt and the pause, stop
                        // and clear-progress actions also do.
                        audioService.iteratorIndex = 0;
                        audioService.setRepeatPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                }

                // An explicit AutoPlayTrack row wins over autoPlayPending, which always starts at
                // row 0. Both requests are consumed here so refreshList does not start them a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the persisted modes, which do not depend on the connection, so they
            // refresh even when no playlist exists yet.
            refreshIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService stays set. playTrackAt relies on that
            // combination to bind again.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Runs on every connection. The shared audio_cache.dat is switched to first, then this
            // player's own cache file is merged.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1588505866_78d526e7bd_cache.dat");
            // A cache task started before this connection found no cache service and returned
            // false without touching any row, so a new run is started now that the service can be
            // checked.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the service gone, the context menu sends DOWNLOAD and DELETE intents instead of
            // calling it, and the cache task skips its work.
            audioCacheService = null;
        }
    };

    /**
     * The blink runnable shows the time view when this is true and hides it when it is false, then
     * flips the flag, so each tick alternates.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created during field initialization, on the main thread where activities are constructed.
     * Task callbacks use it to reach dialogs and views from background results.
     */
    final Handler handler = new Handler();

    /**
     * Mirrors whatever setTrackTitle last showed. It is saved as StatusText, restored to the title
     * in onCreate, and compared with the no_track placeholder to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * At most one run is kept. startCacheTask cancels the previous run before starting a new one,
     * and onStop cancels it and forgets it.
     */
    private PlaylistCacheTask cacheTask;

    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own at pause or stop. refreshPlayerState restarts it. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Position and seek bar use the same units as getDuration, which sets the
                    // bar's maximum, so one value moves the bar and, through formatTime, sets the
                    // label.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own queue, so it runs on the main thread. It
                        // stops posting once the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityHelper.checkParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are named in a string array resource, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588505866_78d526e7bd_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout that holds the stub, recycler and ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart can register any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588505866_78d526e7bd_activity_title);

        // The transport controls live in a stub. Inflating it puts play, pause, prev, next and the
        // two indicators into the view tree before the lookups below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep whatever id their own layout
            // declares instead of being given a new one.
            stub.setInflatedId(-1);
            // A null result from inflate hides the stub, and the lookups below then find nothing
            // and leave those controls unwired.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The lookup runs only while the field is unset; setPlayVisible uses the same lazy
        // pattern.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each control is optional in the layout. A missing one is simply not given a click
        // listener.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name for use later:
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when the track-info dialog was open, or its data was still being fetched, at save
        // time. In either case the playlist load below asks for a maximum age of 0 instead of one
        // day.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // Starts from the saved shown flag. It is forced true below when a fetch was still
            // running at save time.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoDialogRequested = trackInfoPending;
            // These key strings must match the ones written in onSaveInstanceState.
            interruptingUrl = savedInstanceState.getString("LastBad7Html");
            // An item whose track info was being fetched is restored so the fetch can be restarted
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            // The info strings are restored whether or not a dialog was open, so a dialog created
            // later still has the last values to show.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoLocation = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown straight away; refreshPlayerState may replace it once the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        // A recreated screen took its requested track before.
        if (startIntent != null && savedInstanceState == null) {
            // The row comes from the launching intent, and -1 when the extra is missing. A row of
            // 0 or more is started once both playlist and service exist.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, the track resources decide whether the playlist must
        // be expanded. When it is running, its result arrives later through
        // PlaylistManagerReceiver. Only a fresh start recomputes the flags that a saved state
        // would otherwise restore.
        if (!Audioplayer_1588505866_78d526e7bd_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resources need expanding is decided from the types and files arrays
            // alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588505866_78d526e7bd_track_types, R.array.Audioplayer_1588505866_78d526e7bd_track_files);
            if (playlistExpandable) {
                // With expansion needed, the refresh action is offered and the saved playlist file
                // is loaded first. A PLAYLIST_NOT_LOADED reply then leads to expandPlaylist. For
                // example, with the info dialog saved as open the maximum age sent is 0 instead of
                // 86,400,000 ms.
                needRefreshAction = true;
                // one day, unless track info is being shown or fetched
                loadPlaylist(!infoDialogRequested && !trackInfoPending ? 1000L * 60L * 60L * 24L : 0L);
            } else {
                // Without expansion, the playlist is built synchronously from the four resource
                // arrays and shown at once. No manager round trip takes place.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Keep this identical to the playlistId set in expandPlaylist, so a directly built
                // playlist and an expanded one carry the same id.
                builder.playlistId = "Audioplayer_1588505866_78d526e7bd/playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracksFromResources(this, R.array.Audioplayer_1588505866_78d526e7bd_track_files, R.array.Audioplayer_1588505866_78d526e7bd_track_titles, R.array.Audioplayer_1588505866_78d526e7bd_track_descriptions, R.array.Audioplayer_1588505866_78d526e7bd_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // At this point the service is not bound yet, so refreshList leaves any auto-play
                // request for onServiceConnected.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588505866_78d526e7bd_track_types, R.array.Audioplayer_1588505866_78d526e7bd_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spin is shown only for a running expansion, not for a plain load or save.
            if (Audioplayer_1588505866_78d526e7bd_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is looked up here and passed to the helper as found, even if the lookup
        // returned null.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);

        // -1 takes the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the player controls. color == -1 means the accent comes from the toolbar theme; with
     * no toolbar theme, accentColor keeps its previous value. Play, pause, prev, next and the time
     * labels use the accent. The shuffle and repeat indicators start in the inactive color, which
     * equals the accent when no toolbar theme is set.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // A result of 0 means no toolbar theme, and accentColor then keeps its current value.
            int legacyToolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (legacyToolbarStyle != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, legacyToolbarStyle));
            }
        } else {
            accentColor = color;
        }

        // The inactive tint starts equal to the accent. It is replaced by a value derived from the
        // toolbar theme and the accent only when that theme exists.
        inactiveColor = accentColor;

        // Resolved a second time because an explicit color skips the first lookup, and the
        // inactive tint needs the theme in both cases.
        int legacyToolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (legacyToolbarStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, legacyToolbarStyle), accentColor);
        }

        ImageView imageView;
        // SRC_IN paints the color over the icon's opaque pixels only, so the icon keeps its shape
        // and takes the tint.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        // The title and current time take the accent as their text color, so the labels match the
        // buttons.
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView imageView2;
        imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView3;
        imageView3 = (ImageView) findViewById(R.id.next);
        if (imageView3 != null) {
            imageView3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4;
        imageView4 = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in the inactive tint; refreshIcons later switches them to the
        // accent when shuffle or a repeat mode is on.
        if (imageView4 != null) {
            imageView4.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5;
        imageView5 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView5 != null) {
            imageView5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2;
        textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent binderService;
        // Binds at most once per start: the guard prevents another bindService while one is
        // pending or already connected. PLAYER_TYPE 0 travels with the bind intent.
        if (!serviceBound && !bindingInProgress) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindingInProgress = true;
            // The START action and an explicit AudioService component are used, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            binderService = new Intent("com.ixlerel.dev14664.app718152.audio.action.START", null, this, AudioService.class);
            binderService.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
            bindService(binderService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, so cacheBound records
            // whether onStop has anything to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is registered, and onStop
        // unregisters and nulls them all. Registrations therefore never pile up across start/stop
        // cycles.
        if (audioServiceReceiver == null) {
            // These are the five actions the player service broadcasts. AudioServiceReceiver acts
            // on all of them except TRACK_CHANGED.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app718152.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // The manager's actions carry this screen's class name, so results from other screens'
            // managers do not arrive here.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            // Every change of a row's cache state comes as STATUS_CHANGE; LOADED brings a cache
            // file's entries in.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app718152.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // If the service is not connected yet, this shows the idle state. onServiceConnected
        // refreshes again once the connection is made.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is resynchronised on restart. An EXPANDED status expands
        // again, and a SAVED status loads the saved file with a one-day maximum age. Other
        // statuses do nothing.
        if (!playlistExpandable) {
            return;
        }
        AdHelper.reload();
        PlaylistManagerStatus status = Audioplayer_1588505866_78d526e7bd_PlaylistManager.readStatus(this);
        if (status == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistManagerStatus.SAVED) {
            loadPlaylist(1000L * 60L * 60L * 24L); // one day
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored so refreshList can scroll back to it.
        saveListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Audioplayer_1588505866_78d526e7bd_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption allowed. The task checks isCancelled() between rows, and
        // onPostExecute ignores a cancelled run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            // Unbinding also runs while a bind is only pending, which withdraws that request
            // before it connects.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Forgetting these views makes the setters and refreshPlayerState look them up again. A
        // null trackTitleView also lets refreshPlayerState overwrite the title with the service's
        // now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Reset the refresh menu item in case a refresh was still running
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Cancels a track-info fetch that is still running, and clears pendingItem so nothing
        // restarts it.
        if (pendingTask != null) {
            // cancel(true) allows the fetch's thread to be interrupted. The reference is then
            // dropped by resetTrackInfo below.
            pendingTask.cancel(true);
        }
        resetTrackInfo();
        // The connection was already unbound in onStop. Dropping this reference, which survives
        // onServiceDisconnected, is the last step before the base class tears down.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a fetch is running. onCreate treats its presence as a
        // reason to restart the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", interruptingUrl); // can be null
        // The same flag, on restore, also decides whether the playlist load uses a zero maximum
        // age.
        outState.putBoolean("ShowingTrackInfo", infoDialogRequested);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is omitted and onCreate falls back to 0.
        if (infoDialogRequested && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // The info strings are saved whether or not the dialog is showing, and null values are
        // stored as null.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoLocation);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the playlist manager to expand the track resources into a full playlist and to save it
     * afterwards. The template carries the id, shuffle and repeat modes and owner class, and it is
     * handed over through the static setter before startService. The refresh spin runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING or CANCELLED_EXPANDING status arrives, or until onStop.
     */
    private void expandPlaylist() {
        // The action string is prefixed with this screen's name and the component is given
        // explicitly, with the application context as its context.
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588505866_78d526e7bd_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1588505866_78d526e7bd/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1588505866_78d526e7bd_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not arrays, and reads the four track arrays itself.
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588505866_78d526e7bd_track_files);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588505866_78d526e7bd_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588505866_78d526e7bd_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588505866_78d526e7bd_track_types);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager also writes the expanded list to PLAYLIST_FILENAME, so a
        // later LOAD of that file can find it.
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the current playlist, creating the adapter once and reusing it afterwards. It then
     * brings the rows' cache states up to date, restores the saved scroll position and carries out
     * any pending auto-play.
     */
    private void refreshList() {
        // Nothing can be shown before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both listeners. A null playlist is
            // handed to the adapter as it is, and setPlaylist replaces it later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588505866_78d526e7bd));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The rows may have changed, so their cache states are checked again in the background.
        startCacheTask();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean assignedList = playlist.isSameAs(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !assignedList). Auto-play starts
                // only when the service is stopped, or when it is paused on a different playlist.
                // The row request is dropped in every case.
                if (audioService.isStopped() || audioService.isPaused() && !assignedList) {
                    playTrackAt(autoPlayTrack);
                }
                // For example, with AutoPlayTrack 2 and the service paused on another playlist,
                // row 2 starts. Paused on this same playlist, nothing starts, and the 2 is dropped
                // either way.
                autoPlayTrack = -1;
            } else {
                // Without a pending row-0 request the method ends here, and autoPlayPending is
                // left as it is.
                if (!autoPlayPending) {
                    return;
                }
                final boolean assignedList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !assignedList) {
                    playTrackAt(0);
                }
            }
            // Cleared only when both a playlist and the service are present. A call made before
            // the service connects leaves the request for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Runs a new PlaylistCacheTask over the rows (it does nothing until the cache service is
     * bound); a run still going is cancelled first.
     */
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // An AsyncTask can be executed only once, so every refresh needs a new instance.
        cacheTask = new PlaylistCacheTask();
        // Must be assigned before execute, since doInBackground reads the activity's fields
        // straight away.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
    }

    /**
     * Selects trackIndex in the local playlist, hands the playlist to the service and starts it
     * with a play intent carrying the row. Without the service, only the local selection changes.
     * If the connection has dropped (audioService set, serviceBound false), the same intent is
     * used to bind again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local selection changes even when the item lookup below fails or the service is
            // missing.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so an index the adapter cannot resolve ends the call
        // before anything is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        // The whole playlist is handed over on every play, replacing whatever the service held.
        audioService.setPlaylist(playlist);
        audioService.iteratorIndex = 0;
        audioService.setRepeatPending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Forces refreshPlayerState to replace the title with the new track's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            bindingInProgress = true;
            // The play intent doubles as the bind intent. onServiceConnected refreshes the
            // controls once the connection arrives, which is why the refresh below is skipped on
            // this path.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlayerState();
    }

    /**
     * Repeat and shuffle modes are kept in these named preferences. List position and player state
     * go to getPreferences(0), which is tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. Every screen that uses this name shares the two mode keys.
        return getSharedPreferences("com.ixlerel.dev14664.app718152.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode in every place it lives: the service, the local playlist, the
     * indicator and the REPEAT_MODE preference, followed by an optional toast. A null or empty
     * message shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; loadRepeatMode turns the name back into a mode with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and the in-memory value is updated at once, so a
                // getRepeatMode call right after this already sees the new mode.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * PLAYLIST_MODE preference, then optionally shows a toast. The service's playlist is handled
     * separately from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled every time SHUFFLE is chosen, even if it was
            // already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service may hold a different object from the local playlist, so its mode is set on
        // its own copy too.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when there is no local playlist, or when its
            // order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The persisted mode wins. Because loadRepeatMode supplies OFF as the default, the fallbacks
     * to the playlist, the service and OFF apply only when getPrefs() yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode _repeatMode = loadRepeatMode();
        if (_repeatMode == null) {
            if (playlist != null) {
                _repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                _repeatMode = audioService.getRepeatMode();
            } else {
                _repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return _repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode _shuffleMode = loadShuffleMode();
        if (_shuffleMode == null) {
            if (playlist != null) {
                _shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                _shuffleMode = audioService.getShuffleMode();
            } else {
                _shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return _shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode _repeatModeCode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as an enum name; valueOf throws IllegalArgumentException if the saved string
            // no longer names a constant.
            _repeatModeCode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return _repeatModeCode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode _playlistModeCode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same name round trip as the repeat mode, under the PLAYLIST_MODE key.
            _playlistModeCode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return _playlistModeCode;
    }

    private void restoreListPosition() {
        // getPreferences(0) is private to this activity class, so other screens keep their own
        // listIndex.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Defaults to row 0, so a screen that has never saved a position scrolls to the top.
            int vPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(vPos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int vPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example with an
            // empty list, and is stored as 0.
            if (vPos == -1) {
                vPos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", vPos);
                    if (playlist != null) {
                        // The playlist's state is stored by enum name, next to its current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // Share is always an action with its own icon, whatever the menu resource declares.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh action exists only when a refresh is needed. refreshItem is nulled when the
        // item is removed, so the spin helpers never act on a stale item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // If requested earlier, start the animation now that the item exists.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The check marks follow the persisted modes each time the menu is prepared.
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu;
        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuItemId;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first because the expanded playlist arrives later, and
                // refreshList then restores that position.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries do nothing and fall through to the
                // superclass, because handled stays false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String trackName = "";
                // The share text prefers what the service is playing: the now-playing text unless
                // it is the no-track placeholder, plus the URI when the item allows sharing it.
                // Without an active track, the local current track is described. With nothing at
                // all, the text names the app.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }
                String messageText = trackName.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) :
                        trackName;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also receives these
                // selections.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent whichever playlist the service is playing.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /* Checks whether the service is playing this activity's playlist */
    private boolean isPlayingThisPlaylist() {
        // Many UI paths gate on this check. A service playing another screen's playlist leaves
        // this screen's controls idle and ignores its broadcasts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. A null item still offers the sound and share
        // entries under a generic title, but no track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row position rides in the item id of every entry, and onContextItemSelected
                // reads it back.
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, as decided by hasTelephony.
            if (hasTelephony()) {
                // The permission request codes double as menu group ids, and the item id carries
                // the row position. onContextItemSelected passes both into the permission flow,
                // and the code comes back in onRequestPermissionsResult.
                menu.add(RINGTONE_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(NOTIFICATION_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(ALARM_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            // The cache actions follow the row's cache state.
            CacheItem cacheItem = audioCacheService != null && item != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (item != null && item.isDownloadable()) {
                // A queued or downloading row offers only cancel. An idle row that is not cached
                // offers both download entries, and a cached row neither.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.cached) {
                    menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Pause or resume and stop act on the track the service is playing from this list; any
            // other row can be played. Clear progress also acts on a row with stored progress.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.hasActiveTrack();
            if (current) {
                // audioService is known to be non-null here because isPlayingThisPlaylist checked
                // it.
                if (audioService.isPaused()) {
                    menu.add(CONTEXT_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (current || cacheItem.progress > 0) {
                menu.add(CONTEXT_GROUP_CLEAR_PROGRESS, position, 0, R.string.audio_context_menu_clear_progress);
            }
            if (cacheItem.cached) {
                menu.add(CONTEXT_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a row position, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        int menuId = item.getGroupId();
        switch (menuId) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Showing the progress dialog makes the framework call onPrepareDialog,
                        // which starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case RINGTONE_PERMISSION_REQUEST_CODE:
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
            case ALARM_PERMISSION_REQUEST_CODE:
                // Changing a system sound needs write-settings access first. requestWriteSettings
                // opens the system screen, and onActivityResult continues with the storage
                // permission once access is granted.
                if (canWriteSettings()) {
                    // menuId is the request code that later comes back from the permission request
                    // and is mapped to a sound type by soundType.
                    requestStoragePermission(menuId, itemId);
                } else {
                    requestWriteSettings(menuId, itemId);
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String trackName = describeTrack(audioItem);
                        String messageText = trackName.length() == 0 ?
                                getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) :
                                trackName;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams are excluded, so neither download entry queues a stream.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code. With flags 0, an equal
                        // PendingIntent that already exists is reused with its old extras, so a
                        // shared code would make a later download-and-play start the earlier
                        // track.
                        int requestCode = RequestCodeGenerator.next();
                        final Playlist caller = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app718152.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
                        if (caller != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_ID", caller.playlistId);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588505866_78d526e7bd_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TITLE", title);
                        }
                        // The playlist is reloaded before playback, since it may no longer be the service's playlist
                        Intent loadIntent = Audioplayer_1588505866_78d526e7bd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent, with the play PendingIntent attached for autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Unlike enqueueDownload, this takes only the URI, so no autoplay is
                            // attached.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Cancelling needs the bound service; without it this entry does nothing.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESUME:
                // Resume takes the same path as play: playTrackAt sends a play intent for the row.
                playTrackAt(itemId);
                break;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_CLEAR_PROGRESS: {
                boolean progressCleared = false;
                if (audioService != null && playlist != null) {
                    // For the service's current track, playback also seeks to 0. For any other
                    // row, only the stored progress is cleared, and that needs the cache service.
                    // The list is refreshed only if something was cleared.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.iteratorIndex = 0;
                        audioService.setRepeatPending(false);
                        // The seek position and the stored progress are both reset to 0, so
                        // playback and the row's progress mark agree.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        }
                        progressCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            // Without the bound service, the delete goes out as a DELETE intent,
                            // as the downloads do.
                            Intent deleteIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Groups this menu did not create go to the superclass.
                return super.onContextItemSelected(item);
        }
        // Every group handled here consumes the selection, even when its checks made it do
        // nothing.
        return true;
    }

    /**
     * Records the request as pending and asks for WRITE_EXTERNAL_STORAGE. The runtime result
     * reports only the request code, so the row travels in pendingPermissionValue and is read back
     * in onRequestPermissionsResult. When the permission is already held, the sound is set at once
     * and the pending fields are cleared.
     */
    private void requestStoragePermission(int permissionId, int value) {
        pendingPermissionType = permissionId;
        pendingPermissionValue = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once without choosing not to be asked again, so the
            // explanation dialog comes before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses the field rather than the parameter because the dialog
                                // answers later. By then the field still holds the type stored
                                // above.
                                ActivityCompat.requestPermissions(Audioplayer_1588505866_78d526e7bd.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request.
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
                return;
            }
            // The request code is the menu group, so the result tells which sound type was asked
            // for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            return;
        }
        // Permission already granted
        setSoundFromTrack(value, soundType(permissionId));
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /** The RingtoneManager type that a request code (a row-menu group) sets. */
    private static int soundType(int permissionId) {
        // For example, code 2 gives TYPE_NOTIFICATION, and any code other than 1 or 2 falls to
        // TYPE_ALARM.
        switch (permissionId) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                return RingtoneManager.TYPE_RINGTONE;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                return RingtoneManager.TYPE_NOTIFICATION;
            default:
                return RingtoneManager.TYPE_ALARM;
        }
    }

    /**
     * The callers' listeners switch on the which argument. They must clear the pending permission
     * fields on every outcome except going ahead.
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by which. The cancel listener
        // covers a back press.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
            case ALARM_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // For example, a notification request for row 4 comes back as code 2, and row
                    // 4 is set with TYPE_NOTIFICATION.
                    setSoundFromTrack(pendingPermissionValue, soundType(requestCode));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending fields are reset after every result, granted or not, including codes
        // handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Explains the need, then opens the system page where the user grants write-settings access to
     * this package. The outcome returns in onActivityResult under
     * WRITE_URI_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettings(int permissionId, int value) {
        pendingPermissionType = permissionId;
        pendingPermissionValue = value;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app718152"));
                        startActivityForResult(intent, WRITE_URI_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Before that, the access comes with the
        // manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows a stream's track info with its status lookup's result (_DownloadListener), or with
     * DownloadResult.empty() when its lookup failed before. The dialog work is posted to handler
     * so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        // Cleared before posting, so a save or cancel that runs before the posted work no longer
        // sees a running fetch.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog also drops the progress dialog from the managed dialogs, so it is
                // not restored, and its fetch is not restarted, after recreation.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                // The fields are filled first and then pushed into the view if it already exists.
                // showDialog prepares dialog 2 and fills it again from the same fields.
                populateTrackInfo(audioItem, downloadResult);
                updateTrackInfoViews();
                infoDialogRequested = true;
                // The reset comes after updateTrackInfoViews, but that method's scroll runnable
                // reads infoScrollY only when it runs later, so it scrolls to 0.
                refreshTrackInfo();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Ends the running fetch: a later cancel, save or onDestroy no longer acts on it. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New track info starts at the top of the dialog. */
    void refreshTrackInfo() {
        infoScrollY = 0;
    }

    /**
     * False for a null source or one equal to interruptingUrl. In that case the progress dialog
     * skips the status lookup and shows the track without it.
     */
    private boolean hasNewTrackUrl(String source) {
        // For example, after a failed lookup of stream X, interruptingUrl holds X, so opening X's
        // info again shows it at once with an empty result.
        return source != null && !source.equals(interruptingUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated fresh on every creation. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll offset. This screen shows the genre where
                // the layout has the year.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio_track_info_genre);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A button press or cancel ends the shown state, so the dialog is
                                // not reopened after recreation.
                                infoDialogRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoDialogRequested = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate mode shows a spinner without a percentage, since the fetch gives
                // no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running fetch. With no task
                        // running, the dialog is simply dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            resetTrackInfo();
                            // Removing the dialog, rather than just dismissing it, makes the next
                            // showDialog create and prepare it anew, which starts a new fetch.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (infoDialogRequested) {
                    // Refills the freshly inflated view from the info fields, which onCreate
                    // restored after a recreation.
                    updateTrackInfoViews();
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // The fetch starts here, so it runs every time the progress dialog is prepared.
                // That includes a restore after recreation, which uses the pendingItem restored in
                // onCreate. A stream's status is looked up unless its URI is null or equals
                // interruptingUrl. An asset's tags are read through a file descriptor, and
                // anything else's by URI.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        if (hasNewTrackUrl(audioItem.uri)) {
                            DownloadManager task = new DownloadManager(new Audioplayer_1588505866_78d526e7bd_DownloadListener(this, audioItem));
                            // pendingTask is set before execute, so the progress dialog's cancel
                            // reaches the lookup even while it is starting.
                            pendingTask = task;
                            task.execute(audioItem.uri);
                            return;
                        }
                        // A missing or known-bad URI skips the lookup, and the item is shown
                        // straight away with an empty result.
                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }
                    TrackInfoListener listener = new Audioplayer_1588505866_78d526e7bd_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String path = audioItem.uri;
                            // While the playlist loads again after a rotation, the folder is this screen's own.
                            String assetFolder = playlist != null ? playlist.assetFolder : "Audioplayer_1588505866_78d526e7bd";
                            // A null or empty assetFolder means the uri already is the asset path.
                            // Otherwise they are joined: folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + path : path;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, and that lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fallback shows only title and description. It is posted, so it
                            // runs after this prepare call has returned.
                            resetTrackInfo();
                            handler.post(new Audioplayer_1588505866_78d526e7bd_TrackInfoRunnable(this, audioItem));
                            return;
                        }
                    }
                    AudioMetadataTask task = new AudioMetadataTask(listener);
                    pendingTask = task;
                    // Non-asset items are read through their URI string.
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to fetch, removal goes through the handler, so it runs after
                // showDialog has finished with this dialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Fills the track-info dialog from the info fields: the title (or track_has_no_title), and
     * each optional section with its heading and divider only when its text is non-empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        // The layout must contain every id used here, since the lookups in this method and in
        // showSection are used without null checks.
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (infoTitle != null && infoTitle.length() > 0) {
            tv.setText(infoTitle);
        } else {
            tv.setText(getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // The year slot carries the genre, matching the heading text set in onCreateDialog.
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoLocation)) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Restore the scroll position once the view has been laid out
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // infoScrollY is 0 for freshly fetched info and the saved offset after
                    // recreation.
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        }
    }

    /**
     * Shows or hides a heading, its divider and its text together; null or empty text hides all
     * three. The text is set in either case, so a hidden view still holds the latest value. The
     * return value tells the caller whether the section is visible.
     */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
        return shown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_URI_PERMISSION_REQUEST_CODE) {
            // resultCode is ignored; write access is checked again directly. If granted, the
            // stored request continues, but only while both pending fields are still set.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionValue);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        // The superclass receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony. PHONE_TYPE_NONE, as on devices without a
        // phone radio, does not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the sound from the selected track.
     *
     * @param index     The list index of the selected track.
     * @param soundType The RingtoneManager type of sound to set: ringtone, notification or alarm.
     */
    private void setSoundFromTrack(int index, int soundType) {
        // The checks run in this order, and each failure shows its own toast: storage mounted,
        // playlist present, valid row, not a live stream, and telephony for ringtones.
        // SetRingtoneService does the actual change and reports through RINGTONE_SET or ERROR
        // broadcasts.
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so a row position that no longer exists gives the item
        // error toast.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE", soundType);
        // The item travels as a Parcelable extra, together with the playlist's asset folder and
        // the RingtoneManager type.
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by the context menu are valid. Any other value
     * throws IllegalArgumentException.
     */
    private String typeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means external storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty; for example, title
     * "Song" with only artist "Band" gives "Song (Band)". A shareable URI is appended after a
     * space. Without a title, the URI alone is used; with neither, the name is empty. The result
     * is always wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Parts join with ", " in the order album, artist, year. For example, album
                    // "A" and year "1999" with title "Song" give "Song (A, 1999)".
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // At this point title is non-empty, so a space always separates it from the URI.
                // For example, "Song" and uri "u" give "Song u".
                name = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the whole playlist and starts its current row. Unlike
                    // playTrackAt, it neither resets the repeat flag nor binds again.
                    audioService.setPlaylist(playlist);
                    audioService.iteratorIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current track, or row 0 when there is no playlist.
                    playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause is sent whichever playlist the service is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go through the service.
                // Otherwise only the local current row moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it flips the same value the menu's check
                // mark shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts the spin animation on the refresh menu item, or defers it until the item exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            // The action view replaces the icon with the menu_progress layout until
            // stopRefreshSpin sets it back to null.
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the spin animation.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons from the service. Controls are
     * enabled only while the service plays this activity's playlist; otherwise everything resets
     * to the idle state with the no-track title. The seek bar is looked up on every call because
     * onStop forgets it.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    // The range is the track duration, in the same units as getCurrentPosition, so
                    // both can be passed to the same formatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the no-track placeholder is shown. An error message set from an ERROR
                    // broadcast therefore stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 puts the bar at 0 and shows 0:00, and a duration of -1
                    // shows 0:00 as the total in the same way.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second updater is restarted only while playing. A paused track
                    // keeps the position read here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh, so only one is ever
                // attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the playlist the service is playing.
                        // The updater's setProgress calls never seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayVisible(audioService.isPlaying());
                return;
            }
            // The idle state applies whenever the service is missing or plays another playlist.
            // Controls reset and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAgeMillis is passed through to the manager. onCreate and onRestart use one day
     * (86,400,000 ms), and onCreate uses 0 while track info is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.action.LOAD", null, this, Audioplayer_1588505866_78d526e7bd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
        // PlaylistManagerReceiver.
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.action.SAVE", null, this, Audioplayer_1588505866_78d526e7bd_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent.
        Audioplayer_1588505866_78d526e7bd_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayVisible(boolean playing) {
        // Pause shows only while playing this playlist, and exactly one of play and pause is
        // visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches the tint to the accent.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Only ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the
                    // plain repeat drawable and differs from OFF only by its accent tint.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing behind
     * it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT; setText swaps in each new
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String s) {
        // Looked up on first use and kept; onStop does not clear it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(final String s) {
        // statusText mirrors the title and is saved with the instance state. Other code compares
        // it with the no-track placeholder.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up, since there is no view to make
        // visible yet.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // The blinker may have stopped on the hidden phase, so the time view is made visible
            // explicitly.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Needs a bound cache service and a non-empty key; the file path comes from the service.
     */
    private boolean isCachedOnDisk(final String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getItemPath(cacheKey)).exists();
    }

    /**
     * With stream metadata, the fetched song title follows the item title after a blank line:
     * "Radio" and "Song" give "Radio", two line separators, then "Song". The stream section lists
     * status, current and unique listeners, peak, maximum and bitrate; serverStatus 0 reads as
     * offline, and anything else as online. Without metadata, only the item title is kept. Artist,
     * album and genre are always cleared here.
     */
    private void populateTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        // empty() is compared by reference, so only that shared instance counts as having no
        // metadata.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            // The platform line separator is used both in the title and between the status lines.
            String lineSeparator = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                infoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
            } else {
                infoTitle = audioItem.title;
            }
            // For example, serverStatus 1 with 12 current and 9 unique listeners gives the online
            // line, followed by the listeners line filled with 12 and 9.
            infoComment = new StringBuilder()
                    .append(getString(downloadResult.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            downloadResult.currentListeners, downloadResult.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            downloadResult.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            downloadResult.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            downloadResult.bitrate)).toString();
        } else {
            infoTitle = audioItem.title;
            infoComment = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoLocation = audioItem.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void resetSeekBar() {
        // Looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands a newly loaded playlist to the service without losing the service's place. Callers
     * assign the loaded list to playlist first, so contentEquals(playlist) compares against the
     * loaded one. If the service holds an unrelated playlist, nothing is handed over. A service
     * with no playlist simply receives the new one. Otherwise the service's current track is
     * located in the new list and the service's playback state is copied across.
     */
    private void applyLoadedPlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist already has the same content as the loaded one, no
                // row search is needed and only the playback state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the loaded playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is still
                    // the one the service reports as current. If not, the item is searched for in
                    // the loaded list, first as an item and then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // For example, the service's row 5 no longer holds its current item;
                            // that item is then searched for in the loaded list, say at row 3,
                            // first as an item and then by URI, and row 3 becomes current.
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index the loaded list cannot hold, including -1, leaves that list's
                    // current row as it was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Every service playlist that gets past the early return copies its playback
                // state, so the loaded list reports the same state as the service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist. The iteration counter is reset here,
            // but the repeat flag is left alone.
            audioService.setPlaylist(loadedPlaylist);
            audioService.iteratorIndex = 0;
        }
    }

    private void refreshIcons() {
        // Both icons follow the persisted modes, not the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the playlist manager's results to this screen. It receives only between onStart and
     * onStop, and LocalBroadcastManager delivers to it on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. The service counts as
                // using this list if it has no playlist or still holds the old one.
                boolean isAssignedList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist back through a static getter, mirroring the
                // setCurrentPlaylist calls used for saving and expanding.
                Playlist loadedPlaylist = Audioplayer_1588505866_78d526e7bd_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    refreshIcons();
                    // The merged result is saved straight away. The PLAYLIST_EXPANDED branch does
                    // not save, because expandPlaylist already asks for a save after expanding.
                    savePlaylist();
                    if (isAssignedList) {
                        // If the service was following the old list, it is moved to the new
                        // instance even when applyLoadedPlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.iteratorIndex = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list could be loaded, the playlist is expanded from the
                // resources again.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAssignedList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588505866_78d526e7bd_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    refreshIcons();
                    if (isAssignedList) {
                        audioService.setPlaylist(playlist);
                        audioService.iteratorIndex = 0;
                    }
                }
                // The spin ends even when no playlist came back.
                stopRefreshSpin();
            } else if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505866_78d526e7bd.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error or cancel stops the refresh spin; save and load errors leave
                // the UI unchanged.
                String status = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS");
                if (PlaylistManagerStatus.ERROR_EXPANDING.name().equals(status) || PlaylistManagerStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    stopRefreshSpin();
                }
            }
        }
    }

    /** Redraws the rows when a row's cache state changes. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast, whether STATUS_CHANGE or LOADED, redraws all rows; no extras
            // are read.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts in the transport controls. STATE_CHANGED switches
     * the buttons, blink and seek bar according to the state. POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events that arrive while the service is not playing this activity's playlist are
            // ignored, so they never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.STATE");

                // stateText must name a PlaybackState. A null extra makes valueOf throw
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the button swap does not wait for
                        // Playing.
                        setPlayVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayVisible(false);
                        stopTimeBlink();
                        // A real title is blanked on stop, while the no-track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerState also restarts the progress updater, which stopped at
                        // the last pause.
                        refreshPlayerState();
                        setPlayVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayVisible(false);
                        // While paused, the position stays where it is and the current time
                        // blinks.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change, so each row's state mark follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a title other than the
                // placeholder is blanked instead of being updated.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    songTitle = "";
                }
                setTrackTitle(songTitle);
            } else if ("com.ixlerel.dev14664.app718152.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title unchanged. A set message stays until another
                    // broadcast or refreshPlayerState replaces it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings each row's cache state in line with the files on disk and with the service's
     * playback. activity must be set before execute. The task runs off the main thread and reads
     * the activity's fields directly. A cancelled run stops between rows, and the result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by startCacheTask before execute; the task keeps this reference until it
         * finishes.
         */
        Audioplayer_1588505866_78d526e7bd activity;

        @Override
        protected final void onPostExecute(final Boolean updatedPlaylist) {
            // Runs on the main thread after doInBackground. A cancelled run or a false result
            // leaves the rows as they are.
            if (!isCancelled() && updatedPlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(final Void[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedPlaylist = false;
            // Nothing is done without a playlist and a bound cache service, and the result then
            // stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isAssignedListPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentAudioItem is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentAudioItem = isAssignedListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updatedPlaylist = false;
                    for (int cursor = 0; cursor < count && !isCancelled(); cursor++) {
                        AudioItem audioItem = activity.playlist.getItem(cursor);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            // For example, with another playlist playing, currentAudioItem is
                            // empty, so no row here counts as the current track.
                            boolean isCurrentPlayingTrack = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(cacheKey);
                                // A cached flag is kept only while caching is enabled and the file
                                // exists. A DOWNLOADED entry becomes cached under the same
                                // condition, or falls back to NONE.
                                if (cachedItem.cached) {
                                    if (!(isCachingEnabled && activity.isCachedOnDisk(cachedItem.cacheKey))) {
                                        activity.audioCacheService.setItemFlag(cacheKey, false);
                                        updatedPlaylist = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingEnabled && activity.isCachedOnDisk(cachedItem.cacheKey)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updatedPlaylist = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // QUEUED items start downloading only with auto-download on, and
                                // only for downloadable non-stream tracks. PLAYING or STREAMING
                                // marks left on rows the service is not playing become STOPPED.
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isAssignedListPlaying || !isCurrentPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    updatedPlaylist = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED. In any
                            // other state it is left untouched.
                            if (isAssignedListPlaying && isCurrentPlayingTrack) {
                                // For example, the current row becomes STREAMING while the service
                                // plays and streams, PLAYING while it plays without streaming, and
                                // PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: the row is left as it is,
                                        // and updatedPlaylist is not set for it.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                }
                                updatedPlaylist = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the on-disk checks run.
                    int count = activity.playlist.size();
                    updatedPlaylist = false;
                    for (int cursor = 0; cursor < count && !isCancelled(); cursor++) {
                        AudioItem audioItem = activity.playlist.getItem(cursor);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(cacheKey);
                                if (cachedItem.cached) {
                                    if (isCachingEnabled && activity.isCachedOnDisk(cachedItem.cacheKey)) {
                                        continue;
                                    }
                                    // A cached flag whose file is gone, or with caching off, is
                                    // cleared.
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachingEnabled && activity.isCachedOnDisk(cachedItem.cacheKey)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        // A DOWNLOADED entry without its file, or with caching
                                        // off, drops back to NONE.
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedPlaylist = true;
                            }
                        }
                    }
                }
            }
            // True when any row changed, which tells onPostExecute to redraw the list.
            return updatedPlaylist;
        }
    }
}
