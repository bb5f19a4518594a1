package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audioplayer_1588505656_81e6b7365c as the navigation opens it, bound to real AudioService and
 * AudioCacheService instances; web tracks and stream status pages come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588505656_81e6b7365cTest {
    private static final String P = "com.ixlerel.dev14664.app718152.";
    private static final String ID = "Audioplayer_1588505656_81e6b7365c";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private final List<Runnable> background = new ArrayList<>();
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1588505656_81e6b7365c_track_titles);
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private String statusPage;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            // a track of 100 kB; /slow.mp3 (4 MB) waits after its first bytes until released
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 4 << 20 : 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[slow ? 1000 : 100000]);
                out.flush();
                requested.countDown();
                if (slow && release.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[(4 << 20) - 1000]);
                }
            } catch (Exception e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The broadcast manager outlives the test: every screen and service goes, and with them their receivers. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        release.countDown();
        server.stop(0);
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return (T) services.get(type).get();
    }

    /** Hands each started intent to its service, runs background tasks and the main looper until all is done. */
    private void run() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = !background.isEmpty();
            for (Runnable task : new ArrayList<>(background)) {
                background.remove(task);
                task.run();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (intent.filterEquals(bindCache)) {
                    continue; // Robolectric lists a bind among the started services
                }
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, 1);
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
        }
    }

    private ActivityController<Audioplayer_1588505656_81e6b7365c> open(Bundle extras) throws Exception {
        Intent intent = new Intent(app, Audioplayer_1588505656_81e6b7365c.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = Robolectric.buildActivity(
                Audioplayer_1588505656_81e6b7365c.class, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    private static String text(Audioplayer_1588505656_81e6b7365c screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Audioplayer_1588505656_81e6b7365c screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private void click(Audioplayer_1588505656_81e6b7365c screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** Gives the open screen a playlist of these tracks the way its manager loads a saved one. */
    private void loadPlaylist(String[] files, String[] types) throws Exception {
        String[] texts = {"Stream", "Second", "Third"};
        Playlist playlist = new Playlist.PlaylistBuilder(ID + "/playlist_2", "Test").addTracks(files, texts, texts, types).build();
        playlist.ownerClassName = P + ID;
        new Playlist.PlaylistStore(playlist).save(app, ID + "_playlist.json");
        app.startService(Audioplayer_1588505656_81e6b7365c_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        run();
    }

    /** Long-presses a row and picks the menu entry with that label (0: none); returns the labels offered. */
    private List<String> choose(Audioplayer_1588505656_81e6b7365c screen, int position, int label) {
        row(screen, position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) menu).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        if (label != 0) {
            shadowOf(list).performItemClick(labels.indexOf(app.getString(label)));
        } else {
            menu.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return labels;
    }

    /** The track info dialog's text in a section, or null where the section is hidden. */
    private static String info(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void openListsTheTracksAndATappedRowPlaysUnderTheControls() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        Audioplayer_1588505656_81e6b7365c screen = controller.get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(row(screen, 1).isSelected());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("the seek bar moves", seekBar.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.next);
        assertEquals(titles[2], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertTrue(row(screen, 0).isSelected());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        screen = controller.recreate().get();
        run();
        assertTrue("a rotation leaves playback on", audio.isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenuReachTheServiceAndOutliveARestart() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        Audioplayer_1588505656_81e6b7365c screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull("the track list is not expandable", menu.findItem(R.id.refresh));
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)), toasts);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        row(screen, 0).performClick();
        run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, audio.getCurrentItem().title), share.getStringExtra(Intent.EXTRA_TEXT));

        controller.pause().stop().destroy();
        menu = shadowOf(open(null).get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 2);
        open(extras).pause().stop().destroy();
        assertTrue(audio.isPlaying());
        assertEquals(titles[2], audio.getCurrentItem().title);
        audio.onStartCommand(new Intent(audio.getStopAction()), 0, 1);

        // The manager is still loading when the screen opens: the row plays once the playlist arrives.
        new Playlist.PlaylistStore(audio.getPlaylist()).save(app, ID + "_playlist.json");
        app.getSharedPreferences(P + ID + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        extras.putInt("AutoPlayTrack", 1);
        open(extras);
        assertTrue(audio.isStopped());
        app.startService(Audioplayer_1588505656_81e6b7365c_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        run();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
    }

    @Test
    public void anotherPlayersPlaybackStaysOffThisScreenUntilOneOfItsRowsIsTapped() throws Exception {
        Resources res = app.getResources();
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588506067_21b574e14a/playlist_4", "Other").addTracks(
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_files),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_titles),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_types)).build();
        audio.setPlaylist(other);
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
        run();
        assertSame(other, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertFalse(row(screen, 2).isSelected());

        row(screen, 2).performClick();
        run();
        assertEquals(ID + "/playlist_2", audio.getPlaylist().playlistId);
        assertEquals(titles[2], text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
    }

    /** Asks for a row's track info; returns the info dialog, null when none shows. */
    private Dialog trackInfo(Audioplayer_1588505656_81e6b7365c screen, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        screen.removeDialog(2);
        choose(screen, position, R.string.audio_context_menu_track_info);
        run();
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTagsAndComesBackAfterARotation() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        loadPlaylist(new String[] {base + "/;stream.mp3", "tone1.wav", base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        statusPage = "<html><body>12,1,20,100,8,128,Song</body></html>";
        Dialog dialog = trackInfo(controller.get(), 0);
        assertEquals("Stream\n\nSong", info(dialog, R.id.title_text));
        assertEquals("Server is online\n12 listeners (8 unique)\nPeak: 20 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                info(dialog, R.id.shoutcast_text));
        assertNull(info(dialog, R.id.artist_text));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        dialog = trackInfo(controller.get(), 1);
        assertEquals("Second Asset artist null", info(dialog, R.id.title_text) + " " + info(dialog, R.id.artist_text)
                + " " + info(dialog, R.id.album_text));

        String url = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (int turn = 0; turn < 2; turn++) {
            dialog = turn == 0 ? trackInfo(controller.get(), 2) : ShadowDialog.getLatestDialog();
            assertEquals("Tagged Artist Album 1999 Third null", info(dialog, R.id.title_text) + " " + info(dialog, R.id.artist_text)
                    + " " + info(dialog, R.id.album_text) + " " + info(dialog, R.id.year_text)
                    + " " + info(dialog, R.id.description_text) + " " + info(dialog, R.id.shoutcast_text));
            // Robolectric's ShadowActivity keeps shown dialogs itself: the framework's restore of dialog 2 is done by hand.
            controller.recreate().get().showDialog(2);
        }
    }

    @Test
    public void aFailedStreamLookupIsToldAndRememberedAndACancelledLookupShowsNothing() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        loadPlaylist(new String[] {base + "/;stream.mp3", "tone1.wav", base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        statusPage = "<html><body><h1>Server administration</h1></body></html>";
        assertNull(trackInfo(screen, 0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        statusPage = "12,1,20,100,8,128,Song";
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Stream Stream null", info(dialog, R.id.title_text) + " " + info(dialog, R.id.description_text)
                + " " + info(dialog, R.id.shoutcast_text));

        screen.removeDialog(2);
        choose(screen, 2, R.string.audio_context_menu_track_info);
        shadowOf(screen).getDialogById(3).cancel();
        run();
        assertNull(shadowOf(screen).getDialogById(2));
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.permissionToOp(Manifest.permission.WRITE_SETTINGS), Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aRowBecomesTheRingtoneOnceWriteSettingsAndStorageAreGranted() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        run();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getAssets().openFd(ID + "/tone1.wav").getLength(), written.size());

        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < 2; i++) {
            choose(screen, 1, labels[i]);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals(ID, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void refusedStorageSetsNothingAndALiveStreamOrATabletIsToldWhy() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        run();
        assertNull("nothing set, nothing pending", shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadPlaylist(new String[] {base + "/;stream.mp3", "tone1.wav", base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(screen, 1, 0).contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theRowMenuDownloadsATrackPlaysItFromItsFileAndDeletesIt() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        String song = base + "/song.mp3";
        String other = base + "/other.mp3";
        loadPlaylist(new String[] {song, "tone1.wav", other}, new String[] {"url", "asset", "url"});
        choose(screen, 0, R.string.audio_context_menu_download);
        run();
        File file = new File(cache.getItemPath(song));
        assertEquals(100000, file.length());
        assertTrue(choose(screen, 0, R.string.audio_context_menu_play).contains(app.getString(R.string.audio_context_menu_delete_cached_file)));
        run();
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        choose(screen, 0, R.string.audio_context_menu_delete_cached_file);
        run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));

        choose(screen, 2, R.string.audio_context_menu_download_and_play);
        run();
        assertEquals("Third", audio.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(cache.getItemPath(other)), played.get(played.size() - 1));
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        String slow = base + "/slow.mp3";
        loadPlaylist(new String[] {slow, "tone1.wav", "tone2.wav"}, new String[] {"url", "asset", "asset"});
        // The downloader runs on its own thread meanwhile, so its intents are handed to it here, not through run().
        choose(screen, 0, R.string.audio_context_menu_download);
        FileDownloader downloader = service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        choose(screen, 0, R.string.audio_context_menu_cancel_download);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getItemPath(slow)).exists());
    }
}
