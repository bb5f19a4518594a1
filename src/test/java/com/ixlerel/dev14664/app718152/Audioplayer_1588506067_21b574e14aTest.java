/*
 * Drives the player screen under Robolectric through the shared PlayerRig rule, which supplies
 * three-second tracks, the bound AudioService and AudioCacheService, and a loopback server for web
 * rows. Each test opens the screen with open() and acts on rows, buttons, the options menu or a
 * row's long-press menu. It then calls rig.run() or rig.idle() so that service starts, queued
 * background tasks and the main looper settle before it checks the screen and rig.audio or
 * rig.cache. Tests that need web rows first give AudioService a playlist of stream, url and asset
 * tracks, which the reopened screen then shows. The info helpers tell the lookup's progress dialog
 * (id 3) apart from the info dialog (id 2).
 */
package com.ixlerel.dev14664.app718152;

import static com.ixlerel.dev14664.app718152.PlayerRig.row;
import static com.ixlerel.dev14664.app718152.PlayerRig.section;
import static com.ixlerel.dev14664.app718152.PlayerRig.text;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1588506067_21b574e14a as the navigation starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all four rows in view
public class Audioplayer_1588506067_21b574e14aTest {

    /**
     * The app's package with a trailing dot. It prefixes intent extra names, and with the dot cut
     * off it gives the package expected in the settings URI.
     */
    private static final String P = "com.ixlerel.dev14664.app718152.";
    /**
     * The id given to the playlist in openWithWebRows; the tests then expect the screen to show
     * those four rows instead of its resource titles.
     */
    private static final String ID = "Audioplayer_1588506067_21b574e14a/playlist_4";

    /**
     * Every track lasts 3000 ms, which is where the expected total of 0:03, the seekbar maximum of
     * 3000 and the 3001 ms completion wait come from.
     */
    @Rule
    public final PlayerRig rig = new PlayerRig(3000);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can destroy or recreate the same screen it opened.
     */
    private ActivityController<Audioplayer_1588506067_21b574e14a> controller;

    /** The screen as the navigation starts it. */
    private Audioplayer_1588506067_21b574e14a open() throws Exception {
        // rig.open records the controller for teardown and runs the service starts the screen
        // made, so playback is bound before the test acts.
        controller = rig.open(Audioplayer_1588506067_21b574e14a.class, new Intent());
        return controller.get();
    }

    private String[] titles() {
        // Expected row titles come from the screen's own string array, so the checks follow the
        // resources rather than fixed text.
        return app.getResources().getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_titles);
    }

    @Test
    public void opensWithTheTracksAndNoTrack() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        for (int i = 0; i < 3; i++) {
            // Only the first three rows are checked, and row() finds only rows that are laid out,
            // which is why the class asks for an 800dp-high screen.
            assertEquals(titles()[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before any row is tapped, no track is loaded: the title shows no_track and the seekbar
        // stays disabled.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        // The click only queues a start of AudioService, and run() hands that start to the rig's
        // instance.
        row(screen, 1).performClick();
        rig.run();
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles()[1], text(screen, R.id.track_title));
        // 3000 ms is formatted as minutes:seconds, giving 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        assertTrue(row(screen, 1).isSelected());
        assertFalse(row(screen, 0).isSelected());

        // Calls the screen's own listener as a user drag to 1500 of 3000; idle() then lets the
        // seek reach the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        rig.idle();
        // Integer division accepts any position from 1500 to 2999, not only exactly 1500.
        assertEquals(1, rig.audio.getCurrentPosition() / 1500);
        // 1500 ms shows as 0:01 because partial seconds are dropped.
        assertEquals("0:01", text(screen, R.id.time_current));

        // Pause and play swap which button is visible, and each click runs the service start it
        // makes.
        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        rig.click(screen, R.id.play);
        assertTrue(rig.audio.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Next moves the selection and the title to row 2, and prev returns to row 1 with playback
        // still running.
        rig.click(screen, R.id.next);
        assertEquals(titles()[2], text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
        rig.click(screen, R.id.prev);
        assertEquals(titles()[1], text(screen, R.id.track_title));
        assertTrue(rig.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatToastAndKeepTheirIconsAcrossARestart() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        // The first shuffle click turns shuffle on and says so in a toast.
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        // Four repeat clicks walk the cycle current, all, off and back to current, so the mode
        // ends on repeating one track.
        for (int i = 0; i < 4; i++) {
            rig.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[" + screen.getString(R.string.repeating_current_song) + ", " + screen.getString(R.string.repeating_all_songs)
                + ", " + screen.getString(R.string.repeat_is_off) + ", " + screen.getString(R.string.repeating_current_song) + "]",
                toasts.toString());
        // A full teardown means the reopened screen is a new instance, so whatever the icons show
        // below has outlived the old one.
        controller.pause().stop().destroy();

        screen = open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // The repeat icon must be the repeat-one drawable, matching the last state of the cycle.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Both mode indicators must carry the same colour filter as the play button after the
        // restart.
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Repeating one track, the service plays the same row again at its end.
        row(screen, 0).performClick();
        rig.run();
        // Moves the main looper clock one millisecond past the 3000 ms track, so its end is
        // reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        assertTrue(rig.audio.isPlaying());
        // Still on row 0, and the media player was given a source twice: the first play and the
        // repeat.
        assertEquals(0, rig.audio.getPlaylist().getCurrentIndex());
        assertEquals(2, rig.played.size());
    }

    @Test
    public void theOptionsMenuSharesStopsAndChecksTheModes() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 1).performClick();
        rig.run();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // This screen's options menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is listening_to formatted with the current row's title.
        assertEquals(screen.getString(R.string.listening_to, titles()[1]), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Called by hand on the same Menu so that its checked states show the modes just picked.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The menu picks must reach the service as well as the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        // Stopping shows play again and resets the current time to 0:00.
        assertTrue(rig.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void rotatingWhilePlayingKeepsPlaybackAndTheScreen() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 2).performClick();
        rig.run();
        // The controller recreates the activity; idle() lets the new instance bind, and
        // controller.get() then returns it.
        controller.recreate();
        rig.idle();
        screen = controller.get();
        // The new instance must take the track, total time, pause button and selected row from the
        // service that kept playing.
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles()[2], text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 2).isSelected());
    }

    @Test
    public void comingBackFromTheNavigationAttachesToThePlayingService() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = open();
        row(screen, 0).performClick();
        rig.run();
        // navigate() stops this screen, as a device would, and opens the website screen from the
        // navigation list.
        Activity website = rig.navigate(screen, screen.getString(R.string.Website_1588506499_5bd5a53d7e_activity_title));
        // Going back opens a new player instance through the navigation, found by its title, which
        // must attach to the service that is still playing.
        screen = (Audioplayer_1588506067_21b574e14a) rig.navigate(website, PlayerRig.title(screen));
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles()[0], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 0).isSelected());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    /** The screen showing a playlist of its id with a live stream, a web file and an asset, handed over by the service. */
    private Audioplayer_1588506067_21b574e14a openWithWebRows() throws Exception {
        // The four rows are, in order, a live stream, a web file, the asset tone1.wav and the held
        // /slow.mp3. Titles, descriptions and types run in parallel arrays.
        rig.audio.setPlaylist(new Playlist.PlaylistBuilder(ID, "Web").addTracks(
                new String[] {rig.base + "/;stream.mp3", rig.base + "/song.mp3", "tone1.wav", rig.base + "/slow.mp3"},
                new String[] {"Radio", "Song", "Tone", "Slow"}, new String[] {"Live", "", "", ""},
                new String[] {"stream", "url", "asset", "url"}).build());
        return open();
    }

    /** The text of a section of the shown info dialog, null when the section is hidden. */
    private static String info(Activity screen, int id) {
        // Id 2 is the info dialog; a hidden section reads as null.
        return section(shadowOf(screen).getDialogById(2), id);
    }

    /** Picks "Track info" on the row; Robolectric's removeDialog keeps no dialogs, so the info dialog is told by its id. */
    private boolean trackInfo(Activity screen, int position) {
        // The pick queues the lookup, and idle() runs it. The result is true only when the
        // progress dialog (id 3) is gone and the info dialog (id 2) is up; a failed lookup gives
        // false.
        rig.choose(screen, position, R.string.audio_context_menu_track_info);
        rig.idle();
        return shadowOf(screen).getDialogById(3) == null && shadowOf(screen).getDialogById(2) != null;
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheServerStatusAndAFailedLookupIsRemembered() throws Exception {
        // Comma-separated fields served at /7.html. Per the checks below they give 12 and 8 for
        // current listeners, 20 peak, 100 max, a bitrate of 128 and the song title, and the screen
        // is expected to show online.
        rig.statusPage = "12,1,20,100,8,128,Now Playing";
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        assertTrue(trackInfo(screen, 0));
        // The title section joins its lines with the platform separator.
        String sep = System.getProperty("line.separator");
        // The row's title, a blank line, then the current song from the status page.
        assertEquals("Radio" + sep + sep + "Now Playing", info(screen, R.id.title_text));
        assertEquals(String.join(sep, screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 8), screen.getString(R.string.metadata_peak_listeners, 20),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)),
                info(screen, R.id.shoutcast_text));
        // The description comes from the playlist, and a stream has no artist section.
        assertEquals("Live", info(screen, R.id.description_text));
        assertNull(info(screen, R.id.artist_text));
        shadowOf(screen).getDialogById(2).cancel();
        // Removed so that the next getDialogById(2) returns a new dialog rather than this one.
        screen.removeDialog(2); // so that the next one is told apart

        // A page without the comma fields makes the status lookup fail.
        rig.statusPage = "<html><body>Server administration</body></html>";
        assertFalse(trackInfo(screen, 0));
        assertNull(shadowOf(screen).getDialogById(3));
        // A failed lookup leaves no dialog and shows the unable_to_get_track_info toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The next pick shows info without a status section, and only two pages were ever served,
        // so the failure is remembered and no third request is made.
        assertTrue(trackInfo(screen, 0));
        assertEquals("Radio", info(screen, R.id.title_text));
        assertNull(info(screen, R.id.shoutcast_text));
        assertEquals(2, rig.statusLookups.size());
    }

    @Test
    public void trackInfoOnAWebFileAndAnAssetShowsTheirTags() throws Exception {
        String song = rig.base + "/song.mp3";
        // Tags are registered under the web file's URL, the data source the retriever is given for
        // that row.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Every asset descriptor stands for the one asset row here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();

        assertTrue(trackInfo(screen, 1));
        // null marks a hidden section. The web file shows title, artist and year, with no album
        // and no stream status.
        assertEquals("Tagged Artist null 2001 null", info(screen, R.id.title_text) + " " + info(screen, R.id.artist_text) + " "
                + info(screen, R.id.album_text) + " " + info(screen, R.id.year_text) + " " + info(screen, R.id.shoutcast_text));
        // Removed so that the asset row's dialog is a new one.
        screen.removeDialog(2);
        assertTrue(trackInfo(screen, 2));
        // The asset shows its tagged title and album, with artist and year hidden.
        assertEquals("Tone tag null Album null", info(screen, R.id.title_text) + " " + info(screen, R.id.artist_text) + " "
                + info(screen, R.id.album_text) + " " + info(screen, R.id.year_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        // choose() does not run the queued lookup, so the progress dialog with id 3 is still up.
        rig.choose(screen, 1, R.string.audio_context_menu_track_info);
        // Cancelled before the lookup task has run.
        shadowOf(screen).getDialogById(3).cancel();
        // Running the task afterwards must show neither dialog nor a failure toast.
        rig.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInfoDialogShowsAgainAfterARotation() throws Exception {
        // The file gets an artist tag but no title tag.
        ShadowMediaMetadataRetriever.addMetadata(rig.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        assertTrue(trackInfo(screen, 1));
        // The lookup has finished before the recreate, so the new instance must rebuild dialog 2
        // from what it kept.
        controller.recreate();
        rig.idle();
        screen = controller.get();
        // Android shows the managed dialog again on its own; Robolectric keeps no managed dialogs.
        screen.showDialog(2);
        assertEquals("Artist", info(screen, R.id.artist_text));
        assertEquals("the row's title, as the file has none", "Song", info(screen, R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheRowsTrack() throws Exception {
        // With both permissions present, each pick goes straight to setting the sound.
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = open();
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // The i-th pick is expected to insert MediaStore row i + 1; for example, pick 0 gives
            // the row ending in /1.
            Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Captures the bytes the app writes into that row.
            shadowOf(app.getContentResolver()).registerOutputStream(row, written);
            rig.choose(screen, i, labels[i]);
            rig.run();
            // The default for the sound type must now point to the inserted row.
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            try (InputStream track = app.getAssets().open("Audioplayer_1588506067_21b574e14a/tone" + (i + 1) + ".wav")) {
                // The asset stream's available() is compared with the written length: the whole
                // toneN.wav must be copied.
                assertEquals(track.available(), written.size());
            }
        }
    }

    /** The SetRingtoneService start the screen asked for, as its sound type; -1 for none. */
    private int requestedSound() {
        // Each call consumes the started-service queue up to and including the first
        // SetRingtoneService start, skipping other starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // The extra name is the package prefix plus the service's key.
                return intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1);
            }
        }
        return -1;
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForThemAndGoesOn() throws Exception {
        // MODE_ERRORED makes Settings.System.canWrite report false.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = open();
        rig.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        rig.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        // Nothing is set while the permission is being asked for.
        assertEquals(-1, requestedSound());
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once writing is allowed and the settings screen returns, the pending request goes on
        // with the type picked earlier, notification.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, requestedSound());
    }

    @Test
    public void aRefusedStoragePermissionSetsNothingAndClearsTheRequest() throws Exception {
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        Audioplayer_1588506067_21b574e14a screen = open();
        rig.choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        rig.idle();
        // The missing storage permission is requested with code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Granting later and sending an unrelated activity result must start nothing, so the
        // denial cleared the pending request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(-1, requestedSound());
    }

    @Test
    public void aLiveStreamGetsItsToastAndATabletNoRingtoneItem() throws Exception {
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        rig.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        rig.idle();
        // A live stream cannot become a sound, and the toast names the kind asked for, here the
        // alarm sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone type, the row menu must leave out the ringtone item.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rig.rowMenu(screen, 2).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertEquals(-1, requestedSound());
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletes() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        String song = rig.base + "/song.mp3";
        String slow = rig.base + "/slow.mp3";
        String download = screen.getString(R.string.audio_context_menu_download);
        // The stream and asset rows offer no download.
        assertFalse(rig.rowMenu(screen, 0).contains(download));
        assertFalse(rig.rowMenu(screen, 2).contains(download));
        rig.choose(screen, 1, R.string.audio_context_menu_download);
        rig.run();
        File file = new File(rig.cache.getItemPath(song));
        // The server sends trackBytes, 1000 zero bytes, for every track but slow.mp3.
        assertEquals(1000, file.length());
        assertTrue(rig.cache.isCached(song));
        // Once cached, the row offers play instead of download.
        List<String> cached = rig.rowMenu(screen, 1);
        assertFalse(cached.contains(download));
        assertTrue(cached.contains(screen.getString(R.string.audio_context_menu_play)));

        rig.choose(screen, 3, R.string.audio_context_menu_download);
        // run(false) does not wait on the IntentService worker, which is blocked reading slow.mp3;
        // the latch shows that the server has sent its headers.
        rig.run(false);
        assertTrue(rig.requested.await(10, TimeUnit.SECONDS));
        rig.choose(screen, 3, R.string.audio_context_menu_cancel_download);
        // The cancel is handed over while the body is still held; release then lets the server go
        // on, and run() waits for the worker to end.
        rig.run(false);
        rig.release.countDown();
        rig.run();
        // A cancelled download is marked CANCELLED, loses its partial file and offers download
        // again.
        assertEquals(CacheItem.CacheState.CANCELLED, rig.cache.getItem(slow).state);
        assertFalse(new File(rig.cache.getItemPath(slow)).exists());
        assertTrue(rig.rowMenu(screen, 3).contains(download));

        rig.choose(screen, 1, R.string.audio_context_menu_delete_cached_file);
        rig.run();
        // Deleting the cached file removes it from disk and from the cache.
        assertFalse(file.exists());
        assertFalse(rig.cache.isCached(song));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFileAndACachedRowPlaysFromItsFile() throws Exception {
        Audioplayer_1588506067_21b574e14a screen = openWithWebRows();
        rig.choose(screen, 1, R.string.audio_context_menu_download_and_play);
        rig.run();
        DataSource file = DataSource.toDataSource(rig.cache.getItemPath(rig.base + "/song.mp3"));
        assertTrue(rig.audio.isPlaying());
        assertEquals("Song", text(screen, R.id.track_title));
        // The player was given only the stored file, never the URL.
        assertEquals(Collections.singletonList(file), rig.played);

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        rig.choose(screen, 1, R.string.audio_context_menu_play);
        rig.run();
        assertTrue(rig.audio.isPlaying());
        // After a stop, playing the cached row uses the same stored file again.
        assertEquals(Arrays.asList(file, file), rig.played);
    }
}
