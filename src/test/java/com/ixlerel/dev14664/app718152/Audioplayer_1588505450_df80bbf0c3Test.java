package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Day Tones player screen, opened as the navigation opens it, its services bound through their real binders and
 * run as the framework runs them; web tracks, streams and status pages come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Audioplayer_1588505450_df80bbf0c3Test {
    private static final String P = "com.ixlerel.dev14664.app718152.";
    private static final String ID = "Audioplayer_1588505450_df80bbf0c3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private final List<DataSource> played = new ArrayList<>();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private AudioService service;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private String statusPage = "5,1,9,50,4,128,Song A";
    private ActivityController<Audioplayer_1588505450_df80bbf0c3> controller;
    private Audioplayer_1588505450_df80bbf0c3 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            boolean slow = exchange.getRequestURI().getQuery() != null;
            exchange.sendResponseHeaders(200, slow ? 3 << 20 : 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[slow ? 1 << 20 : 1000]);
                out.flush();
                requested.countDown();
                if (slow && release.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[2 << 20]);
                }
            } catch (Exception e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioService.class.getName(), service);
        running.put(AudioCacheService.class.getName(), cache);
        Intent audio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio,
                new ComponentName(app, AudioService.class), service.onBind(audio));
        Intent caching = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(caching,
                new ComponentName(app, AudioCacheService.class), cache.onBind(caching));
        titles = app.getResources().getStringArray(R.array.Audioplayer_1588505450_df80bbf0c3_track_titles);
    }

    /** The broadcast manager outlives the test, so the screen and the services go as the framework ends them. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service started : running.values()) {
            started.onDestroy();
        }
        release.countDown();
        server.stop(0);
        DataSource.reset();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audioplayer_1588505450_df80bbf0c3.class, intent).setup();
        screen = controller.get();
        run();
    }

    private void open() {
        open(new Intent(app, Audioplayer_1588505450_df80bbf0c3.class));
    }

    private void run() {
        run(true);
    }

    /**
     * Hands each started intent to its service's one instance, creating it on its first start as the framework does;
     * waitForWorkers lets the IntentServices finish their queues first.
     */
    private void run(boolean waitForWorkers) {
        while (true) {
            for (Service started : running.values()) {
                if (waitForWorkers && started instanceof IntentService) {
                    try {
                        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        shadowOf((Looper) looper.get(started)).idle();
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                try {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (intent.getAction() != null || !(running.get(name) instanceof AudioCacheService)) { // null: the screen's bind
                running.get(name).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Gives the screen a playlist of a live stream, a web track, a slow web track and an asset, as its manager loads one. */
    private void loadWebPlaylist() throws Exception {
        Playlist web = new Playlist.PlaylistBuilder(ID + "/playlist_1", "Day").addTracks(
                new String[] {base + "/;stream", base + "/song.mp3", base + "/song.mp3?slow", "tone1.wav"},
                new String[] {"Radio", "Song", "Slow song", "Tone"},
                new String[] {"Live", "Web", "Slow", "Asset"},
                new String[] {"stream", "url", "url", "asset"}).build();
        new Playlist.PlaylistStore(web).save(app, "web.json");
        app.startService(Audioplayer_1588505450_df80bbf0c3_PlaylistManager.createLoadIntent(app, "web.json"));
        run();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void rowMenu(int position, int label) {
        rowMenu(position, label, true);
    }

    /** Long-presses a row and picks the row-menu item with that label. */
    private void rowMenu(int position, int label, boolean waitForWorkers) {
        List<String> items = rowMenuItems(position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(items + " lacks " + screen.getString(label), items.contains(screen.getString(label)));
        shadowOf(menu).clickOnItem(items.indexOf(screen.getString(label)));
        run(waitForWorkers);
    }

    /** Long-presses a row: the labels of its row menu. */
    private List<String> rowMenuItems(int position) {
        row(position).performLongClick();
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return items;
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Robolectric's showDialog prepares a dialog only when it creates it (Android does on every show): drop it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openListsTheTracksAndTheControlsDriveTheService() {
        open();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        assertTrue(row(2).isSelected());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowAndAreKeptAndTheOptionsMenuFollowsThem() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), toast());
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        controller.recreate();
        screen = controller.get();
        run();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull("not expandable: no refresh", menu.findItem(R.id.refresh));

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        row(2).performClick();
        run();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() {
        open(new Intent(app, Audioplayer_1588505450_df80bbf0c3.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(titles[2], service.getNowPlayingText());
        assertTrue(row(2).isSelected());
    }

    @Test
    public void anotherPlayersPlaybackStaysOffThisScreenUntilARowIsTapped() {
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588504968_44a1964cb4/playlist_1", "Morning").addTracks(
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_files),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_titles),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_descriptions),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_types)).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        open();
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        run();
        assertTrue(service.isPaused());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertFalse(row(0).isSelected());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        row(0).performClick();
        run();
        assertEquals(ID + "/playlist_1", service.getPlaylist().playlistId);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(row(0).isSelected());
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsServerStatusOrOnceFailedItsOwnFields() throws Exception {
        open();
        loadWebPlaylist();
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Server is online\n5 listeners (4 unique)\nPeak: 9 listeners\nMaximum: 50 listeners\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        statusPage = "<html><body>Administration</body></html>";
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        statusPage = "5,1,9,50,4,128,Song A";
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Live", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOnWebAndAssetRowsShowsTheTagsAndSurvivesARotation() throws Exception {
        open();
        loadWebPlaylist();
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Song Ann Days 2001", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text) + " "
                + dialogText(R.id.album_text) + " " + dialogText(R.id.year_text));

        controller.recreate();
        screen = controller.get();
        run();
        // Robolectric's showDialog keeps no managed dialogs to restore, so the test shows it as the framework would.
        screen.showDialog(2);
        assertEquals("Song Ann 2001", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text) + " " + dialogText(R.id.year_text));
        closeInfo();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tony");
        rowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Tone Tony", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text));
        assertNull("an empty section is hidden", dialogText(R.id.album_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        open();
        loadWebPlaylist();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        run();
        lookups.get(0).run();
        run();
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachSoundIsSetFromAnAssetRow() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(ID + "/tone1.wav")) {
            for (int b; (b = in.read()) != -1; ) {
                tone.write(b);
            }
        }
        open();
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStream(stored, written);
            rowMenu(0, labels[i]);
            assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(tone.toByteArray(), written.toByteArray());
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForItThenSetsTheSound() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(ID, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedStorageALiveStreamAndATabletSetNothing() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        open();
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull("the pending request is cleared", shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        loadWebPlaylist();
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), toast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenuItems(3).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadedRowsPlayFromTheirFileUntilTheFileIsDeleted() throws Exception {
        open();
        loadWebPlaylist();
        String uri = base + "/song.mp3";
        rowMenu(1, R.string.audio_context_menu_download);
        File file = new File(cache.getItemPath(uri));
        assertEquals(1000, file.length());
        assertTrue(cache.isCached(uri));

        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        rowMenu(1, R.string.audio_context_menu_stop);
        rowMenu(1, R.string.audio_context_menu_delete_cached_file);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        rowMenu(1, R.string.audio_context_menu_play);
        assertEquals(DataSource.toDataSource(uri), played.get(played.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() throws Exception {
        open();
        loadWebPlaylist();
        rowMenu(1, R.string.audio_context_menu_download_and_play);
        String path = cache.getItemPath(base + "/song.mp3");
        assertTrue(new File(path).isFile());
        assertTrue(service.isPlaying());
        assertEquals("Song", service.getNowPlayingText());
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws Exception {
        open();
        loadWebPlaylist();
        String uri = base + "/song.mp3?slow";
        rowMenu(2, R.string.audio_context_menu_download, false);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        rowMenu(2, R.string.audio_context_menu_cancel_download, false);
        release.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }
}
