/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and time texts), and context and options menus for playback,
 * downloads, sharing, track info and ringtones. onStart binds AudioService for playback and
 * AudioCacheService for downloads, and registers local broadcast receivers for player state,
 * playlist manager results and cache status; onStop undoes all of these. The playlist is either
 * built directly from resource arrays or, when those arrays call for expansion, loaded and
 * expanded by the playlist manager service. That service hands the result back through a static
 * current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, after which the activity
 * adopts it, syncs it into AudioService and redraws. Track info is fetched by a background task
 * started when the progress dialog is prepared, and its results are shown in a second dialog whose
 * fields survive recreation through the saved-state bundle.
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

/**
 * The activity is its own click listener for the control bar and its own track-selection and
 * context-menu listener, so the PlaylistAdapter built in refreshPlaylistView reports row taps and
 * long presses straight back to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audioplayer_1588505450_df80bbf0c3 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
  private static boolean playerEnabled = true;
  /**
   * One helper is shared by every instance; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * Dialog ids for the showDialog / onCreateDialog / onPrepareDialog cycle: the progress dialog
   * starts the metadata fetch, and the info dialog shows its result.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;
  /**
   * Muted toolbar swatch colour, set by onToolbarSwatchReady and used as the background of the
   * music controls.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle; it is saved in the bundle, and updateSeekBar and the player
   * receiver compare it with the no_track string to decide whether the title may be replaced or
   * cleared.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from the binder's service reference; it stays null until then, is
   * not cleared on disconnect, and is only nulled in onDestroy, so every use checks it for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from a successful bindService call in onStart until onStop unbinds, and also set on
   * connection; onStart uses it to avoid binding the cache service twice.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new sync task is started each time the cache service connects; onStop cancels it before
   * unbinding the services it reads.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, saved with the state and re-applied after layout when the
   * description is shown; showTrackInfo resets it to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * These info strings are written by fillTrackInfo, read by onPrepareDialog, and saved and
   * restored with the bundle so a recreated dialog shows the same text without a new fetch.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it is set before the progress dialog is shown, cleared when
   * a result arrives or the fetch is cancelled, and its presence in the saved bundle makes
   * onCreate treat the screen as restoring track info.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata task, kept so onDestroy and cancelling the progress dialog can stop it.
   */
  BackgroundTask currentTask;
  /**
   * Saved and restored under the key "LastBad7Html"; hasNewTrackUrl compares an item's uri with
   * it, and a live stream whose uri equals it is shown without a new download.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays describe a playlist that the playlist manager has to load
   * or expand; it decides whether onRestart reloads and onStop saves through the manager.
   */
  private boolean playlistExpandable;
  // Start playback once the service is connected
  private boolean startPlaybackPending;
  /**
   * Set while the instance is being retained for a configuration change and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, present only while needRefreshAction keeps it in the menu; null means the
   * spinner cannot be shown yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * start it later; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and
   * onPrepareDialog skips filling the view when it is false.
   */
  boolean showingTrackInfo;
  /**
   * Playlist the list shows; it can be replaced by the service's instance on connection or by the
   * manager's result, so code holding an old reference can fall out of step.
   */
  private Playlist playlist;
  private CacheServiceHolder pendingFetch;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been resolved yet; onCreate resolves it once and the
   * share texts use it as a fallback.
   */
  int appNameId = -1;
  /**
   * A requested ringtone action (1 ringtone, 2 notification, 3 alarm) and its row, held across the
   * permission dialog, the system permission request and the settings screen; -1 in both means
   * nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from the podcast preferences at each onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * One toast is reused so a new status message replaces the old one rather than queueing behind
   * it.
   */
  private Toast statusToast = null;
  /**
   * ARGB white with alpha 0xdf (about 87% opaque), used until applyToolbarColors derives real
   * tints from the toolbar theme or palette.
   */
  private int activeTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;
  /**
   * serviceBound is set on connection; serviceBinding is set when a bind is requested, so onStart
   * does not bind again while a connection is still pending, and onStop unbinds when either is
   * set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches that decide which context menu entries are added and which selected entries
   * are acted on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility phase of the current-time text, flipped on each blinker tick.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created with the activity, so runnables posted to it run on the thread that created the
   * activity; showTrackInfo and onPrepareDialog post their UI work through it.
   */
  final Handler handler = new Handler();
  /**
   * Display rotation when the activity was created, or -1 when no display was available.
   */
  private int initialRotation = -1;
  // Index of the track on which playback should start
  private int autoPlayIndex = -1;

  /**
   * On connection it reconciles the activity's playlist with the service's: an identical service
   * playlist is adopted so both refer to one object, a missing or empty one is replaced by the
   * activity's, and a different one is left alone; then any pending autoplay runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and its reference is dereferenced; the result may be
      // null, which the following checks allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      // Refreshes the seek bar, times and play/pause buttons now that the service state can be
      // read.
      updateSeekBar();

      // Starts the blinking time text when the service is paused on this playlist.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service already holds a non-empty playlist; only when it is the same playlist does
        // the activity take the service's instance, so position changes made by the service show
        // up in the list.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // The same reset of the service's iterator index and repeat flag accompanies each
            // playlist handover in this class.
            audioService.iteratorIndex = 0;
            audioService.setRepeatPending(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no playlist, or an empty one, so it is given the activity's.
          audioService.setPlaylist(playlist);
          audioService.iteratorIndex = 0;
          audioService.setRepeatPending(false);
        }

        // An explicit autoplay index wins over the generic pending start; for an intent with
        // AutoPlayTrack 3, track 3 is played and both markers are cleared.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is reset; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connection it loads the shared cache, merges this screen's own cache file into it, and then
   * starts a CacheSyncTask that reconciles the playlist rows with the cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // Load the cache and merge with the activity's
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCache("Audioplayer_1588505450_df80bbf0c3_cache.dat");

      // The sync task starts only after the merge, so it sees the merged entries.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1588505450_df80bbf0c3.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // A fetch waiting on the cache service is dropped with the connection.
      pendingFetch = null;
    }
  };

  /**
   * Each tick toggles the current-time text between visible and invisible, which is the blink
   * shown while paused; startTimeBlink and stopTimeBlink start and stop the ticks, and
   * stopTimeBlink leaves the text visible.
   */
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
    @Override
    public final void run() {
      // Nothing happens until setCurrentTimeText has looked the view up; the first tick hides the
      // text because titleBlinkOn starts false.
      if (currentTimeView != null) {
        if (titleBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  // Updates the progress bar once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getCurrentPosition();
          // A position of -1 means the service has none; the time text then falls back to 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }
          // It reschedules itself only while playing, so pausing or stopping ends the loop, and
          // updateSeekBar starts it again; posting through seekBar also ties it to a view that
          // onStop releases.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    // Parent reachability is decided by the shared static helper for this activity under the
    // "material" key.
    return parentChecker.checkParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Candidate parent activities come from a resource string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1588505450_df80bbf0c3_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtained before onStart, which registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1588505450_df80bbf0c3_activity_title);

    // The control bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID) keeps the id
    // from the inflated layout, so R.id.music_controls still finds it later, and the stub is
    // hidden if inflation yields nothing.
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(-1);
      if (musicStub.inflate() == null) {
        musicStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because setPlayPauseVisible switches them often; the other
    // buttons only need their click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    // Set up the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not resize the RecyclerView itself, which lets it skip a layout pass on
    // updates.
    recyclerView.setHasFixedSize(true);
    // The layout manager is kept so the scroll position can be read in saveListState and restored
    // in restoreListPosition.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppUtils.getAppNameResId(this);
    }

    // Restore UI state from bundle
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // Values restored here mirror the keys written in onSaveInstanceState; a pending info item
      // also counts as restoring track info.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put back into the title view at once.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // A recreated screen took its requested track before.
    if (intent != null && savedInstanceState == null) {
      // The intent extra is read only on a fresh start; -1 means no track should start by itself.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Playback is not started just because the screen opened; only autoPlayIndex or an explicit
    // request triggers it.
    startPlaybackPending = false;

    // When the manager is not already loading or expanding, the playlist is produced here;
    // otherwise it arrives later by broadcast.
    if (!Audioplayer_1588505450_df80bbf0c3_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is decided from the track type and file resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588505450_df80bbf0c3_track_types,
          R.array.Audioplayer_1588505450_df80bbf0c3_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Loads the manager's saved playlist with a maximum age of one day (24 x 60 x 60 x 1000 =
        // 86,400,000 ms), or 0 when the info dialog is showing or being restored; a
        // PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
      } else {
        // A plain playlist is built synchronously from four parallel resource arrays (files,
        // titles, descriptions, types) with the saved shuffle and repeat modes, and is shown at
        // once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1588505450_df80bbf0c3/playlist_1";
        Playlist.PlaylistBuilder tracksBuilder = builder.addTracksFromResources(this,
            R.array.Audioplayer_1588505450_df80bbf0c3_track_files,
            R.array.Audioplayer_1588505450_df80bbf0c3_track_titles,
            R.array.Audioplayer_1588505450_df80bbf0c3_track_descriptions,
            R.array.Audioplayer_1588505450_df80bbf0c3_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is busy; on a fresh start the flags are worked out here, while a recreation
      // already restored them from the bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1588505450_df80bbf0c3_track_types, R.array.Audioplayer_1588505450_df80bbf0c3_track_files);
      }

      // The spinner is requested now; if the menu does not exist yet, showRefreshAction defers it
      // through startProgressWhenReady.
      if (Audioplayer_1588505450_df80bbf0c3_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to derive the tint from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * A tintColor of -1 means no colour was given and the toolbar theme's control colour is used, so
   * opaque white (0xFFFFFFFF, which is -1 as an int) cannot be passed as an explicit tint.
   */
  private void applyToolbarColors(int tintColor) {
    if (tintColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
      }
    } else {
      activeTint = tintColor;
    }

    // The inactive tint starts equal to the active one and is dimmed from it only when a toolbar
    // theme resolves.
    inactiveTint = activeTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
    }

    // Play, pause, title, times, previous and next get the active tint; shuffle and repeat start
    // inactive until updateModeIcons recolours them for their current mode.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeTint);
    }

    TextView current = (TextView) findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(activeTint);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(activeTint);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int mutedColor, int tintColor) {
    // A muted colour of -1 means no swatch, so the control bar background stays as it is while the
    // tint is still applied.
    if (mutedColor != -1) {
      swatchColor = mutedColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarColors(tintColor);
  }

  private static String getEventName() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Called when the Activity becomes visible.
   */
  @Override
  public void onStart() {
    super.onStart();

    // The playback mode is read again on each start so a change made elsewhere takes effect here.
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    // Connect to the audio service
    if (!serviceBound && !serviceBinding) {
      // The flag is raised before bindService so a second onStart before the connection arrives
      // does not bind again.
      serviceBinding = true;
      // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if it
      // is not running.
      Intent intent = new Intent("com.ixlerel.dev14664.app718152.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect to the cache service
    if (!cacheBound) {
      // bindService's return value becomes the flag, so a bind that fails is tried again on the
      // next onStart.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and nulls it, so
    // every start registers exactly one of each.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev14664.app718152.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.ixlerel.dev14664.app718152.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter audioCacheFilter = new IntentFilter("com.ixlerel.dev14664.app718152.AudioCache.broadcast.STATUS_CHANGE");
      // The cache receiver covers the base STATUS_CHANGE action and seven status actions built
      // from one prefix, for example "DOWNLOADED" appended to the broadcast prefix.
      for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR"}) {
        audioCacheFilter.addAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast." + action);
      }
      audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
    }

    // Restore seekbar and progress indicators
    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return: EXPANDED status re-runs the expansion,
    // SAVED reloads with the one-day age, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.reload();

      // Reload or re-expand the playlist depending on the manager's state
      PlaylistManagerStatus stage = Audioplayer_1588505450_df80bbf0c3_PlaylistManager.getStatus(this);
      if (stage == PlaylistManagerStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (stage == PlaylistManagerStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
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

  @Override
  public void onPause() {
    super.onPause();

    // Saves the list's scroll position and the current track before the screen may be destroyed.
    saveListState();

    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is written back only when the manager is not already saving or expanding, so
    // two writes to the same file are not started.
    if (playlistExpandable && !Audioplayer_1588505450_df80bbf0c3_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task reads both service fields, so it is cancelled before they are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The audio service is unbound even when only a bind request is pending, which also drops a
    // connection that never completed.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      // The cache service reference is cleared here, while audioService is kept until onDestroy.
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Clearing these view fields makes the next setTrackTitle and updateSeekBar look the views up
    // again; a null titleView also lets updateSeekBar refresh the title.
    titleView = null;
    seekBar = null;

    // The spinner is taken down; onCreate and onCreateOptionsMenu bring it back if the manager is
    // still expanding.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    /* Stop fetching track data */
    if (currentTask != null) {
      // A running metadata fetch is cancelled so it does not report into a destroyed activity.
      currentTask.cancel(true);
      currentTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining this instance; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Save all appropriate fields to the given state so they can be restored
   * later.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save track-info dialog state
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position can only be read from a live dialog view, so it is saved only while the
    // info dialog is showing.
    if (showingTrackInfo && trackInfoView != null) {
      // Fetch the scroll position of the track-info, if we have a view
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Sends the manager an EXPAND request with the resource array ids and the JSON file to save into
   * afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
   * an expansion status.
   */
  private void expandPlaylist() {
    Intent expansionService = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1588505450_df80bbf0c3_PlaylistManager.class);

    // Hand the manager an empty playlist with the current settings to expand into
    Playlist.PlaylistBuilder toManager = new Playlist.PlaylistBuilder(this);
    toManager.playlistId = "Audioplayer_1588505450_df80bbf0c3/playlist_1";
    toManager.source = Playlist.PlaylistSource.AUTOMATIC;
    toManager.shuffleMode = getShuffleMode();
    toManager.repeatMode = getRepeatMode();
    toManager.ownerClassName = getClass().getName();
    // The empty playlist carries the id, source, modes and owner class, and is handed over through
    // the manager's static current playlist.
    Audioplayer_1588505450_df80bbf0c3_PlaylistManager.setCurrentPlaylist(toManager.build());

    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588505450_df80bbf0c3_track_files);
    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588505450_df80bbf0c3_track_titles);
    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588505450_df80bbf0c3_track_descriptions);
    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588505450_df80bbf0c3_track_types);
    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588505450_df80bbf0c3_playlist.json");
    expansionService.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expansionService);

    // The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING or CANCELLED_EXPANDING status calls
    // hideRefreshAction.
    showRefreshAction();
  }

  /**
   * Attaches a PlaylistAdapter the first time and swaps the playlist into it afterwards, restores
   * the scroll position, and then starts any pending playback.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audioplayer_1588505450_df80bbf0c3
      );
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The scroll position is restored before playback can begin.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean changed = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused and isSameAs reports false for the service's playlist.
        if (audioService.isStopped() || audioService.isPaused() && !changed)
          playTrack(autoPlayIndex);
        // The autoplay index is consumed even when the service state kept it from playing.
        autoPlayIndex = -1;
      } else {
        if (startPlaybackPending) {
          boolean changed = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !changed)
            playTrack(0);
        } else
          return;
      }
      startPlaybackPending = false;
    }
  }

  @Override
  public final void onTrackSelected(int position) {
    // Negative positions are ignored.
    if (position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Marks the row current, hands the whole playlist to the service, and asks it to play by index;
   * it needs both an adapter row and the service, and if the service is no longer bound it
   * re-binds and leaves the seek bar update to onServiceConnected.
   */
  private void playTrack(int position) {

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;

    if (item != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.iteratorIndex = 0;
      audioService.setRepeatPending(false);

      // Playback is started with a PLAY intent through startService, addressed to the service's
      // own class, and the track index travels as an extra.
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", position);
      startService(serviceIntent);

      titleView = null; // Force refresh of the now playing text

      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  /**
   * Shared preference file for the repeat and shuffle modes; the list position uses the activity's
   * own preferences file from getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.ixlerel.dev14664.app718152.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Saves the given mode to preferences and updates the player and playlist states
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so a getRepeatMode call right after reads the new value.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showStatusToast(message);
  }

  /**
   * Saves the given mode to preferences and updates the player and playlist states
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showStatusToast(message);
  }

  /**
   * Returns the first-available repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode mode = getSavedRepeatMode();

    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Returns the first-available shuffle mode
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode mode = getSavedShuffleMode();

    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
    // constant.
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // The stored first fully visible row, or 0 for a first visit.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager == null)
      return;

    // -1 comes back when no row is fully visible, for example in an empty list, and is stored as
    // 0.
    int top = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (top == -1)
      top = 0;

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", top);

        if (playlist != null) {
          // The playlist's player state and current index are stored next to the scroll position.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown as an always-visible action with the share icon, or removed when
    // sharing is hidden.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefreshAction is set, and a spinner requested before
    // the menu existed is started now that the item is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Called before the options menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle radio entry that matches the current mode each time the menu opens, so a
    // change made with the control bar shows here.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // ONE_TRACK maps to the single entry and ALL_TRACKS to the all entry; any other mode
        // leaves the off entry checked.
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when the user selects an item from the options menu.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // The shuffle entries leave handled false, so the base class still receives them; the repeat
    // entries count as handled only when a playlist exists.
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This entry shows the no-current-track toast and does nothing else.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.stop: {
        // Stop is sent through startService with the service's stop action, and only when the
        // service is known.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the playlist is rebuilt, so it can be restored when
        // the new list arrives.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // The share text prefers the service's now-playing text plus a shareable uri of the
        // current item, then the current item of this playlist, and last "listening to" with the
        // app name; for a now-playing text of "Song A" the text is listening_to filled with "Song
        // A", then a space and the item's uri.
        String listeningTo = "";

        if (audioService != null && audioService.hasActiveTrack()) {
          // Use the service's now playing text
          String status = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, status);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (listeningTo.length() > 0)
              listeningTo += " ";
            listeningTo += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = buildShareText(playlist.getCurrentItem());
        }

        String shareText = listeningTo.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId))
            : listeningTo;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlayingThisPlaylist() {
    // True only when both sides exist and the service's playlist is the same playlist as this
    // screen's; it gates service commands and the handling of player broadcasts.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices that report a phone radio.
      if (ringtoneEnabled && isCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

      // The cache and playback actions 11-19, as far as the row's state allows them.
      CacheItem cacheItem = audioCacheService != null && item != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
      // Queued or downloading rows offer only cancel; rows not yet cached offer download-and-play
      // and download; cached rows offer neither.
      if (item != null && item.isDownloadable()) {
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cacheItem.cached) {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
      // A row counts as current when the service holds this playlist with an active track at that
      // position; a paused current row offers resume (15), otherwise pause (16), plus stop.
      boolean current = isPlayingThisPlaylist() && audioService.hasActiveTrack() && playlist.isCurrentIndex(position);
      if (!current) {
        menu.add(14, position, 0, R.string.audio_context_menu_play);
      } else {
        menu.add(audioService.isPaused() ? 15 : 16, position, 0,
            audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      // Clearing progress is offered for the current row or for any row with stored progress above
      // zero.
      if (current || cacheItem.progress > 0) {
        menu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
      }
      if (cacheItem.cached) {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position; -1 marks entries that did not come from the track menu and
    // passes them to the base class.
    final int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1: // Ringtone
        if (ringtoneEnabled) {
          // Writing system settings needs its own grant on Android 6.0 and later; without it the
          // settings screen is opened first, and the storage permission is checked afterwards.
          if (canWriteSettings()) {
            requestRingtoneWithPermission(1, position);
          } else {
            requestSettingsWriteThenRingtone(1, position);
          }
        }
        break;

      case 2: // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtoneWithPermission(2, position);
          } else {
            requestSettingsWriteThenRingtone(2, position);
          }
        }
        break;

      case 3: // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtoneWithPermission(3, position);
          } else {
            requestSettingsWriteThenRingtone(3, position);
          }
        }
        break;

      case 4: { // Share
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              // A row with neither title nor uri falls back to the app name.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, appNameId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
      }

      case 6: { // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Remembers the row and opens the progress dialog, whose preparation starts the
            // metadata fetch.
            trackInfoItem = audioItem;
            showDialog(PROGRESS_DIALOG_ID);
          }
        }
        break;
      }

      case 11: { // Download and play
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(position);

        // Rows that cannot be downloaded and live streams are skipped without feedback.
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())
          break;

        // Distinct request codes keep each PendingIntent separate from any created earlier for an
        // equal intent.
        final int requestCode = RequestCodeGenerator.next();

        Playlist tmpPlaylist = playlist;

        final String itemTitle = audioItem.title;
        // The PLAY intent fired after the download carries the row, player type 0, the playlist
        // id, the manager prefix and the title, so playback can start even if this screen has
        // gone.
        final Intent playItemIntent = new Intent("com.ixlerel.dev14664.app718152.audio.action.PLAY", null, this, AudioService.class);
        playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", position);
        playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
        if (tmpPlaylist != null) {
          playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_ID", tmpPlaylist.playlistId);
        }
        playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588505450_df80bbf0c3_PlaylistManager.getActionPrefix());
        if (itemTitle != null && !itemTitle.isEmpty()) {
          playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TITLE", itemTitle);
        }

        // A second PendingIntent lets the receiver reload this screen's playlist JSON through the
        // manager before playing.
        final Intent refreshIntent = Audioplayer_1588505450_df80bbf0c3_PlaylistManager.createLoadIntent(this, "Audioplayer_1588505450_df80bbf0c3_playlist.json");
        playItemIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, RequestCodeGenerator.next(),
                refreshIntent, 0));

        final PendingIntent playItemPendingIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);
        if (playItemPendingIntent != null) {
          // A bound cache service is called directly; otherwise the same download is started
          // through a DOWNLOAD intent that carries the uri and the autoplay PendingIntent.
          if (audioCacheService != null) {
            audioCacheService.enqueueDownload(audioItem.uri, false, true, playItemPendingIntent);
          } else {
            Intent cacheIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD",
                null, this.getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT", playItemPendingIntent);
            startService(cacheIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      }

      case 12: { // Download
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(position);

        if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream())
          break;

        // Plain download with autoplay off, by direct call when bound or by service intent
        // otherwise.
        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri);
        } else {
          Intent cacheIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD",
              null, this.getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
          cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        break;
      }
      case 13: { // Cancel download
        // Cancelling needs the bound cache service; otherwise the entry does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14: {
        // Play and resume (groups 14 and 15) both send a PLAY intent for the row through
        // playTrack.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 15: {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: { // Pause
        if (audioService == null)
          break;
        if (playlist == null)
          break;

        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Pause and stop act only when the service is playing this playlist and this row is its
        // current one.
        boolean itemSeeked = isCurrentPlaylist && playlist.isCurrentIndex(position);

        if (isCurrentPlaylist && itemSeeked) {
          audioService.iteratorIndex = 0;
          audioService.setRepeatPending(false);
          Intent togglePlayIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(togglePlayIntent);
        }
        break;
      }

      case 17: { // Stop
        if (audioService == null)
          break;
        if (playlist == null)
          break;
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean itemSeeked = isCurrentPlaylist && playlist.isCurrentIndex(position);
        if (isCurrentPlaylist && itemSeeked) {
          audioService.iteratorIndex = 0;
          audioService.setRepeatPending(false);
          Intent togglePlayIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(togglePlayIntent);
        }
        break;
      }

      case 18: { // Reset
        if (audioService == null)
          break;
        if (playlist == null)
          break;
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean itemSeeked = isCurrentPlaylist && playlist.isCurrentIndex(position);
        boolean notify = false;
        // For the current row the player seeks to 0 and the stored progress is zeroed; for other
        // rows only the stored progress is zeroed, which needs the cache service; the list is
        // redrawn when either happened.
        if (isCurrentPlaylist && itemSeeked) {
          audioService.iteratorIndex = 0;
          audioService.setRepeatPending(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
          }
          notify = true;
        } else {
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
            notify = true;
          }
        }
        if (notify) {
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
        break;
      }

      case 19: { // Delete
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(position);

        if (audioItem == null)
          break;
        // Deletion goes straight to a bound cache service, or through a DELETE intent carrying the
        // uri otherwise.
        if (audioCacheService != null) {
          audioCacheService.deleteCache(audioItem.uri);
        } else {
          Intent cacheIntent = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DELETE",
              null, this.getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", audioItem.uri);
          startService(cacheIntent);
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every known group reports the selection as handled, even when its checks skipped the action.
    return true;
  }

  /**
   * Stores the request, then asks for storage permission when it is missing (after a rationale
   * dialog when Android says one is due), using the type 1, 2 or 3 as the request code; with
   * permission already granted it maps the type to the RingtoneManager constant, sets the sound
   * and clears the pending pair.
   */
  private void requestRingtoneWithPermission(final int type, final int position) {
    // Store the type and position until a result is given
    pendingRingtoneType = type;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audioplayer_1588505450_df80bbf0c3.this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining, like cancelling the dialog, drops the pending request.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
    } else {
      switch (type) {
        case 1: {
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one click listener, which tells them apart by the button constant it
    // receives.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 map to ringtone, notification and alarm; a grant in the first result sets the
    // pending row's sound, and the pending pair is cleared for every code, including ones passed
    // to the base class.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request and, after the rationale dialog, opens the system's write-settings screen
   * for this package with request code 50; onActivityResult picks the request up from there.
   */
  private void requestSettingsWriteThenRingtone(final int type, final int position) {
    // Store the type and position until a result is given
    pendingRingtoneType = type;
    pendingTrackIndex = position;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app718152"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Before Android 6.0 (API 23) there is no runtime grant for writing settings, so the check
    // passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Clears the task state at once, then posts the UI work: remove the progress dialog, fill the
   * info fields, reset the scroll to the top, and show the info dialog.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    currentTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the cached progress dialog, so the next showDialog creates and
          // prepares a fresh one.
          removeDialog(PROGRESS_DIALOG_ID);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);

          hasNewTrackUrl(item.uri);
        }
      });
    }
  }

  /**
   * Fills the track-info fields from the item and its stream metadata
   */
  private void fillTrackInfo(AudioItem item, DownloadResult result) {
    // With stream metadata the title gains the song after two line separators (item "Radio X" and
    // song "Tune" give "Radio X", a blank line, then "Tune"), and a five-line stream block lists
    // online status, listeners, peak, maximum and bitrate.
    if (result != null && result != DownloadResult.empty()) {
      String newline = System.getProperty("line.separator");

      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      trackInfoShoutcast = new StringBuilder()
          .append(getString(result.serverStatus != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    } else {
      // Without metadata the stream block is empty, so onPrepareDialog hides that section.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are set empty here, so their sections are hidden whenever this method
    // fills the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean hasNewTrackUrl(String urlStr) {
    // True for a non-null uri that differs from lastBadHtml.
    return urlStr != null && !urlStr.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG_ID: {
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
        // OK and cancel both clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case PROGRESS_DIALOG_ID: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling acts only while a task is running: it stops the task, forgets the item and
        // discards the dialog so it is rebuilt next time.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              trackInfoItem = null;
              removeDialog(PROGRESS_DIALOG_ID);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case TRACK_INFO_DIALOG_ID: {
        // A dialog restored after the user had closed it, or without its view, is left unfilled.
        if (!showingTrackInfo || trackInfoView == null)
          return;

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() == 0)
            title.setText(getString(R.string.track_has_no_title));
          else
            title.setText(trackInfoTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (artist, album, year, stream, description) hides its heading,
        // divider line and text together when its string is empty, and shows all three otherwise.
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View releaseYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View releaseYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView releaseYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (releaseYearHeading != null)
            releaseYearHeading.setVisibility(View.GONE);
          if (releaseYearLine != null)
            releaseYearLine.setVisibility(View.GONE);
          if (releaseYearText != null)
            releaseYearText.setVisibility(View.GONE);
        } else {
          if (releaseYearHeading != null)
            releaseYearHeading.setVisibility(View.VISIBLE);
          if (releaseYearLine != null)
            releaseYearLine.setVisibility(View.VISIBLE);
          if (releaseYearText != null) {
            releaseYearText.setText(trackInfoYear);
            releaseYearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descHeading = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (descHeading != null)
            descHeading.setVisibility(View.GONE);
          if (descLine != null)
            descLine.setVisibility(View.GONE);
          if (descText != null)
            descText.setVisibility(View.GONE);
        } else {
          if (descHeading != null)
            descHeading.setVisibility(View.VISIBLE);
          if (descLine != null)
            descLine.setVisibility(View.VISIBLE);
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);

            // The scroll is applied in a post so it runs after the text is laid out, and only when
            // a description is shown.
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;
      }
      case PROGRESS_DIALOG_ID: {
        // Without an item there is nothing to fetch; the error toast is posted and the dialog
        // stays up until cancelled.
        if (trackInfoItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(Audioplayer_1588505450_df80bbf0c3.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            });
          }
          return;
        }

        final AudioItem item = trackInfoItem;
        // Live streams are queried with a DownloadManager; a uri equal to lastBadHtml is shown
        // straight away with an empty result.
        if (item.trackType.isLiveStream()) {
          if (!hasNewTrackUrl(item.uri)) {
            showTrackInfo(item, DownloadResult.empty());
            return;
          }

          trackInfoItem = item;

          DownloadManager manager = new DownloadManager(new Audioplayer_1588505450_df80bbf0c3_DownloadListener(this, item));
          currentTask = manager;
          manager.execute(new String[] {item.uri});
        } else {
          trackInfoItem = item;

          TrackInfoListener resultListener = new Audioplayer_1588505450_df80bbf0c3_TrackInfoListener(this, item);

          // Asset tracks are read through an AssetFileDescriptor, other tracks by uri with
          // AudioMetadataTask; both report to the same listener.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
            currentTask = assetTask;
            try {
              String url = item.uri;
              // While the playlist loads again after a rotation, the folder is this screen's own.
              String folder = playlist != null ? playlist.assetFolder : "Audioplayer_1588505450_df80bbf0c3";
              // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
              // the uri as it is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audioplayer_1588505450_df80bbf0c3_TrackInfoRunnable(this, item));
              }
            }
          } else {
            AudioMetadataTask fetchTask = new AudioMetadataTask(resultListener);
            currentTask = fetchTask;
            fetchTask.execute(new String[] {item.uri});
          }
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 returns from the write-settings screen; if the grant is now there the storage
    // permission step continues with the pending row, otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean isCellularPhone() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager also counts as a phone; only a reported phone type of NONE
    // returns false.
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
      return true;
    return false;
  }

  /**
   * Checks in order for mounted external storage, a playlist, a valid row, a track that is not a
   * live stream and, for ringtones, a phone radio, with a toast for each failure; then
   * SetRingtoneService gets the item, the asset folder and the RingtoneManager type.
   */
  private void setAsSound(int position, int type) {
    final boolean externalPresent = isExternalStorageMounted();
    if (externalPresent) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          Intent svc = null;
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            svc = new Intent(this, SetRingtoneService.class);
            svc.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM", audioItem);
            svc.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            svc.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE", type);
            startService(svc);
          }

        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(final int type) {
    // Callers pass only the three RingtoneManager types; anything else throws
    // IllegalArgumentException.
    String text;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        text = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        text = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        text = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return text;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With a title, the artist, album and genre that are present are appended in brackets, so "Song"
   * with artist "A" and genre "Rock" becomes "Song (A, Rock)", and a shareable uri follows after a
   * space; without a title only the uri is used, and an empty name still goes through the
   * listening_to format.
   */
  private String buildShareText(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist, album = item.album, genre = item.genre;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;

        // Add as much information as we can find
        if (hasArtist || hasAlbum || hasGenre) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasGenre) {
              title += ", " + genre;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasGenre) {
              title += ", " + genre;
            }
          } else if (hasGenre) {
            title += genre;
          }
          title += ")";
        }

        trackName = item.hasShareableUri()
            ? (title.length() > 0 ? title + " " : title) + item.uri
            : title;
      } else { // Only have the url
        String urlStr = item.uri;
        if (urlStr != null && urlStr.length() > 0) {
          trackName = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    // Buttons are dispatched by view id, so the prev, next, shuffle and repeat views found in
    // onCreate all end up here.
    int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play the visible playlist rather than the one the service may be holding
        audioService.setPlaylist(playlist);
        audioService.iteratorIndex = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if (id == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

    } else if (id == R.id.prev) {

      // When the service plays this playlist, previous and next go to it; otherwise only the local
      // current index moves and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {

      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to
      // ALL_TRACKS and back to OFF, each with a status toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode currentMode = getRepeatMode();
      switch (currentMode) {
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

  /**
   * Replaces the refresh icon with the progress layout; before the menu exists it only records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on every call; with no service, or with the service on another
   * playlist, it blanks the controls and returns, otherwise it fills max, position, times, title
   * and buttons from the service and starts the once-a-second updater while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

      // Check whether we still have the service and are playing this playlist
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopTimeBlink();

        // The rows are redrawn as well, so current-track marks from a previous playlist disappear.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);

      if (audioService.hasActiveTrack()) {
        seekBar.setMax(audioService.getDuration());

        // Update the title if no status text has been set yet
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getNowPlayingText());

        // A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows 0:00.
        int seekPositionProgress = audioService.getCurrentPosition();
        if (seekPositionProgress != -1) {
          seekBar.setProgress(seekPositionProgress);
          setCurrentTimeText(TimeFormatter.format(seekPositionProgress));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // Set total time
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }

        // Start timer if playing
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);

      } else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          // Only user drags seek, and only while the service plays this playlist; the time text
          // follows the drag either way.
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist())
              audioService.seekTo(progress);

            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
      });

      setPlayPauseVisible(audioService.isPlaying());
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist if it is no older than the given number of
   * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long millisecondsMaxAge) {
    Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.action.LOAD", null, this, Audioplayer_1588505450_df80bbf0c3_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588505450_df80bbf0c3_playlist.json");
    intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsMaxAge);
    startService(intent);
  }

  /**
   * Hands the current playlist to the manager through its static field, then asks it to write the
   * JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.action.SAVE", null, this, Audioplayer_1588505450_df80bbf0c3_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", "Audioplayer_1588505450_df80bbf0c3_playlist.json");
    Audioplayer_1588505450_df80bbf0c3_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setPlayPauseVisible(boolean toVisible) {
    // The pause button shows only when playing was requested and the service is on this playlist;
    // in every other case the play button shows, so exactly one of the two is visible.
    boolean toPause = toVisible && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (toPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (toPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shuffle on gets the active tint; any other mode restores the plain shuffle icon with the
   * inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SHUFFLE:
          shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default: {
          shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * All-tracks and one-track use the active tint with the repeat and repeat-one icons; off uses
   * the repeat icon with the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case ALL_TRACKS: {
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  // Show a short status message, reusing one toast.
  private void showStatusToast(String message) {
    // The toast is created once with empty text and then reused, so a rapid series of messages
    // shows only the latest.
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  // Update the duration text display.
  private void setTotalTimeText(String text) {
    // The view is looked up lazily and kept; onStop does not clear this field.
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  // Update the current position text display.
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Update the now playing text display.
  private void setTrackTitle(String text) {
    // The text is recorded even when the view is missing, so it can be saved and restored.
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void stopTimeBlink() {
    // Stopping leaves the time text visible, because a tick may have hidden it.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isCachedFileAvailable(String fileName) {
    // True only with a bound cache service and a non-empty key whose cache path exists on disk;
    // CacheSyncTask calls it from its background thread.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  private void resetProgress() {
    // Used on a Stopped broadcast, when onStop may have cleared the seek bar field.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startTimeBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Keeps the service's playlist position in step with a newly loaded playlist
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Callers assign playlist before calling, so this compares the service's content with the
        // loaded playlist; equal content keeps the loaded index as it is.
        if (!servicePlaylist.contentEquals(playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            // A different playlist is playing, so it is left untouched and not replaced.
            return;
          }
          int current = servicePlaylist.getCurrentIndex();
          if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = loadedPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(current)) {
            loadedPlaylist.setCurrentIndex(current);
          }
        }
        // The service's playback state is copied onto the loaded playlist before the service
        // switches to it.
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.iteratorIndex = 0;
    }
  }

  private void updateModeIcons() {
    // Both icons follow the stored modes, which getShuffleMode and getRepeatMode read.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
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

  /**
   * LOADED and EXPANDED adopt the manager's static playlist with the current repeat and shuffle
   * modes, sync it into the service, and redraw; LOADED also saves it back and refreshes the seek
   * bar and blink; NOT_LOADED starts an expansion; ERROR hides the spinner only for expansion
   * errors or cancellation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean replay = true;
      if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // replay stays true only when the service exists and holds no playlist or the same one as
        // this screen, so a different playlist that is playing is not replaced.
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          replay = false;
        }

        // Keep the repeat and shuffle mode of the activity's current playlist
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loadedPlaylist = Audioplayer_1588505450_df80bbf0c3_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          savePlaylist();

          if (replay) {
            // replay can still be true here only when audioService is non-null.
            audioService.setPlaylist(playlist);
            audioService.iteratorIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          replay = false;
        }

        // Keep the repeat and shuffle mode of the activity's current playlist
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loadedPlaylist = Audioplayer_1588505450_df80bbf0c3_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();

          if (replay) {
            audioService.setPlaylist(playlist);
            audioService.iteratorIndex = 0;
          }
        }

        // The spinner is hidden after an expansion, even when the manager had no playlist to hand
        // over.
        hideRefreshAction();
        return;
      }
      if (!"com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlerel.dev14664.app718152.Audioplayer_1588505450_df80bbf0c3.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistManagerStatus constant, since valueOf throws for
          // any other text.
          switch (PlaylistManagerStatus.valueOf(status)) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case CANCELLED_EXPANDING:
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any cache status change redraws the rows so the download and cached marks follow the
      // cache.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only process broadcasts for the playlist this activity shows
      if (!isPlayingThisPlaylist())
        return;

      if ("com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlaybackState constant, or valueOf throws.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing: {
            // Preparing shows the now-playing text and the pause button and resets the position to
            // 0:00.
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            setPlayPauseVisible(true);
            stopTimeBlink();

            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            resetProgress();

            setPlayPauseVisible(false);
            stopTimeBlink();

            // Stopping clears the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          case Playing: {
            // Playing refreshes the whole control bar, which also restarts the once-a-second
            // updater.
            updateSeekBar();

            setPlayPauseVisible(true);
            stopTimeBlink();
            break;
          }
          case Paused: {
            setPlayPauseVisible(false);
            startTimeBlink();
            break;
          }
          default:
            break;
        }

        // Every state change redraws the rows, so the current-track marks follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, a non-empty text is replaced by an empty one
        // once the title holds something other than no_track.
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        } else {
          // Keep the title cleared after playback has stopped
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              status = "";
            }
          }
        }
        setTrackTitle(status);

      } else if (!"com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev14664.app718152.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Brings the cache state of the playlist items in line with the player and the cached files
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; doInBackground reads this activity's playlist and service fields from a
     * background thread.
     */
    Audioplayer_1588505450_df80bbf0c3 activity;

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean changed = (Boolean) obj;
      // The rows are redrawn only when the task was not cancelled and at least one cache entry
      // changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Needs a playlist and the cache service. For each row known to the cache it clears a cached
      // flag whose file is gone or whose cache is off, turns DOWNLOADED into cached when the file
      // exists and into NONE otherwise, starts queued downloads when auto-download is on, and
      // marks PLAYING or STREAMING rows that are not the service's current item as STOPPED.
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist an empty item is compared instead, and the
          // loop only checks cancellation between rows.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean matchedCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.cacheKey))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.cacheKey)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !matchedCurrent)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row is marked STREAMING or PLAYING while it plays and PAUSED
              // while paused; a stopped current row is skipped.
              if (isCurrentPlaylist && matchedCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the cached flags and DOWNLOADED entries are reconciled.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.cacheKey)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.cacheKey)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
