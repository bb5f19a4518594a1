package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The fourth player screen, started with the intent the navigation sends, driving the real services it
 * binds; tracks on the web are served on 127.0.0.1 and reach the screen through a playlist file its
 * manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588505866_78d526e7bdTest {
    private static final String ID = "Audioplayer_1588505866_78d526e7bd";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    private final List<String> statusLookups = Collections.synchronizedList(new ArrayList<String>());
    private final List<ServiceConnection> connections = new ArrayList<>();
    private final List<ServiceController<?>> started = new ArrayList<>();
    private ActivityController<Audioplayer_1588505866_78d526e7bd> controller;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        // The stream's status page at /7.html; any other path is a 1000-byte audio file.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[1000];
            if (status) {
                statusLookups.add(statusPage);
            }
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The broadcast manager outlives the test, so the screen and the services are torn down. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        for (ServiceController<?> service : started) {
            service.destroy();
        }
        idle();
        server.stop(0);
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen with intent, then binds its services as it does, to reach the same instances. */
    private Audioplayer_1588505866_78d526e7bd open(Intent intent) {
        controller = Robolectric.buildActivity(Audioplayer_1588505866_78d526e7bd.class, intent).setup();
        audio = bind(AudioService.class);
        cache = bind(AudioCacheService.class);
        return controller.get();
    }

    private Audioplayer_1588505866_78d526e7bd open() {
        return open(new Intent(app, Audioplayer_1588505866_78d526e7bd.class));
    }

    private <T> T bind(Class<T> type) {
        final List<Object> service = new ArrayList<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service.add(((ServiceBinder<?>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, type), connection, Context.BIND_AUTO_CREATE);
        connections.add(connection);
        idle();
        return type.cast(service.get(0));
    }

    /**
     * Hands each service start so far, and those they make, to its service as the framework would
     * (Robolectric lists the binds with them: those are no starts).
     */
    private void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                started.add(service);
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service.get())).idle();
            }
        }
    }

    /** Gives the screen a one-row playlist the app's own way: a saved file its manager loads. */
    private void load(String uri, String title, String description, String type) throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(ID + "/playlist_3", "Night").addTracks(
                new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type}).build();
        new Playlist.PlaylistStore(playlist).save(app, ID + "_playlist.json");
        app.startService(Audioplayer_1588505866_78d526e7bd_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        deliver();
    }

    private View row(int position) {
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(position);
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row, picks choice (if any) from its context menu and gives the labels offered. */
    private List<String> rowMenu(int position, String choice) {
        row(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            items.performItemClick(null, labels.indexOf(choice), 0);
        } else {
            menu.dismiss();
        }
        idle();
        return labels;
    }

    private static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    private static boolean shown(Audioplayer_1588505866_78d526e7bd screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromTheNavigationWithItsTracksListed() {
        Website_1588506499_5bd5a53d7e website = Robolectric.buildActivity(Website_1588506499_5bd5a53d7e.class).setup().get();
        android.support.v7.app.AlertDialog navigation = StartTest.openNavigation(website);
        int entry = StartTest.entries(navigation).indexOf("Night Tones");
        navigation.getListView().performItemClick(null, entry, entry);
        Audioplayer_1588505866_78d526e7bd screen = open(shadowOf(website).getNextStartedActivity());

        assertEquals("Night Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals("[Night tone F4, Night tone A4, Night tone C5]", rowTitles().toString());
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));
        assertEquals(ID + "/playlist_3", audio.getPlaylist().playlistId);
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        row(2).performClick();
        deliver();

        assertTrue(audio.isPlaying());
        assertEquals("Night tone C5", audio.getNowPlayingText());
        assertEquals("Night tone C5", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:02", text(screen.findViewById(R.id.time_total)));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(row(2).isSelected());
    }

    @Test
    public void theControlsPausePlayStepAndSeek() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertEquals("Night tone F4", text(screen.findViewById(R.id.track_title)));

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(audio.isPlaying());

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Night tone A4", text(screen.findViewById(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Night tone F4", text(screen.findViewById(R.id.track_title)));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals("0:01", text(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatAreSetOnThePlaylist() {
        Audioplayer_1588505866_78d526e7bd screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
    }

    @Test
    public void theOptionsMenuSharesSetsModesAndStops() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        assertNull("the shipped tracks need no refresh", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(1).performClick();
        deliver();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night tone A4", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(audio.isStopped());
        assertTrue(shown(screen, R.id.play));
        assertEquals("", text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void rotationKeepsThePlaybackAndTheOpenTrackInfo() throws Exception {
        open();
        row(1).performClick();
        deliver();
        rowMenu(0, "Track info");
        assertEquals("Night tone F4", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));

        controller.recreate();
        idle();
        Audioplayer_1588505866_78d526e7bd screen = controller.get();
        assertEquals("Night tone A4", text(screen.findViewById(R.id.track_title)));
        assertTrue(shown(screen, R.id.pause));
        assertTrue(row(1).isSelected());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night tone F4", text(info.findViewById(R.id.title_text)));
        assertEquals("1 second at 349 Hz", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTagsAndOfAMissingAssetTheItem() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        open();
        rowMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night tone F4", text(info.findViewById(R.id.title_text)));
        assertEquals("Night Band", text(info.findViewById(R.id.artist_text)));
        assertEquals("Genre", text(info.findViewById(R.id.year_heading)));
        assertEquals("Ambient", text(info.findViewById(R.id.year_text)));
        assertEquals("(hidden)", text(info.findViewById(R.id.shoutcast_text)));
        assertEquals("1 second at 349 Hz", text(info.findViewById(R.id.description_text)));

        load("missing.wav", "Lost tone", "Gone", "asset");
        assertEquals("[Lost tone]", rowTitles().toString());
        rowMenu(0, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertEquals("Lost tone", text(info.findViewById(R.id.title_text)));
        assertEquals("(hidden)", text(info.findViewById(R.id.year_text)));
        assertEquals("Gone", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void aStreamRowShowsItsStatusAFailedLookupIsNotRepeatedAndItSetsNoSound() throws Exception {
        open();
        load(base + "/;stream.mp3", "Night radio", "Live", "stream");
        assertEquals(PlaylistManagerStatus.SAVED, Audioplayer_1588505866_78d526e7bd_PlaylistManager.readStatus(app));
        statusPage = "<html><body>12,1,20,100,8,128,Moon Song</body></html>";
        rowMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Night radio" + separator + separator + "Moon Song", text(info.findViewById(R.id.title_text)));
        assertTrue(text(info.findViewById(R.id.shoutcast_text)).contains("Bitrate: 128 kbps"));
        info.dismiss();

        statusPage = "<html><body><h1>Server administration</h1></body></html>";
        rowMenu(0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isShowing());
        rowMenu(0, "Track info");
        assertEquals("the failed stream is not looked up again", 2, statusLookups.size());
        assertTrue(info.isShowing());
        assertEquals("Night radio", text(info.findViewById(R.id.title_text)));
        assertEquals("(hidden)", text(info.findViewById(R.id.shoutcast_text)));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetFromTheRowMenuAfterTheWriteSettingsAndStorageSteps() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        writeSettings(AppOpsManager.MODE_IGNORED);
        rowMenu(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getAssets().openFd(ID + "/tone1.wav").getLength(), written.size());

        rowMenu(1, "Set as notification sound");
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull("storage refused: nothing is set", shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRowMenuDownloadsDeletesAndPlaysFromTheCache() throws Exception {
        open();
        String uri = base + "/song.mp3";
        load(uri, "Night song", "", "url");
        assertTrue(rowMenu(0, "Download").containsAll(Arrays.asList("Play", "Download and play")));
        assertTrue(rowMenu(0, null).contains("Cancel download"));
        deliver();
        File file = new File(cache.getItemPath(uri));
        assertEquals(1000, file.length());

        assertTrue(rowMenu(0, "Delete cached file").contains("Delete cached file"));
        assertFalse(file.exists());

        rowMenu(0, "Download and play");
        deliver();
        assertTrue(file.exists());
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        assertTrue(file.delete());
        load(uri, "Night song", "", "url");
        assertTrue("a cached file gone from the disk is offered for download again", rowMenu(0, null).contains("Download"));
    }
}
