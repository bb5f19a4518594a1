/*
 * Tests the player screen Audioplayer_1588504968_44a1964cb4 through the PlayerRig rule, which
 * opens the activity with its services bound. The rig exposes the audio and cache services, a
 * server base URL, a stream status page to answer with, and the sources played. Each test taps
 * views, menu items or the items of a row's context menu, then calls rig.run and checks the
 * services, the views, dialogs and toasts. Context menus are built as a long press builds them,
 * and their items are picked by group id.
 */
package com.ixlerel.dev14664.app718152;

import static com.ixlerel.dev14664.app718152.PlayerRig.row;
import static com.ixlerel.dev14664.app718152.PlayerRig.section;
import static com.ixlerel.dev14664.app718152.PlayerRig.shown;
import static com.ixlerel.dev14664.app718152.PlayerRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen Audioplayer_1588504968_44a1964cb4 (the app's launcher) as the navigation starts it, its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588504968_44a1964cb4Test {
    private static final String ID = "Audioplayer_1588504968_44a1964cb4";

    @Rule
    public final PlayerRig rig = new PlayerRig(2000);
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audioplayer_1588504968_44a1964cb4> controller;
    private Audioplayer_1588504968_44a1964cb4 screen;

    /** Starts the screen with the intent the navigation sends, plus the extras given. */
    private void open(Intent intent) throws Exception {
        controller = rig.open(Audioplayer_1588504968_44a1964cb4.class, intent);
        screen = controller.get();
    }

    /** Gives the screen a playlist of a live stream, a web file and an asset, through its manager's load. */
    private void loadStreamUrlAndAsset() throws Exception {
        // Three tracks, one each of the stream, url and asset types, with titles "Radio", "Song"
        // and "Tone".
        Playlist list = new Playlist.PlaylistBuilder(ID + "/playlist_0", "Mixed").addTracks(
                new String[] {rig.base + "/;stream.mp3", rig.base + "/song.mp3", "tone1.wav"}, new String[] {"Radio", "Song", "Tone"},
                new String[] {"Live", "A file", "An asset"}, new String[] {"stream", "url", "asset"}).build();
        // The playlist is saved as JSON under the player's file name; the manager's load intent
        // reads it, and rig.run runs that load.
        new Playlist.PlaylistStore(list).save(app, ID + "_playlist.json");
        app.startService(Audioplayer_1588504968_44a1964cb4_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        rig.run();
    }

    /** The row's context menu as a long press builds it: its item of the group, null when it offers none. */
    private MenuItem rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu calls the row's menu listeners, which fill the menu just as a long
        // press would.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, so a group offering several items yields only
            // the first.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private List<Intent> choose(int position, int group) throws Exception {
        screen.onContextItemSelected(rowMenu(position, group));
        // Returns what rig.run returns; the cancel test reads the action and extra of its first
        // intent.
        return rig.run();
    }

    @Test
    public void opensWithItsTracksAndTheTappedRowPlaysUnderTheControls() throws Exception {
        open(new Intent());
        assertEquals("Morning tone E4", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));

        row(screen, 1).performClick();
        rig.run();
        assertTrue(rig.audio.isPlaying());
        assertEquals(ID + "/playlist_0", rig.audio.getPlaylist().playlistId);
        assertEquals("Morning tone E4", text(screen, R.id.track_title));
        // The total time shows the 2000 ms track as "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // Only the playing row is marked selected.
        assertTrue(row(screen, 1).isSelected() && !row(screen, 0).isSelected());

        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused() && shown(screen, R.id.play));
        rig.click(screen, R.id.play);
        assertTrue(rig.audio.isPlaying());
        rig.click(screen, R.id.next);
        assertEquals("Morning tone G4", text(screen, R.id.track_title));
        assertTrue(row(screen, 2).isSelected());
        rig.click(screen, R.id.prev);
        assertEquals(1, rig.audio.getPlaylist().getCurrentIndex());
        // Recreating the activity gives a new instance; screen is fetched again, and run lets it
        // bind and catch up with playback.
        controller.recreate();
        screen = controller.get();
        rig.run();
        assertTrue("rotated, it goes on", rig.audio.isPlaying() && shown(screen, R.id.pause) && row(screen, 1).isSelected());
        assertEquals("Morning tone E4", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change is treated as a user seek to 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        rig.run();
        assertEquals(1000, rig.audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        assertTrue(rig.audio.isStopped() && shown(screen, R.id.play));
        // After stop, the current time resets to "0:00".
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndTheOptionsMenu() throws Exception {
        open(new Intent());
        rig.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
        rig.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat indicator switches to the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // Both options-menu items reflect the modes set with the indicators.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull("the shipped list has no feed to refresh", menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audio.getShuffleMode());

        row(screen, 2).performClick();
        rig.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning tone G4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackRowPlaysOnceTheServiceIsBound() throws Exception {
        // The AutoPlayTrack extra of 2 makes row 2 play once the service is bound, with no tap.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(rig.audio.isPlaying());
        assertEquals("Morning tone G4", rig.audio.getNowPlayingText());
        assertEquals("Morning tone G4", text(screen, R.id.track_title));
    }

    @Test
    public void anotherPlayersListPlayingStaysItsOwnUntilARowIsTapped() throws Exception {
        Playlist other = new Playlist.PlaylistBuilder("Audioplayer_1588506067_21b574e14a/playlist_4", "Other").addTracks(
                new String[] {"tone1.wav"}, new String[] {"Test tone G4"}, new String[] {""}, new String[] {"asset"}).build();
        // The service plays a playlist whose id belongs to another player before this screen
        // opens.
        rig.audio.setPlaylist(other);
        rig.audio.onStartCommand(new Intent(rig.audio.getPlayAction()), 0, 1);
        open(new Intent());
        assertTrue(rig.audio.isPlaying());
        assertEquals("No track", text(screen, R.id.track_title));
        // The screen shows none of the other player's playback: no title, the play button, no
        // selected row.
        assertTrue(shown(screen, R.id.play) && !row(screen, 0).isSelected());
        rig.audio.onStartCommand(new Intent(rig.audio.getPauseAction()), 0, 1);
        rig.run();
        assertEquals("its state changes do not reach this screen", "No track", text(screen, R.id.track_title));

        // A tap on a row replaces the other playlist with this screen's playlist_0.
        row(screen, 0).performClick();
        rig.run();
        assertEquals(ID + "/playlist_0", rig.audio.getPlaylist().playlistId);
        assertTrue(rig.audio.isPlaying());
        assertEquals("Morning tone C4", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServer() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        // Comma-separated status line the rig answers with; the assertion below shows where its
        // fields appear in the dialog text.
        rig.statusPage = "12,1,20,100,8,128,Band - Song";
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nBand - Song", section(info, R.id.title_text));
        assertEquals("Server is online\n12 listeners (8 unique)\nPeak: 20 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                section(info, R.id.shoutcast_text));
        assertNull(section(info, R.id.artist_text));
    }

    @Test
    public void aFailedStreamLookupIsToldAndRemembered() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        // An HTML page in place of the status line makes the lookup fail.
        rig.statusPage = "<html><body>Server administration</body></html>";
        choose(0, 6);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // No info dialog follows the failure, so the latest dialog is still the progress dialog.
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        rig.statusPage = "12,1,20,100,8,128,Band - Song";
        choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The stream is not asked again: the dialog shows the title and description, and no server
        // section.
        assertEquals("the stream is not asked again", "Radio", section(info, R.id.title_text));
        assertEquals("null Live", section(info, R.id.shoutcast_text) + " " + section(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndOfAnAssetItsOwnFields() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        String url = rig.base + "/song.mp3";
        // Tags for the web file's URL that the metadata shadow returns.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Song Artist Album 1999 null", section(info, R.id.title_text) + " " + section(info, R.id.artist_text) + " "
                + section(info, R.id.album_text) + " " + section(info, R.id.year_text) + " " + section(info, R.id.shoutcast_text));

        controller.recreate();
        screen = controller.get();
        rig.run();
        info = ShadowDialog.getLatestDialog();
        // The info dialog comes back after the activity is recreated.
        assertTrue("rotated, it shows again", info.isShowing());
        assertEquals("Song Artist", section(info, R.id.title_text) + " " + section(info, R.id.artist_text));
        info.dismiss();

        choose(2, 6);
        info = ShadowDialog.getLatestDialog();
        // An asset shows its own description and no artist tag.
        assertEquals("Tone null An asset", section(info, R.id.title_text) + " " + section(info, R.id.artist_text) + " "
                + section(info, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        screen.onContextItemSelected(rowMenu(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before the lookup runs, so no info dialog may follow
        // it.
        progress.cancel();
        rig.run();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aRowBecomesTheRingtoneOnceWriteSettingsAndStorageAreGranted() throws Exception {
        open(new Intent());
        // Write settings are refused at first, so choosing the item asks the user before anything
        // is set.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        // The positive button opens the system's write-settings screen for this package and waits
        // for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:" + app.getPackageName(),
                settings.getAction() + " " + settings.getData());

        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // With write settings and storage now granted, the result starts SetRingtoneService with
        // the row's item, the player id as folder and type 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        Intent set = shadowOf(app).getNextStartedService();
        AudioItem item = set.getParcelableExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM");
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tone1.wav " + ID + " 1", item.uri + " " + set.getStringExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER")
                + " " + set.getIntExtra("com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE", 0));
        // With no phone type, the row's menu no longer offers that group.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull("a tablet is offered no ringtone", rowMenu(0, 1));
    }

    @Test
    public void aRefusedStorageSetsNothingAndAStreamCannotBeASound() throws Exception {
        open(new Intent());
        choose(1, 2);
        // The item asks for storage with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denial (-1) for that request starts no service.
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        loadStreamUrlAndAsset();
        // A stream row choosing this group is answered only with a toast.
        choose(0, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsCancelsDeletesAndPlaysFromTheCache() throws Exception {
        open(new Intent());
        loadStreamUrlAndAsset();
        String url = rig.base + "/song.mp3";
        // The stream row offers no item in this group.
        assertNull("a stream is not downloadable", rowMenu(0, 12));
        choose(1, 12);
        File file = new File(rig.cache.getItemPath(url));
        assertTrue(file.exists() && rig.cache.isCached(url));
        // Once the file is cached, the row stops offering that item.
        assertNull(rowMenu(1, 12));

        row(screen, 1).performClick();
        rig.run();
        // The cached row plays from the local file, not from the URL.
        assertTrue("a cached row plays from its file", rig.played.contains(DataSource.toDataSource(file.getPath())));
        choose(1, 19);
        assertFalse(file.exists() || rig.cache.isCached(url));

        // Marks the entry queued so the row offers the cancel item; the cancel sends
        // FileDownloader's CANCEL with the URL.
        rig.cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        List<Intent> cancel = choose(1, 13);
        assertEquals("com.ixlerel.dev14664.app718152.FileDownloader.action.CANCEL " + url,
                cancel.get(0).getAction() + " " + cancel.get(0).getStringExtra("com.ixlerel.dev14664.app718152.extra.FROM_URI"));
        rig.cache.setItemStatus(url, CacheItem.CacheState.CANCELLED);

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Playback stops and the record of played sources is cleared, so the check below sees only
        // the next play.
        rig.played.clear();
        choose(1, 11);
        // The chosen item downloads the file again and then plays it from the local path.
        assertTrue("downloaded, then played from the file", rig.audio.isPlaying() && rig.played.contains(DataSource.toDataSource(file.getPath())));
    }
}
