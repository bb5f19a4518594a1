package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1588506067_21b574e14a as the navigation starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all four rows in view
public class Audioplayer_1588506067_21b574e14aTest {

    private static final String P = "com.ixlerel.dev14664.app718152.";
    private static final String ID = "Audioplayer_1588506067_21b574e14a/playlist_4";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    /** Background tasks wait here until idle() runs them. */
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private String statusPage;
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                requested.countDown();
                if (release.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[2 << 20]);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        audio = service(AudioService.class, null);
        cache = service(AudioCacheService.class, null);
        StartTest.bindServices(audio, cache);
    }

    /** Nothing of a test may stay registered with the broadcast manager, which outlives it. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type, Intent intent) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type, intent).create());
        }
        return (T) services.get(type).get();
    }

    /** Runs the main looper and the background tasks until both are idle. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run() throws Exception {
        run(true);
    }

    /**
     * Hands each service started so far, and those they start, to its one instance, as Android would;
     * waiting for the IntentServices' workers to finish unless wait is false.
     */
    private void run(boolean wait) throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            if (service == cache && intent.getAction() == null) {
                continue; // Robolectric lists a bind among the starts
            }
            service.onStartCommand(intent, 0, 1);
            if (wait && service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** The screen as the navigation starts it. */
    private Audioplayer_1588506067_21b574e14a open() {
        return start(Audioplayer_1588506067_21b574e14a.class, new Intent(app, Audioplayer_1588506067_21b574e14a.class));
    }

    private static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String[] titles() {
        return app.getResources().getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_titles);
    }

    @Test
    public void opensWithTheTracksAndNoTrack() {
        Audioplayer_1588506067_21b574e14a screen = open();
        for (int i = 0; i < 3; i++) {
            assertEquals(titles()[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(titles()[1], text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        assertTrue(row(screen, 1).isSelected());
        assertFalse(row(screen, 0).isSelected());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        assertEquals(1, audio.getCurrentPosition() / 1500);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        run();
        assertTrue(audio.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        run();
        assertEquals(titles()[2], text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
        click(screen, R.id.prev);
        run();
        assertEquals(titles()[1], text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatToastAndKeepTheirIconsAcrossARestart() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[" + screen.getString(R.string.repeating_current_song) + ", " + screen.getString(R.string.repeating_all_songs)
                + ", " + screen.getString(R.string.repeat_is_off) + ", " + screen.getString(R.string.repeating_current_song) + "]",
                toasts.toString());
        screens.remove(0).pause().stop().destroy();

        screen = open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Repeating one track, the service plays the same row again at its end.
        row(screen, 0).performClick();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(2, played.size());
    }

    @Test
    public void theOptionsMenuSharesStopsAndChecksTheModes() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 1).performClick();
        run();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles()[1]), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void rotatingWhilePlayingKeepsPlaybackAndTheScreen() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 2).performClick();
        run();
        screens.get(0).recreate();
        idle();
        screen = (Audioplayer_1588506067_21b574e14a) screens.get(0).get();
        assertTrue(audio.isPlaying());
        assertEquals(titles()[2], text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 2).isSelected());
    }

    /** Picks the screen titled title from the navigation of from, and starts it. */
    private Activity navigate(Activity from, String title) throws Exception {
        AlertDialog navigation = StartTest.openNavigation(from);
        int entry = StartTest.entries(navigation).indexOf(title);
        navigation.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(from).getNextStartedActivity();
        screens.get(screens.size() - 1).pause().stop();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void comingBackFromTheNavigationAttachesToThePlayingService() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 0).performClick();
        run();
        Activity website = navigate(screen, screen.getString(R.string.Website_1588506499_5bd5a53d7e_activity_title));
        screen = (Audioplayer_1588506067_21b574e14a) navigate(website, StartTest.title(screen));
        assertTrue(audio.isPlaying());
        assertEquals(titles()[0], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 0).isSelected());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    /** The screen showing a playlist of its id with a live stream, a web file and an asset, handed over by the service. */
    private Audioplayer_1588506067_21b574e14a openWithWebRows() {
        audio.setPlaylist(new Playlist.PlaylistBuilder(ID, "Web").addTracks(
                new String[] {base + "/;stream.mp3", base + "/song.mp3", "tone1.wav", base + "/slow.mp3"},
                new String[] {"Radio", "Song", "Tone", "Slow"}, new String[] {"Live", "", "", ""},
                new String[] {"stream", "url", "asset", "url"}).build());
        return open();
    }

    /** Long-presses the row and gives the labels of its context menu, which stays open. */
    private List<String> menu(Activity screen, int position) {
        row(screen, position).performLongClick();
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Picks the item labelled label from the row's context menu. */
    private void choose(Activity screen, int position, int label) {
        int entry = menu(screen, position).indexOf(screen.getString(label));
        assertTrue(entry >= 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
    }

    /** The text of a section of the shown info dialog, null when the section is hidden. */
    private static String shown(Activity screen, int id) {
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks "Track info" on the row; Robolectric's removeDialog keeps no dialogs, so the info dialog is told by its id. */
    private boolean trackInfo(Activity screen, int position) {
        choose(screen, position, R.string.audio_context_menu_track_info);
        idle();
        return shadowOf(screen).getDialogById(3) == null && shadowOf(screen).getDialogById(2) != null;
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheServerStatusAndAFailedLookupIsRemembered() throws Exception {
        List<String> asked = new ArrayList<>();
        server.createContext("/7.html", exchange -> {
            asked.add(statusPage);
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusPage = "12,1,20,100,8,128,Now Playing";
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        assertTrue(trackInfo(screen, 0));
        String sep = System.getProperty("line.separator");
        assertEquals("Radio" + sep + sep + "Now Playing", shown(screen, R.id.title_text));
        assertEquals(String.join(sep, screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 8), screen.getString(R.string.metadata_peak_listeners, 20),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)),
                shown(screen, R.id.shoutcast_text));
        assertEquals("Live", shown(screen, R.id.description_text));
        assertNull(shown(screen, R.id.artist_text));
        shadowOf(screen).getDialogById(2).cancel();
        screen.removeDialog(2); // so that the next one is told apart

        statusPage = "<html><body>Server administration</body></html>";
        assertFalse(trackInfo(screen, 0));
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(trackInfo(screen, 0));
        assertEquals("Radio", shown(screen, R.id.title_text));
        assertNull(shown(screen, R.id.shoutcast_text));
        assertEquals(2, asked.size());
    }

    @Test
    public void trackInfoOnAWebFileAndAnAssetShowsTheirTags() throws Exception {
        String song = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Every asset descriptor stands for the one asset row here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();

        assertTrue(trackInfo(screen, 1));
        assertEquals("Tagged Artist null 2001 null", shown(screen, R.id.title_text) + " " + shown(screen, R.id.artist_text) + " "
                + shown(screen, R.id.album_text) + " " + shown(screen, R.id.year_text) + " " + shown(screen, R.id.shoutcast_text));
        screen.removeDialog(2);
        assertTrue(trackInfo(screen, 2));
        assertEquals("Tone tag null Album null", shown(screen, R.id.title_text) + " " + shown(screen, R.id.artist_text) + " "
                + shown(screen, R.id.album_text) + " " + shown(screen, R.id.year_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        choose(screen, 1, R.string.audio_context_menu_track_info);
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInfoDialogShowsAgainAfterARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        assertTrue(trackInfo(screen, 1));
        screens.get(0).recreate();
        idle();
        screen = (Audioplayer_1588506067_21b574e14a) screens.get(0).get();
        // Android shows the managed dialog again on its own; Robolectric keeps no managed dialogs.
        screen.showDialog(2);
        assertEquals("Artist", shown(screen, R.id.artist_text));
        assertEquals(screen.getString(R.string.track_has_no_title), shown(screen, R.id.title_text));
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheRowsTrack() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = open();
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStream(row, written);
            choose(screen, i, labels[i]);
            run();
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            try (InputStream track = app.getAssets().open("Audioplayer_1588506067_21b574e14a/tone" + (i + 1) + ".wav")) {
                assertEquals(track.available(), written.size());
            }
        }
    }

    /** The SetRingtoneService start the screen asked for, as its sound type; -1 for none. */
    private int requestedSound() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1);
            }
        }
        return -1;
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForThemAndGoesOn() throws Exception {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = open();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        assertEquals(-1, requestedSound());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, requestedSound());
    }

    @Test
    public void aRefusedStoragePermissionSetsNothingAndClearsTheRequest() throws Exception {
        allowWriteSettings(true);
        Audioplayer_1588506067_21b574e14a screen = open();
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        idle();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(-1, requestedSound());
    }

    @Test
    public void aLiveStreamGetsItsToastAndATabletNoRingtoneItem() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        idle();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menu(screen, 2).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertEquals(-1, requestedSound());
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletes() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        String song = base + "/song.mp3";
        String slow = base + "/slow.mp3";
        String download = screen.getString(R.string.audio_context_menu_download);
        assertFalse(menu(screen, 0).contains(download));
        assertFalse(menu(screen, 2).contains(download));
        choose(screen, 1, R.string.audio_context_menu_download);
        run();
        File file = new File(cache.getItemPath(song));
        assertEquals(1000, file.length());
        assertTrue(cache.isCached(song));
        List<String> cached = menu(screen, 1);
        assertFalse(cached.contains(download));
        assertTrue(cached.contains(screen.getString(R.string.audio_context_menu_play)));

        choose(screen, 3, R.string.audio_context_menu_download);
        run(false);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        choose(screen, 3, R.string.audio_context_menu_cancel_download);
        run(false);
        release.countDown();
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertTrue(menu(screen, 3).contains(download));

        choose(screen, 1, R.string.audio_context_menu_delete_cached_file);
        run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFileAndACachedRowPlaysFromItsFile() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        choose(screen, 1, R.string.audio_context_menu_download_and_play);
        run();
        DataSource file = DataSource.toDataSource(cache.getItemPath(base + "/song.mp3"));
        assertTrue(audio.isPlaying());
        assertEquals("Song", text(screen, R.id.track_title));
        assertEquals(Collections.singletonList(file), played);

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        choose(screen, 1, R.string.audio_context_menu_play);
        run();
        assertTrue(audio.isPlaying());
        assertEquals(Arrays.asList(file, file), played);
    }
}
