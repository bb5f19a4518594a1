/*
 * Drives the player screen end to end under Robolectric, with a screen height of 900dp. Each test
 * opens the screen through the rig, then acts on its rows, buttons, options menu, row menus and
 * dialogs. After each action it calls rig.run and checks the rig's audio service, its download
 * cache, the system sound settings, the latest toast or the latest dialog. The rig is a JUnit
 * rule, so a fresh rig exists before setUp runs. It holds the audio service, the cache, the
 * loopback base address and status page, and the list of data sources the player was given. Tests
 * that need web rows call open first and loadWebPlaylist second.
 */
package com.ixlerel.dev14664.app718152;

import static com.ixlerel.dev14664.app718152.PlayerRig.row;
import static com.ixlerel.dev14664.app718152.PlayerRig.section;
import static com.ixlerel.dev14664.app718152.PlayerRig.text;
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
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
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
    /**
     * Package prefix that the service and ringtone extras are keyed under, e.g. P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.ixlerel.dev14664.app718152.";
    /**
     * The screen's id, used three ways: as the prefix of its playlist id, as the asset folder
     * holding tone1.wav, and as the expected AUDIO_FOLDER extra.
     */
    private static final String ID = "Audioplayer_1588505450_df80bbf0c3";

    @Rule
    public final PlayerRig rig = new PlayerRig(2000);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity or save its state; after recreate the test must
     * fetch the new instance through controller.get.
     */
    private ActivityController<Audioplayer_1588505450_df80bbf0c3> controller;
    private Audioplayer_1588505450_df80bbf0c3 screen;
    /**
     * Resource titles in row order; row i is expected to show titles[i].
     */
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // The comma list that the first track-info test reads back as 5 listeners, peak 9, maximum
        // 50, 4 unique, 128 kbps and song "Song A"; tests that swap in another page set this back
        // themselves.
        rig.statusPage = "5,1,9,50,4,128,Song A";
        titles = app.getResources().getStringArray(R.array.Audioplayer_1588505450_df80bbf0c3_track_titles);
    }

    /**
     * Every test opens the screen through here or the overload below, so screen always points at
     * the live activity.
     */
    private void open(Intent intent) throws Exception {
        controller = rig.open(Audioplayer_1588505450_df80bbf0c3.class, intent);
        screen = controller.get();
    }

    private void open() throws Exception {
        // An intent without an AutoPlayTrack extra, so opening starts no playback.
        open(new Intent());
    }

    /** Gives the screen a playlist of a live stream, a web track, a slow web track and an asset, as its manager loads one. */
    private void loadWebPlaylist() throws Exception {
        // The four arrays are parallel: index i of files, titles, descriptions and types makes row
        // i. Row 0 is the live stream "Radio", row 1 the web track "Song", row 2 the slow web
        // track and row 3 the asset "Tone".
        Playlist web = new Playlist.PlaylistBuilder(ID + "/playlist_1", "Day").addTracks(
                new String[] {rig.base + "/;stream", rig.base + "/song.mp3", rig.base + "/slow.mp3", "tone1.wav"},
                new String[] {"Radio", "Song", "Slow song", "Tone"},
                new String[] {"Live", "Web", "Slow", "Asset"},
                new String[] {"stream", "url", "url", "asset"}).build();
        // The playlist is saved first, because the manager's load intent names only the file
        // "web.json" and reads it back from there.
        new Playlist.PlaylistStore(web).save(app, "web.json");
        app.startService(Audioplayer_1588505450_df80bbf0c3_PlaylistManager.createLoadIntent(app, "web.json"));
        // Lets the load finish so the four new rows exist before a test long-presses one of them.
        rig.run();
    }

    private void rowMenu(int position, int label) throws Exception {
        // Waits for background workers by default; only the cancel test passes false, so the slow
        // download is still running when it cancels.
        rowMenu(position, label, true);
    }

    /** Long-presses a row, picks the row-menu item with that label and runs what that starts. */
    private void rowMenu(int position, int label, boolean waitForWorkers) throws Exception {
        rig.choose(screen, position, label);
        rig.run(waitForWorkers);
    }

    private String dialogText(int id) {
        // Text of the section with that id in the latest dialog; the tests expect null when a
        // section is hidden, e.g. an empty album.
        return section(ShadowDialog.getLatestDialog(), id);
    }

    /** Robolectric's showDialog prepares a dialog only when it creates it (Android does on every show): drop it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // 2 is the id the screen shows track info under, as the rotation test's showDialog(2)
        // bears out; removing it makes the next lookup build a new dialog with new content.
        screen.removeDialog(2);
    }

    private String toast() {
        // Reads whichever toast came last, so an assertion can pass on an older toast when the
        // action under test shows none.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openListsTheTracksAndTheControlsDriveTheService() throws Exception {
        open();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays, the header shows the no-track text rather than a title.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        // Tapping a row starts that track in the bound service; the asserts only hold after
        // rig.run.
        row(screen, 1).performClick();
        rig.run();
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[1], text(screen, R.id.track_title));
        // The total time is shown as minutes:seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(row(screen, 1).isSelected());
        assertFalse(row(screen, 0).isSelected());

        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        rig.click(screen, R.id.play);
        assertTrue(rig.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        rig.click(screen, R.id.next);
        assertEquals(titles[2], text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
        rig.click(screen, R.id.prev);
        // Two presses of prev from row 2 step 2 → 1 → 0.
        rig.click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, which the screen takes as a seek to 1500
        // ms; 1.5 s is then shown truncated to whole seconds as "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        rig.run();
        assertEquals(1500, rig.audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Stop comes from the options menu rather than a button; afterwards the play button is
        // back in view.
        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        assertTrue(rig.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowAndAreKeptAndTheOptionsMenuFollowsThem() throws Exception {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        // Shuffle off is tinted differently from the play button; once it is on, it shares the
        // play button's tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Repeat cycles single → all → off → single. Off and all use the same icon, so for those
        // two states only the toast tells them apart.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
        for (int i = 0; i < toasts.length; i++) {
            rig.click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), toast());
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // After recreate, the modes come back from storage; the repeat icon matches the loop's
        // fourth click, repeat single.
        controller.recreate();
        screen = controller.get();
        rig.run();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu is built by hand and run through both create and prepare, since the checked
        // items follow the current modes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull("not expandable: no refresh", menu.findItem(R.id.refresh));

        // The menu choices reach the service: once row 2 plays, shuffle off shows as SEQUENTIAL
        // and repeat all as ALL_TRACKS.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        row(screen, 2).performClick();
        rig.run();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());

        // Share sends a text naming the track now playing, titles[2].
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() throws Exception {
        // No rig.run is needed here: the asked-for row is already playing once open returns.
        open(new Intent(app, Audioplayer_1588505450_df80bbf0c3.class).putExtra("AutoPlayTrack", 2));
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[2], rig.audio.getNowPlayingText());
        assertTrue(row(screen, 2).isSelected());
    }

    @Test
    public void anotherPlayersPlaybackStaysOffThisScreenUntilARowIsTapped() throws Exception {
        // A playlist from a different screen, built from that screen's four parallel resource
        // arrays.
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588504968_44a1964cb4/playlist_1", "Morning").addTracks(
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_files),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_titles),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_descriptions),
                app.getResources().getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_types)).build();
        rig.audio.setPlaylist(other);
        // Starts the other playlist's first track through the service's own start command, before
        // this screen exists.
        rig.audio.onStartCommand(new Intent(rig.audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        open();
        // Pausing after the screen opens must not pull the other playlist into it; because its
        // playlist id differs, the screen shows no track, no selected row and a disabled seek bar.
        rig.audio.onStartCommand(new Intent(rig.audio.getPauseAction()), 0, 1);
        rig.run();
        assertTrue(rig.audio.isPaused());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertFalse(row(screen, 0).isSelected());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        // Tapping a row replaces the service's playlist with this screen's playlist and plays that
        // row.
        row(screen, 0).performClick();
        rig.run();
        assertEquals(ID + "/playlist_1", rig.audio.getPlaylist().playlistId);
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertTrue(row(screen, 0).isSelected());
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsServerStatusOrOnceFailedItsOwnFields() throws Exception {
        open();
        loadWebPlaylist();
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The title section joins the track title, a blank line and the song named on the status
        // page.
        assertEquals("Radio\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Server is online\n5 listeners (4 unique)\nPeak: 9 listeners\nMaximum: 50 listeners\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        // A page that is not the comma list makes the lookup fail.
        rig.statusPage = "<html><body>Administration</body></html>";
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        // On failure no info dialog is built, so the progress dialog is still the latest dialog.
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Saved state no longer marks a lookup in progress, so a recreate would not resume it.
        assertFalse("the failed lookup is over", state.containsKey("GettingTrackInfo"));

        // With a valid page back, the row still falls back to the track's own title and
        // description: no status section, description "Live".
        rig.statusPage = "5,1,9,50,4,128,Song A";
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Live", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOnWebAndAssetRowsShowsTheTagsAndSurvivesARotation() throws Exception {
        open();
        loadWebPlaylist();
        // Tags are registered against the web track's URL, which is the source the lookup opens
        // for a url row.
        ShadowMediaMetadataRetriever.addMetadata(rig.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(rig.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(rig.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        rowMenu(1, R.string.audio_context_menu_track_info);
        // The four sections are joined with spaces so one assertion checks them all.
        assertEquals("Song Ann Days 2001", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text) + " "
                + dialogText(R.id.album_text) + " " + dialogText(R.id.year_text));

        controller.recreate();
        screen = controller.get();
        rig.run();
        // Robolectric's showDialog keeps no managed dialogs to restore, so the test shows it as the framework would.
        screen.showDialog(2);
        assertEquals("Song Ann 2001", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text) + " " + dialogText(R.id.year_text));
        closeInfo();

        // Every file descriptor maps to the key "asset", so tags registered under that key reach
        // the retriever when it opens the asset row by descriptor.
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
        // Lookups are queued in the list instead of run, so the progress dialog can be cancelled
        // while its lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        rig.run();
        // The held lookup runs only after the cancel; no dialog follows it, so the cancelled
        // result is dropped.
        lookups.get(0).run();
        rig.run();
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void eachSoundIsSetFromAnAssetRow() throws Exception {
        // With write-settings allowed and storage granted, setting a sound needs no prompt.
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        // The asset's raw bytes, read one at a time, to compare with what gets stored.
        try (InputStream in = app.getAssets().open(ID + "/tone1.wav")) {
            for (int b; (b = in.read()) != -1; ) {
                tone.write(b);
            }
        }
        open();
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Each set is expected to add a new media row, numbered 1, 2, 3 in order: ringtone,
            // then notification, then alarm.
            Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Bytes written to that URI land in written, so the copy can be compared with the
            // asset.
            shadowOf(app.getContentResolver()).registerOutputStream(stored, written);
            rowMenu(0, labels[i]);
            assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(tone.toByteArray(), written.toByteArray());
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForItThenSetsTheSound() throws Exception {
        // Write-settings denied: choosing a sound makes the screen ask first through a dialog.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.run();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the permission now allowed, the result starts the set-ringtone service with the
        // pending request: row 1's item, the screen's folder and the alarm type.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(ID, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedStorageALiveStreamAndATabletSetNothing() throws Exception {
        // Storage is not granted this time, so choosing a sound makes the screen request it.
        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        open();
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The denial is passed in under the request code the screen itself used.
        screen.onRequestPermissionsResult(code, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull("the pending request is cleared", shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Storage is granted now, but the live stream row still refuses, and the toast names the
        // sound type.
        loadWebPlaylist();
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), toast());

        // With no phone radio, the asset row's menu drops the ringtone item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rig.rowMenu(screen, 3).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // None of the refused attempts changed the default notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadedRowsPlayFromTheirFileUntilTheFileIsDeleted() throws Exception {
        open();
        loadWebPlaylist();
        String uri = rig.base + "/song.mp3";
        // Downloading stores the full 1000-byte body at the cache's path for that URL and marks it
        // cached.
        rowMenu(1, R.string.audio_context_menu_download);
        File file = new File(rig.cache.getItemPath(uri));
        assertEquals(1000, file.length());
        assertTrue(rig.cache.isCached(uri));

        row(screen, 1).performClick();
        rig.run();
        assertTrue(rig.audio.isPlaying());
        // A cached row plays from its local file rather than its URL; the last recorded source
        // shows this.
        assertEquals(DataSource.toDataSource(file.getPath()), rig.played.get(rig.played.size() - 1));

        // Playback is stopped before the cached file is deleted.
        rowMenu(1, R.string.audio_context_menu_stop);
        rowMenu(1, R.string.audio_context_menu_delete_cached_file);
        assertFalse(file.exists());
        assertFalse(rig.cache.isCached(uri));
        rowMenu(1, R.string.audio_context_menu_play);
        // Once the file is gone, the row plays from its URL again.
        assertEquals(DataSource.toDataSource(uri), rig.played.get(rig.played.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() throws Exception {
        open();
        loadWebPlaylist();
        // One menu item downloads the track, then plays the stored file under the row's title.
        rowMenu(1, R.string.audio_context_menu_download_and_play);
        String path = rig.cache.getItemPath(rig.base + "/song.mp3");
        assertTrue(new File(path).isFile());
        assertTrue(rig.audio.isPlaying());
        assertEquals("Song", rig.audio.getNowPlayingText());
        assertEquals(DataSource.toDataSource(path), rig.played.get(rig.played.size() - 1));
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws Exception {
        open();
        loadWebPlaylist();
        String uri = rig.base + "/slow.mp3";
        // Workers are not awaited, because the slow download would block.
        rowMenu(2, R.string.audio_context_menu_download, false);
        // Waits until the server has received the download request, so the cancel arrives
        // mid-transfer.
        assertTrue(rig.requested.await(10, TimeUnit.SECONDS));
        rowMenu(2, R.string.audio_context_menu_cancel_download, false);
        // Lets the server go on; the download has already been cancelled by this point.
        rig.release.countDown();
        rig.run();
        // The cancelled item keeps a CANCELLED state and leaves no file behind.
        assertEquals(CacheItem.CacheState.CANCELLED, rig.cache.getItem(uri).state);
        assertFalse(rig.cache.isCached(uri));
        assertFalse(new File(rig.cache.getItemPath(uri)).exists());
    }
}
