/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls. It drives a bound AudioService by sending it start-service intents, and it
 * updates the controls from the service's local broadcasts. The playlist is either built at once
 * from resource arrays or, when those resources need expanding, loaded from a file or expanded by
 * a separate playlist manager service; that service's broadcasts make the result the current list
 * and hand it to the audio service. A bound cache service tracks downloads per track, and a
 * background CacheSyncTask reconciles its records with files on disk and with what is playing. Row
 * context menus can set a track as a ringtone, notification or alarm sound after permission
 * prompts, share it, manage its download and progress, or open a track-info dialog filled by
 * background fetch tasks.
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

import com.ixlerel.dev14664.app718152.AudioService.PlaybackState;
import com.ixlerel.dev14664.app718152.Playlist.RepeatMode;
import com.ixlerel.dev14664.app718152.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's row-tap and
 * row-context-menu callback, so all user input on this screen goes through onClick,
 * onTrackSelected, onCreateTrackContextMenu and onContextItemSelected. Playback commands never
 * call the player directly. They go out as startService intents built from the bound service's
 * action names.
 */
public class Audioplayer_1588505656_81e6b7365c extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean initialized = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkParentReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TYPE_FOR_ANALYTICS;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588505656_81e6b7365c_activity_title);
    }

    /**
     * The audio_main layout must contain the recycler view, because onCreate uses R.id.recycler
     * without a null check. The seek bar, buttons, time labels and title label are all looked up
     * with null checks and may be absent.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static final String TYPE_FOR_ANALYTICS = "Audio";

    /**
     * The file the playlist manager service loads, saves and writes after expanding. The same name
     * goes into every manager intent and into the load intent attached to queued downloads.
     */
    private static final String FILENAME = "Audioplayer_1588505656_81e6b7365c_playlist.json";
    /**
     * Named preferences file that holds the shuffle and repeat choices under "PLAYLIST_MODE" and
     * "REPEAT_MODE". The list position is stored elsewhere, in this activity's getPreferences
     * file.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app718152.AudioActivity";

    /**
     * Extra carrying the row index to play. Every play intent sets it, right after the service has
     * been given the playlist that index refers to.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev14664.app718152.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev14664.app718152.extra.PLAYER_TYPE";
    private static final int PLAYER_TYPE_AUDIO = 0;
    private static final String ZERO_TIME = "0:00";

    /**
     * Local broadcasts from the audio service. onStart registers one receiver for all five, and
     * AudioServiceReceiver dispatches on the action string, so these values must match what the
     * service sends.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED =
            "com.ixlerel.dev14664.app718152.broadcast.STATE_CHANGED";
    private static final String ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED =
            "com.ixlerel.dev14664.app718152.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIO_POSITION_CHANGED =
            "com.ixlerel.dev14664.app718152.broadcast.POSITION_CHANGED";
    private static final String ACTION_AUDIO_TRACK_CHANGED =
            "com.ixlerel.dev14664.app718152.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR =
            "com.ixlerel.dev14664.app718152.broadcast.ERROR";

    /**
     * Results from the ringtone-setting service, which SetRingtoneReceiver listens for.
     */
    private static final String ACTION_RINGTONE_SET =
            "com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_SET_ERROR =
            "com.ixlerel.dev14664.app718152.SetRingtoneService.ERROR";

    /**
     * Broadcasts this screen's playlist manager service sends after a load, save or expansion
     * attempt; PlaylistManagerReceiver reacts to each.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.broadcast.ERROR";

    /**
     * Codes 1 to 3 play three roles: the pending action kept in pendingType, the permission
     * request code, and the selector requestSetTrack maps to a RingtoneManager type. Code 50 only
     * marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * A context menu group id names the action, while each menu item's id carries the row
     * position. onContextItemSelected relies on this pairing to learn both what to do and to which
     * track, so the group ids must stay distinct.
     */
    private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXTMENU_GROUP_SHOW_TRACK_INFO = 6;

    private static final int CONTEXTMENU_GROUP_QUEUE_DOWNLOAD = 11;
    private static final int CONTEXTMENU_GROUP_START_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_PLAY_FROM_BEGINNING = 14;
    private static final int CONTEXTMENU_GROUP_RESUME = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_CLEAR_PROGRESS = 18;
    private static final int CONTEXTMENU_GROUP_REMOVE_CACHE = 19;

    /**
     * This screen's own cache record file, merged into the shared cache file when the cache
     * service connects.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1588505656_81e6b7365c_cache.dat";

    /**
     * -1 means the app name resource has not been resolved yet. onCreate resolves it once, and the
     * share fallback text uses it.
     */
    int appNameId = -1;

    /**
     * Hold a ringtone, notification or alarm request while the user answers a permission dialog or
     * visits system settings; -1 in either field means nothing is pending. Every path that
     * finishes or abandons the request resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Read again from preferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private TextView timeTotal;
    /**
     * One toast is reused, so a new mode message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private int swatchColor;
    /**
     * Tints for the control icons. These defaults hold until applyToolbarColors derives colors
     * from the toolbar theme or a palette swatch. activeColor marks shuffle or repeat as on, and
     * inactiveColor marks them as off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * May be null while an expandable playlist is still loading. It is set either in onCreate from
     * resources or when the playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist currentPlaylist;

    /**
     * audioBinding is true from bindService until onStop, and audioBound from onServiceConnected
     * until a disconnect or onStop. onStart binds only when both are false. onStop unbinds when
     * either is true, because a bind call was made in both states.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;

    /**
     * Feature switches for the row context menu. Each one hides its menu entry and also guards the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The refresh menu item. It is null before the menu is created and whenever the refresh action
     * was removed, and the spinner can only be shown on it while it is set.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it. Saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list the playlist manager must expand, rather than
     * one built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Consumed and cleared by refreshList and onServiceConnected. A pending autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayFirst;
    /**
     * Row index to play once both the playlist and the service are ready, taken from the launch
     * intent's "AutoPlayTrack" extra on a fresh start; -1 means none. Whichever of refreshList or
     * onServiceConnected reaches it with both ready consumes it.
     */
    private int autoPlayTrack = -1;

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheHolder;
    /**
     * The running cache reconciliation. onStop cancels it, and each syncCache call replaces it.
     */
    private CacheSyncTask cacheSync;

    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background fetch
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time.
     */
    private int rotation = -1;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the broadcast receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588505656_81e6b7365c_activity_title);

        // Swaps the stub for the music_controls layout. With the inflated id set to NO_ID, the
        // inflated root keeps the id declared in its own layout file, so a later findViewById for
        // music_controls finds it only if that layout declares this id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled lazily, and setPlayPauseVisible repeats the same lookup if
        // they are still null.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view has no null check, so the layout must provide it. setHasFixedSize
        // tells RecyclerView that adapter changes never alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;

        // Restores what onSaveInstanceState stored under the same keys. A saved pendingTrackItem
        // means a track-info fetch was under way, and it is treated like a visible info dialog.
        if (savedInstanceState != null) {
            // Sets both the local variable and the field. Only the local can also turn true from a
            // pending fetch, and the pair feeds the max-age choice below.
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Passing the saved text back through setTrackTitle refills the title view if the
            // layout already has it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // A recreated screen took its requested track before.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Three cases follow. If the manager is idle and the list is expandable, it is loaded from
        // file. If the manager is idle and the list is not expandable, it is built from resources
        // now. If the manager is busy loading or expanding, the screen waits for its broadcast.
        autoPlayFirst = false;
        if (!Audioplayer_1588505656_81e6b7365c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588505656_81e6b7365c_track_types,
                    R.array.Audioplayer_1588505656_81e6b7365c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved expanded list with a one-day max age: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. While track info is showing or being fetched, 0 is passed
                // instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // expandPlaylist uses the same playlistId, so lists built here and by the manager
                // carry one id. Tracks come from four parallel resource arrays, and shuffle and
                // repeat start from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1588505656_81e6b7365c/playlist_2";
                builder = builder.addTracksFromResources(this,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_files,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_titles,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_descriptions,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.currentPlaylist = builder.build();
                // With no service bound yet, refreshList only sets up the adapter and the scroll
                // position. onServiceConnected applies the playback state later.
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these flags. After recreation, the flags restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_types,
                        R.array.Audioplayer_1588505656_81e6b7365c_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu usually does not exist yet at this point, so this call only records the
            // request in progressWhenReady.
            if (Audioplayer_1588505656_81e6b7365c_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, parentLayout, AdConfig.AdPosition.BOTTOM);

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's control color instead of a swatch.
        applyToolbarColors(-1);
    }

    /**
     * swatchColor -1 takes the active color from the toolbar theme; any other value is used
     * directly. If the theme attribute resolves to 0, inactiveColor just equals activeColor. Play,
     * pause, previous, next and the text labels get activeColor. The shuffle and repeat indicators
     * start with inactiveColor whatever their mode, and updateShuffleIcon and updateRepeatIcon
     * apply the mode-dependent tint afterwards.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // When the theme attribute is missing and the swatch is -1, activeColor keeps whatever
            // value it already had.
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        final View playView = findViewById(R.id.play);
        if (playView != null) {
            ImageView imageView = (ImageView) playView;
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final View pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            ImageView imageView = (ImageView) pauseView;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final View titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setTextColor(activeColor);
        }
        final View timeView1 = findViewById(R.id.time_current);
        if (timeView1 != null) {
            TextView textView = (TextView) timeView1;
            textView.setTextColor(activeColor);
        }
        final View prevView = findViewById(R.id.prev);
        if (prevView != null) {
            ImageView imageView = (ImageView) prevView;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final View nextView = findViewById(R.id.next);
        if (nextView != null) {
            ImageView imageView = (ImageView) nextView;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final View shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            ImageView imageView = (ImageView) shuffleView;
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final View repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            ImageView imageView = (ImageView) repeatView;
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final View timeView2 = findViewById(R.id.time_total);
        if (timeView2 != null) {
            TextView textView = (TextView) timeView2;
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch other than -1 is stored and painted behind the control bar. coloredIcons is passed
     * on as the icon color, so -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int coloredIcons) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(coloredIcons);
    }

    /**
     * Builds "audio_event": "Audio" from TYPE_FOR_ANALYTICS, lowercased, plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The START intent carries the player type, and BIND_AUTO_CREATE creates the service if it
        // is not running. audioBinding stays true until onStop, so a second onStart before the
        // connection arrives does not bind twice.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent start = new Intent("com.ixlerel.dev14664.app718152.audio.action.START",
                    null, this, AudioService.class);
            start.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's result becomes the bound flag. A failed bind therefore leaves it
            // false, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all four, so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
            filter.addAction(ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_AUDIO_POSITION_CHANGED);
            filter.addAction(ACTION_AUDIO_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_SET_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // All seven cache actions share one prefix and are handled alike, by redrawing the
            // list.
            for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
                filter.addAction("com.ixlerel.dev14664.app718152.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // audioService is cleared only in onDestroy. After a restart, this call may still use the
        // service object from the previous binding until onServiceConnected replaces it. On a
        // first start it shows the stopped state.
        refreshPlayerState();
    }

    /**
     * Only expandable playlists are fetched again on return. The manager's stored status decides
     * how: after an expansion the list is expanded again, and after a save the file is reloaded
     * with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();
            final PlaylistManagerStatus status = Audioplayer_1588505656_81e6b7365c_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * Saves the scroll position and track state before the screen may be killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, parentLayout, AdConfig.AdPosition.BOTTOM);
    }
    /**
     * Teardown mirrors onStart: save the playlist, cancel the background sync, unbind both
     * services and unregister all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, because both of those write
        // the playlist file themselves.
        if (playlistExpandable && !Audioplayer_1588505656_81e6b7365c_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // Unbinds even when the connection never arrived, because bindService was called in that
        // state too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these cached views makes the next refreshPlayerState look them up again, and a
        // null trackTitle also lets it rewrite the title. progressRunnable stops reposting once
        // seekBar is null.
        trackTitle = null;
        seekBar = null;

        // Also clears progressWhenReady, so a spinner request does not outlive the stop.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled and forgotten, together with its pending item.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // Releases the service reference that onStop leaves in place.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys must match the ones onCreate reads.
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager's EXPAND action. The empty playlist carrying the id, modes and
     * owner goes through the manager's static setter, and this must happen before the service
     * starts. The four resource array ids tell the manager where to read tracks, and
     * SAVE_AFTER_EXPANDING makes it write FILENAME when done. The result arrives as
     * ACTION_PLAYLIST_EXPANDED or as an error broadcast, and either one stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588505656_81e6b7365c_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1588505656_81e6b7365c/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();

        Audioplayer_1588505656_81e6b7365c_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588505656_81e6b7365c_track_files);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588505656_81e6b7365c_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588505656_81e6b7365c_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588505656_81e6b7365c_track_types);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as context and both listeners plus the row
     * layout. Later calls only swap in the current playlist, which may be null. The scroll
     * position saved in onPause is restored every time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1588505656_81e6b7365c);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or is paused on a
            // different playlist. Either way the request is consumed so it runs at most once. The
            // && binds tighter than ||.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 3 while the service is paused on this same playlist.
                // The condition is false and nothing plays, but the request is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }

            // Without a specific track, the first row plays only under the same rule: the service
            // is stopped, or paused on another list.
            if (!autoPlayFirst) {
                return;
            }
            final boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The order matters. The playlist's current index is set first; then the service receives this
     * playlist with its iterator reset and any pending repeat cleared; only then is the play
     * intent with the row index sent. If the adapter has no item at that position, the method
     * returns after moving the index. With no service, nothing plays.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.iteratorIndex = 0;
            audioService.setRepeatPending(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play.putExtra(EXTRA_TRACK_INDEX, position);
            startService(play);

            // Clearing the cached view lets the next refreshPlayerState rewrite the title for the
            // new track.
            trackTitle = null;

            // If the connection was lost, binding again with the play intent restores it.
            // Otherwise the controls are refreshed at once.
            if (!audioBound) {
                audioBinding = true;
                bindService(play, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Separate from getPreferences, which stores the list position.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the playlist and the icon, then stores its enum name with a
     * synchronous commit. A null or empty message, which the options menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Switching to SHUFFLE reshuffles this screen's playlist. The service's playlist gets the same
     * mode and is reshuffled too, unless sharesShuffleOrder reports that it already shares this
     * list's order, which avoids a second shuffle. The choice is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean sameTracks = false;
                if (currentPlaylist != null) {
                    sameTracks = servicePlaylist.sharesShuffleOrder(currentPlaylist);
                }
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * savedRepeatMode returns a value whenever the preferences object exists, defaulting to OFF.
     * The playlist and service fallbacks therefore run only if getSharedPreferences returned null.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same precedence as resolveRepeatMode: the stored choice, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private RepeatMode savedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    private ShuffleMode savedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, so a top row that is partly scrolled off is not
     * chosen. NO_POSITION, which an empty list returns for example, is stored as 0. The playlist's
     * player state name and current index are saved alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            listIndex = firstVisible;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon. Without showShareAction it
        // is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the resolved modes. Any
        // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK
        // and ALL_TRACKS checks "off".
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                final ShuffleMode mode = resolveShuffleMode();
                final int resId = mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }

        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                final RepeatMode mode = resolveRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set stop are consumed here. The shuffle items leave it false, so their result
        // comes from the superclass.
        boolean stop = false;
        switch (item.getItemId()) {
            // The scroll position is saved first because expansion replaces the list, and
            // refreshList restores from the saved index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                stop = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                stop = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stop = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes apply only when a playlist exists. Otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    stop = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    stop = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    stop = true;
                }
                break;
            case R.id.share:
                // The share text describes what the service is actually playing: the listening_to
                // format applied to the now-playing text (unless that text is empty or equals
                // no_track), then a space and the item's uri if it is shareable. Without an active
                // track it describes the playlist's current item. If the text is still empty, it
                // names the app.
                String shareText = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String withTitle = audioService.getNowPlayingText();
                    if (withTitle != null && withTitle.length() > 0 &&
                            !withTitle.equals(getString(R.string.no_track))) {
                        withTitle = getString(R.string.listening_to, withTitle);
                    }
                    else {
                        withTitle = "";
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (withTitle.length() > 0) {
                            withTitle += " ";
                        }
                        withTitle += current.uri;
                    }
                    shareText = withTitle;
                }
                else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(Audioplayer_1588505656_81e6b7365c.this, appNameId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                stop = true;
                break;
        }
        return stop || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and this screen's playlist both exist and the service holds the
     * same list. Most commands use it to choose between driving the service and acting locally.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Adds nothing for an invalid row. Every entry gets the row position as its id and an action
     * as its group, which onContextItemSelected decodes. The info entry appears only when the row
     * has an item, and the ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_GROUP_SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(CONTEXTMENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache actions a web track's cache state allows; pause, resume and stop act on the
            // row the service is playing from this list, play on any other row, and clear progress
            // on that row or one with stored progress.
            final CacheItem cacheItem = cacheService != null && item != null ? cacheService.getItem(item.uri) : CacheItem.empty();
            if (item != null && item.isDownloadable()) {
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXTMENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.cached) {
                    menu.add(CONTEXTMENU_GROUP_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXTMENU_GROUP_START_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
            // active means the service has an active track from this list at this row. Example:
            // the service is paused on row 2 of this list. A menu on row 2 offers Resume and Stop
            // plus Clear progress; a menu on row 4 offers only Play, plus Clear progress if row 4
            // has stored progress.
            final boolean active = isPlayingThisPlaylist() && audioService.hasActiveTrack()
                    && currentPlaylist.isCurrentIndex(position);
            if (!active) {
                menu.add(CONTEXTMENU_GROUP_PLAY_FROM_BEGINNING, position, 0, R.string.audio_context_menu_play);
            } else {
                if (audioService.isPaused()) {
                    menu.add(CONTEXTMENU_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(CONTEXTMENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(CONTEXTMENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (active || cacheItem.progress > 0) {
                menu.add(CONTEXTMENU_GROUP_CLEAR_PROGRESS, position, 0, R.string.audio_context_menu_clear_progress);
            }
            if (cacheItem.cached) {
                menu.add(CONTEXTMENU_GROUP_REMOVE_CACHE, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; -1 marks items not
        // created there.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // With write-settings access the request goes ahead. Without it, the user is first
            // sent to the system settings screen, and onActivityResult resumes the request.
            case CONTEXTMENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetTrack(RINGTONE_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetTrack(NOTIFICATION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetTrack(ALARM_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettings(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    // A share from the context menu describes the chosen row, not the playing
                    // track.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        final AudioItem menuItem = currentPlaylist.getItem(position);
                        if (menuItem != null) {
                            String shareText = getNowPlayingText(menuItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(Audioplayer_1588505656_81e6b7365c.this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_QUEUE_DOWNLOAD:
                if (currentPlaylist == null) {
                    break;
                }
                final AudioItem cacheItem = currentPlaylist.getItem(position);
                // Live streams and items that cannot be downloaded are skipped.
                if (cacheItem == null || !cacheItem.isDownloadable() || cacheItem.trackType.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets a fresh request code from the generator. PendingIntents
                // are matched by the intent's action, data, component and categories plus the
                // request code, not by extras, so reusing a code with flags 0 would return an
                // earlier PendingIntent with its old extras.
                final int requestCode = RequestCodeGenerator.next();
                Playlist ownPlaylist = currentPlaylist;
                String title = cacheItem.title;
                // This play intent runs once the download finishes. It carries the row, the
                // playlist id, the manager's action prefix, the title and a nested PendingIntent
                // that loads FILENAME through the manager, so the service gets everything it needs
                // from the intent itself.
                Intent play = new Intent("com.ixlerel.dev14664.app718152.audio.action.PLAY",
                        null, this, AudioService.class);
                play.putExtra(EXTRA_TRACK_INDEX, position);
                play.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                if (ownPlaylist != null) {
                    play.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_ID",
                            ownPlaylist.playlistId);
                }
                play.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1588505656_81e6b7365c_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    play.putExtra("com.ixlerel.dev14664.app718152.extra.TITLE", title);
                }

                Intent load = Audioplayer_1588505656_81e6b7365c_PlaylistManager.createLoadIntent(this, FILENAME);
                PendingIntent loadAction = PendingIntent.getService(
                        this, RequestCodeGenerator.next(), load, 0);
                play.putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_LOAD_INTENT", loadAction);

                PendingIntent resultPending = PendingIntent.getService(this,
                        requestCode, play, 0);
                if (resultPending != null) {
                    // A bound cache service takes the download directly. Otherwise a DOWNLOAD
                    // intent with AUTOPLAY true starts the cache service with the same
                    // PendingIntent.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(cacheItem.uri,
                                false, true, resultPending);
                    }
                    else {
                        Intent download = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", cacheItem.uri);
                        download.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", true);
                        download.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY_INTENT", resultPending);
                        startService(download);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Like the queued download but without a play intent, so the file is only cached.
            case CONTEXTMENU_GROUP_START_DOWNLOAD:
                if (currentPlaylist == null) {
                    break;
                }
                final AudioItem downloadItem = currentPlaylist.getItem(position);
                if (downloadItem == null || !downloadItem.isDownloadable()
                        || downloadItem.trackType.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.download(downloadItem.uri);
                }
                else {
                    Intent download = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", downloadItem.uri);
                    download.putExtra("com.ixlerel.dev14664.app718152.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (currentPlaylist == null || cacheService == null) {
                    break;
                }
                final AudioItem cancelItem = currentPlaylist.getItem(position);
                if (cancelItem != null) {
                    cacheService.cancelDownload(cancelItem.uri);
                }
                break;
            // Resume reuses playTrack, which sends the play action for this row.
            case CONTEXTMENU_GROUP_PLAY_FROM_BEGINNING:
            case CONTEXTMENU_GROUP_RESUME:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_GROUP_PAUSE:
                if (audioService == null || currentPlaylist == null) {
                    break;
                }

                // Pause and stop act only when the service plays this list and the chosen position
                // is its current row. Otherwise the menu action does nothing.
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (sameList && currentPlaylist.isCurrentIndex(position)) {
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case CONTEXTMENU_GROUP_STOP:
                if (audioService == null || currentPlaylist == null) {
                    break;
                }

                sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (sameList && currentPlaylist.isCurrentIndex(position)) {
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            // The current row is also rewound in the player; other rows only have their stored
            // progress set to zero. Both paths return early without a bound audio service, and the
            // list is redrawn only when the cache changed.
            case CONTEXTMENU_GROUP_CLEAR_PROGRESS: {
                if (audioService == null || currentPlaylist == null) {
                    break;
                }
                boolean cacheChanged = false;

                sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (sameList && currentPlaylist.isCurrentIndex(position)) {
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getTrackUri(position), 0);
                    }
                    cacheChanged = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getTrackUri(position), 0);
                        cacheChanged = true;
                    }
                }
                if (cacheChanged) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or, when it is not bound, through
            // a DELETE intent.
            case CONTEXTMENU_GROUP_REMOVE_CACHE:
                if (currentPlaylist == null) {
                    break;
                }
                final AudioItem removeItem = currentPlaylist.getItem(position);
                if (removeItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(removeItem.uri);
                    }
                    else {
                        Intent delete = new Intent("com.ixlerel.dev14664.app718152.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI", removeItem.uri);
                        startService(delete);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXTMENU_GROUP_SHOW_TRACK_INFO:
                if (currentPlaylist != null) {
                    final AudioItem infoItem = currentPlaylist.getItem(position);
                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request is stored first so every later path can find it. Without external storage write
     * permission, the user may see a rationale dialog, and the permission result returns to
     * onRequestPermissionsResult under this code. With permission granted, the code maps to a
     * RingtoneManager type, setRingtone runs and the request is cleared. An unknown code sets
     * nothing but still clears it.
     */
    private void requestSetTrack(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;
        int isWriteExternalStorageGranted =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isWriteExternalStorageGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals requestCode here, so the result comes
                                        // back under the same code.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588505656_81e6b7365c.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Uses the position stored by requestSetTrack. An empty results array, as when the request is
     * interrupted, or a denial sets nothing. The pending request is cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The request stays pending while the user is on the system screen. onActivityResult picks it
     * up under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app718152"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Ids for the activity's managed dialogs, opened with showDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is on screen. OK or cancel clears it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * The running fetch. It is cancelled by the progress dialog's cancel and by onDestroy.
     */
    BackgroundTask currentTask;

    /**
     * The texts onPrepareDialog shows. A null or empty value hides its section, except the title,
     * which falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Null means there is no fetch or it was cancelled,
     * which is how late results are recognised.
     */
    AudioItem pendingTrackItem;
    /**
     * The uri of the last stream whose info fetch failed. volatile, so a write made on any thread
     * is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * May be called from a background callback, so the task state is cleared at once while all
     * dialog and field work is posted to the handler. The progress dialog is removed before the
     * info dialog is shown, and the scroll offset starts at 0.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(Audioplayer_1588505656_81e6b7365c.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last one whose
     * fetch failed.
     */
    private boolean hasNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The managed-dialog mechanism creates each dialog once and then reuses it; onPrepareDialog
     * refreshes the contents on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                final ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(
                        getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops and forgets the running fetch. With no task running, the cancel
                // just dismisses the dialog.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
        // Each optional section (artist, album, year, station data, description) has a heading, a
        // rule line and a text view. All three are shown when the section's text is non-empty and
        // hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
                // Skipped when the dialog is no longer meant to be visible or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                final TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null ){
                            // Posted so the scroll runs after the dialog lays out its new text. It
                            // happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
        }
        else {
            // Because the fetch starts here, every showing of the progress dialog starts one.
            // There are three paths: live streams fetch station data unless the uri failed last
            // time, assets read tags from an asset file descriptor, and other tracks read tags
            // from their uri. With no pending item, the dialog is just removed.
            if (id ==  DIALOG_PROGRESS) {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (hasNewTrackUrl(item.uri)) {
                            pendingTrackItem = item;
                            DownloadManager.DownloadListener listener =
                                    new DownloadManager.DownloadListener() {
                                @Override
                                public void onDownloadResult(DownloadResult result) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onDownloadError(String url, int code) {
                                    // The failed url is remembered so hasNewTrackUrl skips it next
                                    // time. A successful fetch clears the memory.
                                    lastBadHtml = url;
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new AudioplayerTrackInfoFailureRunnable(
                                            Audioplayer_1588505656_81e6b7365c.this));
                                }
                            };
                            // The task is stored before it runs, so the progress dialog's cancel
                            // and onDestroy can stop it.
                            DownloadManager task = new DownloadManager(listener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose uri failed last time is not retried; its info is built
                        // from the item alone.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(final TrackInfo meta) {
                            // Results after a cancel are ignored.
                            if (pendingTrackItem == null) {
                                return;
                            }
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // A tag the file lacks is "": the title falls back to the item's.
                                        trackInfoTitle = meta.title.length() > 0 ? meta.title : item.title;
                                        trackInfoArtist = meta.artist;
                                        trackInfoAlbum = meta.album;
                                        trackInfoYear = meta.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets cannot be read by uri, so the file is opened through the
                    // AssetManager.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        currentTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets stored in a folder are opened by folder plus name. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // While the playlist loads again after a rotation, the folder is this screen's own.
                            String folder = currentPlaylist != null ? currentPlaylist.assetFolder : "Audioplayer_1588505656_81e6b7365c";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // if we cannot read asset, just use item
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fallback shows the item's own title and description
                                        // with every tag field empty.
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
                    currentTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Static so the background task can call it with its activity. A file counts as cached only
     * when the cache service is bound, the key is non-empty and the path the service maps the key
     * to exists on disk.
     */
    static boolean isCachedFile(Audioplayer_1588505656_81e6b7365c activity, String fileUri) {
        boolean cached = false;
        if (activity.cacheService != null && fileUri != null && fileUri.length() > 0) {
            final File file = new File(activity.cacheService.getItemPath(fileUri));
            cached = file.exists();
        }
        return cached;
    }

    /**
     * An empty result, compared by identity with DownloadResult.empty(), leaves just the item
     * title. Otherwise, a non-empty song title goes below the item title after two line
     * separators. The station text lists one item per line: online or offline (offline when
     * serverStatus is 0), current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always blanked.
     */
    static void applyTrackInfo(Audioplayer_1588505656_81e6b7365c activity,
            final AudioItem item, final DownloadResult result) {
        if (result == null || result == DownloadResult.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        else {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.title + newLine + newLine + result.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.title;
            }
            activity.trackInfoShoutcast =
                    activity.getString(result.serverStatus != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newLine + activity.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                            + newLine + activity.getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                            + newLine + activity.getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                            + newLine + activity.getString(R.string.metadata_bitrate,
                                result.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the write-settings screen. The result code is ignored and
        // canWriteSettings is checked instead. With access granted, the pending request is retried
        // through requestSetTrack, which may then ask for storage permission.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestSetTrack(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no telephony manager is available or the device has a phone radio. It is false
     * only for a device that reports phone type NONE.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager;
        return (telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE)) == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid row, not a live
     * stream, and for ringtones a phone. Each failure shows a toast, some naming the sound type.
     * The work itself goes to SetRingtoneService with the item, the playlist's asset folder and
     * the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(position) ?
                        currentPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtone.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.assetFolder);
                    setRingtone.putExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtone);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three types setRingtone uses are accepted; any other value throws.
     */
    private String getTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Title details go in brackets in album, artist, year order, separated by commas. Examples:
     * title T with album A and artist R gives "T (A, R)"; artist R and year Y only gives "T (R,
     * Y)". A shareable uri follows after a space. Without a title, the uri alone is used. The
     * result always passes through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle;
            if ((hasTitle = title != null && title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
            }
            if (hasTitle) {
                nowPlaying += title;
                if (item.hasShareableUri()) {
                    nowPlaying += " " + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
     * play otherwise.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean isPlayPauseVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayPauseVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayPauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * If the menu item does not exist yet, the request is stored in progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    /**
     * Clearing the action view restores the item's normal icon.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }
    /**
     * Looks the seek bar up again on each call. The controls are live only when the service plays
     * this playlist. The bar's maximum is then the service duration, a position of -1 shows as 0
     * and "0:00", and a progress tick is posted one second out while playing. The title is
     * replaced only when there is no cached title view, no status text, or the status is no_track,
     * so an error message stays. Otherwise everything resets to the no-track state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent(ZERO_TIME);
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTimeTotal(TimeFormatter.format(position));
                    } else {
                        setTimeTotal(ZERO_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags act: they
                // seek the service when it plays this list, and the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setTimeCurrent(ZERO_TIME);
                setTimeTotal(ZERO_TIME);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts its current row, or row
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.iteratorIndex = 0;
                    Intent play = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    play.putExtra(EXTRA_TRACK_INDEX, currentPlaylist != null
                            ? currentPlaylist.getCurrentIndex() : 0);
                    play.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                    startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list or none, previous and next only move this
                // list's cursor and redraw; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prev);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode.
                ShuffleMode shuffleMode =
                        resolveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode =
                        resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint. Any other mode resets the
     * shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // SEQUENTIAL
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * in the active tint. OFF uses the plain drawable in the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // OFF
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called after the service connects and after a playlist arrives, so the icons follow the
     * resolved modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    /**
     * Reuses one toast: setText replaces the message and show keeps it on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops when playback
     * stops, when the service is gone, or when onStop has dropped the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent(ZERO_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Text views are looked up lazily and kept; onStop does not drop these two.
     */
    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }
    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Used when playback stops: the bar and the current-time label go back to zero, while the
     * total time stays.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent(ZERO_TIME);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }
    /**
     * Leaves the time label visible after stopping, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (titleBlinker != null && timeCurrent != null) {
            titleBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the service is paused on this screen's list.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // toggles the current time display on and off while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                // blinkOn alternates on each tick, so the label is shown on one tick and hidden on
                // the next.
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Passes maxAge in milliseconds as the manager's max-age extra. PlaylistManagerReceiver
     * handles the replies, and a NOT_LOADED reply starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588505656_81e6b7365c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setter before the service starts, because the
     * save intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.ixlerel.dev14664.app718152.Audioplayer_1588505656_81e6b7365c.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588505656_81e6b7365c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.FILENAME", FILENAME);
        Audioplayer_1588505656_81e6b7365c_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // carries the service's current track and playback state over to the given playlist
    private void applyServicePlaylist(Playlist playlist) {
        // If the service plays content that differs from this list and is not the same playlist,
        // it is left alone. Otherwise, when the service's index does not point at its current
        // item, that item is looked up in the new list, first by equality and then by uri.
        // Example: the service plays X and the new list has X at row 5, so index 5 becomes
        // current. The playback state is copied and the service gets the new list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.contentEquals(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.iteratorIndex = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference. If that reference is already empty,
            // audioService stays null and every branch below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Refreshes the controls as soon as the service is known.
            refreshPlayerState();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // if service has no playlist or playlist has changed, set current playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty or missing service playlist gets this screen's list. When the service
                // already holds the same list, this screen adopts the service's instance, so the
                // index and state are shared by both.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.iteratorIndex = 0;
                    audioService.setRepeatPending(false);
                }
                else {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.iteratorIndex = 0;
                        audioService.setRepeatPending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A pending requested track, or else the first-row request, is played here and
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // switch cache and merge items
            cacheService.switchCache("audio_cache.dat");
            // Order: switch, then merge, then sync, so the sync reads the cache after both calls.
            cacheService.mergeCache(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only flags are cleared; cacheService still refers to the old object.
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_SET_ERROR.equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays some other list or no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (ACTION_AUDIO_STATE_CHANGED.equals(action)){
                String state =
                        intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                switch(PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent(ZERO_TIME);
                        break;
                    // Stopped clears the title to "" unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerState();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the row indicators follow.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0.
                    int position =
                            intent.getIntExtra("com.ixlerel.dev14664.app718152.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if (ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text =
                        intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real text is
                // replaced by "" unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                }

                setTrackTitle(text);
            }
            else if (ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
                // no-op
            }
            else if (ACTION_AUDIO_ERROR.equals(action)) {
                // A non-null error message replaces the title, and refreshPlayerState leaves it in
                // place afterwards.
                String message =
                        intent.getStringExtra("com.ixlerel.dev14664.app718152.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast, whatever its action, just redraws the list.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void syncCache() {
        if (cacheSync != null) {
            cacheSync.cancel(true);
        }
        cacheSync = new CacheSyncTask();
        // The activity reference must be set before execute, because doInBackground reads every
        // field through it.
        cacheSync.activity = this;
        cacheSync.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is computed against the old list before it is replaced, and a
            // service without a playlist counts as playing it. The modes are resolved first. The
            // new list is then adopted, the service updated, the list redrawn, the file saved back
            // and the cache reconciled.
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                // make the loaded playlist "current"
                Playlist playlist = Audioplayer_1588505656_81e6b7365c_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {
                    return;
                }

                currentPlaylist = playlist;
                currentPlaylist.repeatMode = repeatMode;
                currentPlaylist.shuffleMode = shuffleMode;

                applyServicePlaylist(currentPlaylist);
                refreshList();
                updateModeIcons();
                // Writes the loaded list back to FILENAME through the manager.
                savePlaylistToFile();
                syncCache();

                if (isPlayingThisPlaylist) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.iteratorIndex = 0;
                }
                refreshPlayerState();
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                    startBlinking();
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // With nothing loaded, the list is rebuilt by expansion, which saves it
                // afterwards.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load, without the save or the cache sync. The spinner stops
                // whether or not a playlist arrived.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                // make the playlist from the last expansion "current"
                Playlist playlist = Audioplayer_1588505656_81e6b7365c_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.iteratorIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // no-op
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName =
                        intent.getStringExtra("com.ixlerel.dev14664.app718152.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistManagerStatus name.
                    final PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            // no-op
                            break;
                        // Falls through into the ERROR_LOADING no-op. The spinner is stopped only
                        // for an expansion error or a cancelled expansion.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_LOADING:
                            // no-op
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles, on a background thread, the cache service's record for each row with the files
     * on disk and with the service's playback, reading the activity's fields directly through
     * activity. The loop checks isCancelled on every row, so syncCache and onStop can end it
     * early. The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588505656_81e6b7365c activity;
        @Override
        protected Object doInBackground(Object[] unused) {
            boolean syncedCache = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // With keeping downloads off, no file counts as existing, so every cached flag is
                // cleared and each DOWNLOADED record is reset to NONE.
                final boolean keepDownloaded = CacheSettings.isCacheEnabled();
                final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // playable media files
                if (activity.audioService != null) {
                    // Outside the same playlist, current is the empty item, so no row counts as
                    // current.
                    boolean isSamePlaylist = activity.currentPlaylist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    for (int i = 0, size = activity.currentPlaylist.size();
                         i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        boolean isCurrent = false;

                        if (item != null) {
                            String uri = item.uri;

                            isCurrent = item.isSameAs(current);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag without its file is cleared. A DOWNLOADED record
                                // without the flag gets it when the file exists, or goes back to
                                // NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (keepDownloaded) {
                                        fileExists = isCachedFile(activity, cacheItem.cacheKey);
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        syncedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (keepDownloaded) {
                                        fileExists = isCachedFile(activity, cacheItem.cacheKey);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    syncedCache = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued rows that are downloadable and not
                                // live streams are started here.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        syncedCache = true;
                                    }
                                }
                            }

                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        syncedCache = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        syncedCache = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    syncedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the file checks run and the playback marks
                    // are left as they are.
                    for (int i = 0, size = activity.currentPlaylist.size();
                         i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (keepDownloaded) {
                                        fileExists = isCachedFile(activity, cacheItem.cacheKey);
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        syncedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (keepDownloaded) {
                                        fileExists = isCachedFile(activity, cacheItem.cacheKey);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    syncedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return syncedCache;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task finished without being cancelled and changed something;
            // onPostExecute runs on the main thread.
            boolean syncedCache = (Boolean) result;
            if (!isCancelled() && syncedCache && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
