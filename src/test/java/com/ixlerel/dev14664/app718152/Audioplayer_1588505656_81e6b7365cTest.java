/*
 * Robolectric tests for the first player screen, opened the way the navigation opens it. The
 * screen is bound to the real playback and cache services, and web tracks and stream status pages
 * come from a loopback server. Most tests swap in a three-row playlist (stream, asset, url) by
 * saving a playlist file and starting the screen's playlist manager. They then drive rows,
 * controls, menus and dialogs through PlayerRig and check the results on the service, the cache,
 * started intents and toasts. PlayerRig is a JUnit rule, so each test starts with a fresh rig.
 */
package com.ixlerel.dev14664.app718152;

import static com.ixlerel.dev14664.app718152.PlayerRig.row;
import static com.ixlerel.dev14664.app718152.PlayerRig.section;
import static com.ixlerel.dev14664.app718152.PlayerRig.text;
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen Audioplayer_1588505656_81e6b7365c as the navigation opens it, bound to real AudioService and
 * AudioCacheService instances; web tracks and stream status pages come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588505656_81e6b7365cTest {
    /**
     * Package prefix used to build class names, preference names and intent extra keys the screen
     * and services read.
     */
    private static final String P = "com.ixlerel.dev14664.app718152.";
    private static final String ID = "Audioplayer_1588505656_81e6b7365c";

    @Rule
    public final PlayerRig rig = new PlayerRig(2000);
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // Sets the size of every served track, which is why a downloaded file is later expected to
        // be exactly 100000 bytes long.
        rig.trackBytes = 100000;
        // The expected row titles are read from the same string array the screen lists, so the
        // assertions follow the resources rather than fixed text.
        titles = app.getResources().getStringArray(R.array.Audioplayer_1588505656_81e6b7365c_track_titles);
    }

    /**
     * A null bundle opens the screen with an empty intent, which is the plain navigation case with
     * no auto-play row.
     */
    private ActivityController<Audioplayer_1588505656_81e6b7365c> open(Bundle extras) throws Exception {
        return rig.open(Audioplayer_1588505656_81e6b7365c.class, extras == null ? new Intent() : new Intent().putExtras(extras));
    }

    /** Gives the open screen a playlist of these tracks the way its manager loads a saved one. */
    private void loadPlaylist(String[] files, String[] types) throws Exception {
        String[] texts = {"Stream", "Second", "Third"};
        // All three text arrays reuse the same titles, so a row's title and description are both
        // "Stream", "Second" or "Third".
        Playlist playlist = new Playlist.PlaylistBuilder(ID + "/playlist_2", "Test").addTracks(files, texts, texts, types).build();
        // Marks the playlist as belonging to this screen class, so the manager treats the saved
        // file as this screen's playlist.
        playlist.ownerClassName = P + ID;
        new Playlist.PlaylistStore(playlist).save(app, ID + "_playlist.json");
        app.startService(Audioplayer_1588505656_81e6b7365c_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        // Lets the manager's load finish and the screen refresh before the test reads any row.
        rig.run();
    }

    @Test
    public void openListsTheTracksAndATappedRowPlaysUnderTheControls() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        Audioplayer_1588505656_81e6b7365c screen = controller.get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // Until a row plays, the title shows the no-track string even though the list is already
        // filled.
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

        row(screen, 1).performClick();
        rig.run();
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[1], rig.audio.getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        // The total time comes from the played track's length and is shown as minutes and seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(row(screen, 1).isSelected());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Advancing the main looper by a second must move the seek bar by at least 1000, which
        // shows progress is polled while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("the seek bar moves", seekBar.getProgress() >= 1000);

        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        rig.click(screen, R.id.play);
        assertTrue(rig.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        rig.click(screen, R.id.next);
        assertEquals(titles[2], text(screen, R.id.track_title));
        // Two prev clicks from row 2 land on row 0, one step per click, and row selection follows
        // the service's current item.
        rig.click(screen, R.id.prev);
        rig.click(screen, R.id.prev);
        assertEquals(titles[0], rig.audio.getCurrentItem().title);
        assertTrue(row(screen, 0).isSelected());
        // A user-driven change to 1500 ms seeks the service to exactly 1500; the current time then
        // reads "0:01", so partial seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        rig.run();
        assertEquals(1500, rig.audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Recreating the activity must rebind to the running service without restarting or
        // stopping playback.
        screen = controller.recreate().get();
        rig.run();
        assertTrue("a rotation leaves playback on", rig.audio.isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        assertTrue(rig.audio.isStopped());
        // Stopping resets the shown position to the start.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenuReachTheServiceAndOutliveARestart() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        Audioplayer_1588505656_81e6b7365c screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The options menu omits refresh when the track list cannot be expanded.
        assertNull("the track list is not expandable", menu.findItem(R.id.refresh));
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click, with a
        // toast each time.
        for (int i = 0; i < 3; i++) {
            rig.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)), toasts);
        // After the cycle leaves repeat off, the menu sets single-track repeat; the row tap then
        // shows that both modes reach the service.
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        row(screen, 0).performClick();
        rig.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the title of the service's current item.
        assertEquals(app.getString(R.string.listening_to, rig.audio.getCurrentItem().title), share.getStringExtra(Intent.EXTRA_TEXT));

        // The screen is fully destroyed before reopening, so the checked menu items must come from
        // saved state, not from the old instance.
        controller.pause().stop().destroy();
        menu = shadowOf(open(null).get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 2);
        // The screen is closed again right away, yet the service keeps playing row 2. The
        // auto-play request is acted on once the service is bound and playback outlives the
        // screen.
        open(extras).pause().stop().destroy();
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[2], rig.audio.getCurrentItem().title);
        // Stops playback through the service's own stop action so the second case starts from a
        // stopped service.
        rig.audio.onStartCommand(new Intent(rig.audio.getStopAction()), 0, 1);

        // The manager is still loading when the screen opens: the row plays once the playlist arrives.
        new Playlist.PlaylistStore(rig.audio.getPlaylist()).save(app, ID + "_playlist.json");
        // Writing LOADING into the manager's preferences makes the screen believe a load is still
        // running, so it must defer the auto-play row.
        app.getSharedPreferences(P + ID + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        extras.putInt("AutoPlayTrack", 1);
        open(extras);
        // While the status says LOADING, the auto-play row is not played yet.
        assertTrue(rig.audio.isStopped());
        app.startService(Audioplayer_1588505656_81e6b7365c_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        rig.run();
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[1], rig.audio.getCurrentItem().title);
    }

    @Test
    public void anotherPlayersPlaybackStaysOffThisScreenUntilOneOfItsRowsIsTapped() throws Exception {
        Resources res = app.getResources();
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588506067_21b574e14a/playlist_4", "Other").addTracks(
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_files),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_titles),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_types)).build();
        // The service is first given another player's playlist and plays its row 1, so this screen
        // opens while foreign playback is running.
        rig.audio.setPlaylist(other);
        rig.audio.onStartCommand(new Intent(rig.audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        // Moving to the next track of the foreign playlist must not leak into this screen's
        // controls.
        rig.audio.onStartCommand(new Intent(rig.audio.getNextAction()), 0, 1);
        rig.run();
        assertSame(other, rig.audio.getPlaylist());
        assertTrue(rig.audio.isPlaying());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // With no track of its own playing, the screen keeps its seek bar disabled and its play
        // button shown.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertFalse(row(screen, 2).isSelected());

        row(screen, 2).performClick();
        rig.run();
        // Tapping a row replaces the service's playlist with this screen's playlist_2 before
        // playing.
        assertEquals(ID + "/playlist_2", rig.audio.getPlaylist().playlistId);
        assertEquals(titles[2], text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
    }

    /** Asks for a row's track info; returns the info dialog, null when none shows. */
    private Dialog trackInfo(Audioplayer_1588505656_81e6b7365c screen, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        screen.removeDialog(2);
        // Picks the track info entry from the row's context menu.
        rig.choose(screen, position, R.string.audio_context_menu_track_info);
        // Lets the background lookup finish so dialog 2 is either created or skipped.
        rig.run();
        // Returns null when the lookup failed and no info dialog was created.
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTagsAndComesBackAfterARotation() throws Exception {
        ActivityController<Audioplayer_1588505656_81e6b7365c> controller = open(null);
        loadPlaylist(new String[] {rig.base + "/;stream.mp3", "tone1.wav", rig.base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        // The status page holds the numbers inside HTML. As the next assertions show, 12 is the
        // listener count, 20 the peak, 100 the maximum, 8 the unique listeners, 128 the bitrate,
        // and the last field is the song.
        rig.statusPage = "<html><body>12,1,20,100,8,128,Song</body></html>";
        Dialog dialog = trackInfo(controller.get(), 0);
        // For a stream, the title section is the row title, a blank line, and the song from the
        // status page.
        assertEquals("Stream\n\nSong", section(dialog, R.id.title_text));
        assertEquals("Server is online\n12 listeners (8 unique)\nPeak: 20 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                section(dialog, R.id.shoutcast_text));
        // A stream row shows no tag sections, so the artist section is absent.
        assertNull(section(dialog, R.id.artist_text));

        // Every asset file descriptor is mapped to the key "asset", so metadata registered under
        // that key is what the asset row's retriever reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        dialog = trackInfo(controller.get(), 1);
        // The asset row keeps its row title and shows only the tags present; the missing album
        // leaves its section null.
        assertEquals("Second Asset artist null", section(dialog, R.id.title_text) + " " + section(dialog, R.id.artist_text)
                + " " + section(dialog, R.id.album_text));

        String url = rig.base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Turn 0 opens the dialog by a lookup; turn 1 reads the dialog re-shown after a recreate,
        // so both paths must give the same sections.
        for (int turn = 0; turn < 2; turn++) {
            dialog = turn == 0 ? trackInfo(controller.get(), 2) : ShadowDialog.getLatestDialog();
            // The title tag replaces the row title, the row description "Third" is still shown,
            // and there is no stream section for a web file.
            assertEquals("Tagged Artist Album 1999 Third null", section(dialog, R.id.title_text) + " " + section(dialog, R.id.artist_text)
                    + " " + section(dialog, R.id.album_text) + " " + section(dialog, R.id.year_text)
                    + " " + section(dialog, R.id.description_text) + " " + section(dialog, R.id.shoutcast_text));
            // Robolectric's ShadowActivity keeps shown dialogs itself: the framework's restore of dialog 2 is done by hand.
            controller.recreate().get().showDialog(2);
        }
    }

    @Test
    public void aFailedStreamLookupIsToldAndRememberedAndACancelledLookupShowsNothing() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        loadPlaylist(new String[] {rig.base + "/;stream.mp3", "tone1.wav", rig.base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        // A page with no number row counts as a failed status lookup.
        rig.statusPage = "<html><body><h1>Server administration</h1></body></html>";
        assertNull(trackInfo(screen, 0));
        // A failed lookup shows a toast instead of the info dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Even a readable page now gives no status section: the earlier failure is remembered and
        // the stream is not looked up again.
        rig.statusPage = "12,1,20,100,8,128,Song";
        Dialog dialog = trackInfo(screen, 0);
        // The dialog then falls back to the item's own title and description.
        assertEquals("Stream Stream null", section(dialog, R.id.title_text) + " " + section(dialog, R.id.description_text)
                + " " + section(dialog, R.id.shoutcast_text));

        screen.removeDialog(2);
        rig.choose(screen, 2, R.string.audio_context_menu_track_info);
        // Dialog 3 is cancelled before rig.run() lets the lookup finish, so the info dialog 2 must
        // never be created.
        shadowOf(screen).getDialogById(3).cancel();
        rig.run();
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void aRowBecomesTheRingtoneOnceWriteSettingsAndStorageAreGranted() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings access is denied at first, so choosing a sound must lead through the
        // dialog to the system settings screen.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        rig.choose(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent targets this app's own package.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        // The media row the test expects the sound to be inserted as, under the primary external
        // volume with id 1.
        Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);
        // Returning from settings with access now allowed resumes the pending ringtone request
        // without a second menu pick.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        rig.run();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The bytes written to the media row must equal the length of the asset being set.
        assertEquals(app.getAssets().openFd(ID + "/tone1.wav").getLength(), written.size());

        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        // Once both grants are in place, notification and alarm picks start the ringtone service
        // directly, carrying the item, the screen's folder and the sound type.
        for (int i = 0; i < 2; i++) {
            rig.choose(screen, 1, labels[i]);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals(ID, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void refusedStorageSetsNothingAndALiveStreamOrATabletIsToldWhy() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        rig.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        // Without storage permission, the alarm pick asks for it with request code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A later unrelated activity result must not revive the refused request.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        rig.run();
        assertNull("nothing set, nothing pending", shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadPlaylist(new String[] {rig.base + "/;stream.mp3", "tone1.wav", rig.base + "/song.mp3"}, new String[] {"stream", "asset", "url"});
        // A stream row cannot become a sound; the toast names the sound type that was asked for.
        rig.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // A device with no phone type has no ringtone, so the menu must leave out the ringtone
        // entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Passing 0 as the choice only reads the labels offered for row 1.
        assertFalse(rig.choose(screen, 1, 0).contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theRowMenuDownloadsATrackPlaysItFromItsFileAndDeletesIt() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        String song = rig.base + "/song.mp3";
        String other = rig.base + "/other.mp3";
        loadPlaylist(new String[] {song, "tone1.wav", other}, new String[] {"url", "asset", "url"});
        rig.choose(screen, 0, R.string.audio_context_menu_download);
        rig.run();
        // The cache keeps a file path per URI, so the test finds the downloaded file through the
        // cache service.
        File file = new File(rig.cache.getItemPath(song));
        assertEquals(100000, file.length());
        // Once the file is cached, the row menu offers deleting it, and playing the row uses the
        // local file.
        assertTrue(rig.choose(screen, 0, R.string.audio_context_menu_play).contains(app.getString(R.string.audio_context_menu_delete_cached_file)));
        rig.run();
        assertTrue(rig.audio.isPlaying());
        // The last source handed to the player must be the cached file rather than the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), rig.played.get(rig.played.size() - 1));

        rig.choose(screen, 0, R.string.audio_context_menu_delete_cached_file);
        rig.run();
        assertFalse(file.exists());
        // Deleting removes both the file on disk and the cache's record of it.
        assertFalse(rig.cache.isCached(song));

        // Download and play on an uncached row fetches it first and then plays it from the new
        // file.
        rig.choose(screen, 2, R.string.audio_context_menu_download_and_play);
        rig.run();
        assertEquals("Third", rig.audio.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(rig.cache.getItemPath(other)), rig.played.get(rig.played.size() - 1));
    }

    @Test
    public void cancelDownloadStopsTheRunningAndAWaitingDownloadAndTheRestOfTheQueueIsFetched() throws Exception {
        Audioplayer_1588505656_81e6b7365c screen = open(null).get();
        String[] uris = {rig.base + "/slow.mp3", rig.base + "/a.mp3", rig.base + "/b.mp3"};
        loadPlaylist(uris, new String[] {"url", "url", "url"});
        // The downloader's worker waits on /slow.mp3 meanwhile, so run(false) hands the intents over without waiting.
        for (int row = 0; row < 3; row++) {
            rig.choose(screen, row, R.string.audio_context_menu_download);
            rig.run(false);
        }
        // Waits until the server has received the request for the slow track, so the first
        // download is really running before any cancel.
        assertTrue(rig.requested.await(10, TimeUnit.SECONDS));
        // Had the first cancel stopped the downloader, the second would reach a new one, the queue gone, as on a device.
        for (int row = 0; row < 2; row++) {
            // Row 0 is the running download and row 1 is still queued; both are cancelled while
            // the worker is blocked.
            rig.choose(screen, row, R.string.audio_context_menu_cancel_download);
            rig.run(false);
        }
        // Releasing the slow response lets the worker go on; the cancelled items must end
        // CANCELLED with no file left.
        rig.release.countDown();
        rig.run();
        for (int row = 0; row < 2; row++) {
            assertEquals(CacheItem.CacheState.CANCELLED, rig.cache.getItem(uris[row]).state);
            assertFalse(new File(rig.cache.getItemPath(uris[row])).exists());
        }
        // The third, uncancelled download must still complete after the cancels.
        assertTrue(rig.cache.isCached(uris[2]));
        // When the queue is done, the download notification is removed.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }
}
