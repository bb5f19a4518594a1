package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1588504968_44a1964cb4 (the app's launcher) as the navigation starts it, its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588504968_44a1964cb4Test {
    private static final String ID = "Audioplayer_1588504968_44a1964cb4";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1588504968_44a1964cb4> controller;
    private Audioplayer_1588504968_44a1964cb4 screen;
    private HttpServer server;
    private String base;
    private String statusPage = "";

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[1000];
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Service[] services = StartTest.bindServices();
        audio = (AudioService) services[0];
        cache = (AudioCacheService) services[1];
    }

    @After
    public void tearDown() {
        new StartTest().release();
        server.stop(0);
    }

    /** Starts the screen with the intent the navigation sends, plus the extras given. */
    private void open(Intent intent) throws Exception {
        controller = StartTest.launch(Audioplayer_1588504968_44a1964cb4.class, intent.setClass(app, Audioplayer_1588504968_44a1964cb4.class));
        screen = controller.get();
        deliver();
    }

    /** Hands what the app started to the playback service and the downloader, and runs the background tasks, as the framework would. */
    private List<Intent> deliver() throws Exception {
        List<Intent> started = new ArrayList<>();
        do {
            shadowMainLooper().idle();
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
                shadowMainLooper().idle();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                    IntentService downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(downloader)).idle();
                }
                shadowMainLooper().idle();
            }
        } while (!tasks.isEmpty());
        return started;
    }

    /** Gives the screen a playlist of a live stream, a web file and an asset, through its manager's load. */
    private void loadStreamUrlAndAsset() throws Exception {
        Playlist list = new Playlist.PlaylistBuilder(ID + "/playlist_0", "Mixed").addTracks(
                new String[] {base + "/;stream.mp3", base + "/song.mp3", "tone1.wav"}, new String[] {"Radio", "Song", "Tone"},
                new String[] {"Live", "A file", "An asset"}, new String[] {"stream", "url", "asset"}).build();
        new Playlist.PlaylistStore(list).save(app, ID + "_playlist.json");
        Intent load = Audioplayer_1588504968_44a1964cb4_PlaylistManager.createLoadIntent(app, ID + "_playlist.json");
        Robolectric.buildService(Audioplayer_1588504968_44a1964cb4_PlaylistManager.class, load).create().get().onHandleIntent(load);
        deliver();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as a long press builds it: its item of the group, null when it offers none. */
    private MenuItem rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private List<Intent> choose(int position, int group) throws Exception {
        screen.onContextItemSelected(rowMenu(position, group));
        return deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensWithItsTracksAndTheTappedRowPlaysUnderTheControls() throws Exception {
        open(new Intent());
        assertEquals("Morning tone E4", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(ID + "/playlist_0", audio.getPlaylist().playlistId);
        assertEquals("Morning tone E4", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isSelected() && !row(0).isSelected());

        click(R.id.pause);
        assertTrue(audio.isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Morning tone G4", text(R.id.track_title));
        assertTrue(row(2).isSelected());
        click(R.id.prev);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        controller.recreate();
        screen = controller.get();
        deliver();
        assertTrue("rotated, it goes on", audio.isPlaying() && shown(R.id.pause) && row(1).isSelected());
        assertEquals("Morning tone E4", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        deliver();
        assertEquals(1000, audio.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(audio.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndTheOptionsMenu() throws Exception {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull("the shipped list has no feed to refresh", menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        row(2).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning tone G4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertEquals("Morning tone G4", audio.getNowPlayingText());
        assertEquals("Morning tone G4", text(R.id.track_title));
    }

    @Test
    public void anotherPlayersListPlayingStaysItsOwnUntilARowIsTapped() throws Exception {
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588506067_21b574e14a/playlist_4", "Other").addTracks(
                new String[] {"tone1.wav"}, new String[] {"Test tone G4"}, new String[] {""}, new String[] {"asset"}).build();
        audio.setPlaylist(other);
        audio.onStartCommand(new Intent(audio.getPlayAction()), 0, 1);
        open(new Intent());
        assertTrue(audio.isPlaying());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !row(0).isSelected());
        audio.onStartCommand(new Intent(audio.getPauseAction()), 0, 1);
        deliver();
        assertEquals("its state changes do not reach this screen", "No track", text(R.id.track_title));

        row(0).performClick();
        deliver();
        assertEquals(ID + "/playlist_0", audio.getPlaylist().playlistId);
        assertTrue(audio.isPlaying());
        assertEquals("Morning tone C4", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServer() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        statusPage = "12,1,20,100,8,128,Band - Song";
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nBand - Song", dialogText(info, R.id.title_text));
        assertEquals("Server is online\n12 listeners (8 unique)\nPeak: 20 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                dialogText(info, R.id.shoutcast_text));
        assertNull(dialogText(info, R.id.artist_text));
    }

    @Test
    public void aFailedStreamLookupIsToldAndRemembered() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        statusPage = "<html><body>Server administration</body></html>";
        choose(0, 6);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        statusPage = "12,1,20,100,8,128,Band - Song";
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("the stream is not asked again", "Radio", dialogText(info, R.id.title_text));
        assertEquals("null Live", dialogText(info, R.id.shoutcast_text) + " " + dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndOfAnAssetItsOwnFields() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        String url = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Song Artist Album 1999 null", dialogText(info, R.id.title_text) + " " + dialogText(info, R.id.artist_text) + " "
                + dialogText(info, R.id.album_text) + " " + dialogText(info, R.id.year_text) + " " + dialogText(info, R.id.shoutcast_text));

        controller.recreate();
        screen = controller.get();
        deliver();
        info = ShadowDialog.getLatestDialog();
        assertTrue("rotated, it shows again", info.isShowing());
        assertEquals("Song Artist", dialogText(info, R.id.title_text) + " " + dialogText(info, R.id.artist_text));
        info.dismiss();

        choose(2, 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tone null An asset", dialogText(info, R.id.title_text) + " " + dialogText(info, R.id.artist_text) + " "
                + dialogText(info, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        screen.onContextItemSelected(rowMenu(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        deliver();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    /** Settings.System.canWrite asks the app op. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aRowBecomesTheRingtoneOnceWriteSettingsAndStorageAreGranted() throws Exception {
        open(new Intent());
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:" + app.getPackageName(),
                settings.getAction() + " " + settings.getData());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(screen).receiveResult(settings, 0, null);
        Intent set = shadowOf(app).getNextStartedService();
        AudioItem item = set.getParcelableExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM");
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tone1.wav " + ID + " 1", item.uri + " " + set.getStringExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER")
                + " " + set.getIntExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aRefusedStorageSetsNothingAndAStreamCannotBeASound() throws Exception {
        open(new Intent());
        choose(1, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        loadStreamUrlAndAsset();
        choose(0, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsCancelsDeletesAndPlaysFromTheCache() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        String url = base + "/song.mp3";
        assertNull("a stream is not downloadable", rowMenu(0, 12));
        choose(1, 12);
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists() && cache.isCached(url));
        assertNull(rowMenu(1, 12));

        row(1).performClick();
        deliver();
        assertTrue("a cached row plays from its file", played.contains(DataSource.toDataSource(file.getPath())));
        choose(1, 19);
        assertFalse(file.exists() || cache.isCached(url));

        cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        List<Intent> cancel = choose(1, 13);
        assertEquals("com.ixlerel.dev14664.app718152.FileDownloader.action.CANCEL " + url,
                cancel.get(0).getAction() + " " + cancel.get(0).getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI"));
        cache.setItemStatus(url, CacheItem.CacheState.CANCELLED);

        shadowOf(screen).clickMenuItem(R.id.stop);
        played.clear();
        choose(1, 11);
        assertTrue("downloaded, then played from the file", audio.isPlaying() && played.contains(DataSource.toDataSource(file.getPath())));
    }
}
