/*
 * Robolectric tests for the fourth player screen, opened with the navigation's intent and driving
 * the real services it binds. The screen starts with its shipped three-tone list. Tests that need
 * web, stream or missing tracks replace it with a one-row playlist file that the screen's manager
 * loads. Playback, cache and ringtone results are checked on the rig's services, the content
 * resolver and the latest dialog or toast. Menu labels are matched by their English text.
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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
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

/**
 * The fourth player screen, started with the intent the navigation sends, driving the real services it
 * binds; tracks on the web are served on 127.0.0.1 and reach the screen through a playlist file its
 * manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588505866_78d526e7bdTest {
    private static final String ID = "Audioplayer_1588505866_78d526e7bd";

    @Rule
    public final PlayerRig rig = new PlayerRig(2000);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from open() so tests can fetch the current activity after a recreate, when the earlier
     * instance is gone.
     */
    private ActivityController<Audioplayer_1588505866_78d526e7bd> controller;

    private Audioplayer_1588505866_78d526e7bd open() throws Exception {
        controller = rig.open(Audioplayer_1588505866_78d526e7bd.class, new Intent());
        return controller.get();
    }

    /** Gives the screen a one-row playlist the app's own way: a saved file its manager loads. */
    private void load(String uri, String title, String description, String type) throws Exception {
        // The playlist uses the same id as the shipped one, so loading it replaces the rows this
        // screen shows.
        Playlist playlist = new Playlist.PlaylistBuilder(ID + "/playlist_3", "Night").addTracks(
                new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type}).build();
        new Playlist.PlaylistStore(playlist).save(app, ID + "_playlist.json");
        app.startService(Audioplayer_1588505866_78d526e7bd_PlaylistManager.createLoadIntent(app, ID + "_playlist.json"));
        rig.run();
    }

    /**
     * Reads only the row views laid out in the list, so it reflects what is on screen rather than
     * the adapter's count.
     */
    private static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row, picks choice (if any) from its context menu and gives the labels offered. */
    private List<String> rowMenu(int position, String choice) {
        List<String> labels = rig.choose(controller.get(), position, choice);
        // Lets the main looper run any dialog or toast the choice causes before the caller checks
        // it.
        rig.idle();
        return labels;
    }

    @Test
    public void opensFromTheNavigationWithItsTracksListed() throws Exception {
        Activity website = rig.open(Website_1588506499_5bd5a53d7e.class, new Intent()).get();
        // Opening through the website screen's navigation entry checks the real launch path, not
        // just a direct intent.
        Audioplayer_1588505866_78d526e7bd screen = (Audioplayer_1588505866_78d526e7bd) rig.navigate(website, "Night Tones");

        assertEquals("Night Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals("[Night tone F4, Night tone A4, Night tone C5]", rowTitles(screen).toString());
        assertEquals("No track", text(screen, R.id.track_title));
        // Opening the screen alone gives the service this screen's playlist, even before any row
        // plays.
        assertEquals(ID + "/playlist_3", rig.audio.getPlaylist().playlistId);
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        row(controller.get(), 2).performClick();
        rig.run();

        assertTrue(rig.audio.isPlaying());
        assertEquals("Night tone C5", rig.audio.getNowPlayingText());
        assertEquals("Night tone C5", text(screen, R.id.track_title));
        // The total shows the track length as "0:02" in minutes and seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(row(controller.get(), 2).isSelected());
    }

    @Test
    public void theControlsPausePlayStepAndSeek() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        // Play with no row chosen starts the first row.
        rig.click(screen, R.id.play);
        assertEquals("Night tone F4", text(screen, R.id.track_title));

        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertTrue(shown(screen, R.id.play));
        rig.click(screen, R.id.play);
        assertTrue(rig.audio.isPlaying());

        rig.click(screen, R.id.next);
        assertEquals("Night tone A4", text(screen, R.id.track_title));
        rig.click(screen, R.id.prev);
        assertEquals("Night tone F4", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A 1500 ms user seek moves the service to exactly 1500 ms, and the current time shows
        // "0:01", so partial seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        rig.idle();
        assertEquals(1500, rig.audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetOnThePlaylist() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        // Each shuffle click flips between SHUFFLE and SEQUENTIAL on the service, so two clicks
        // return to the start.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audio.getShuffleMode());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF from the default, one step and one toast per
        // click.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], rig.audio.getRepeatMode());
        }
    }

    @Test
    public void theOptionsMenuSharesSetsModesAndStops() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        assertNull("the shipped tracks need no refresh", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(controller.get(), 1).performClick();
        rig.run();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the title of the row that was tapped.
        assertEquals("Listening to Night tone A4", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Going to the current track gives this toast in this state.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.run();
        assertTrue(rig.audio.isStopped());
        assertTrue(shown(screen, R.id.play));
        // Stopping clears the title to an empty string instead of the no-track text shown at open.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void rotationKeepsThePlaybackAndTheOpenTrackInfo() throws Exception {
        open();
        row(controller.get(), 1).performClick();
        rig.run();
        // Opens track info on row 0 while row 1 plays, so both must survive the rotation
        // independently.
        rowMenu(0, "Track info");
        assertEquals("Night tone F4", section(ShadowDialog.getLatestDialog(), R.id.title_text));

        controller.recreate();
        // Idling after the recreate lets the new instance rebind and restore its dialog.
        rig.idle();
        Audioplayer_1588505866_78d526e7bd screen = controller.get();
        assertEquals("Night tone A4", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertTrue(row(controller.get(), 1).isSelected());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night tone F4", section(info, R.id.title_text));
        // The description comes from the track's own text, since the asset has no tags here.
        assertEquals("1 second at 349 Hz", section(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTagsAndOfAMissingAssetTheItem() throws Exception {
        // Maps every asset descriptor to one key so the metadata below is what the asset row's
        // retriever reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        open();
        rowMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night tone F4", section(info, R.id.title_text));
        assertEquals("Night Band", section(info, R.id.artist_text));
        // With a genre tag and no year, the year section is relabelled Genre and holds the genre.
        assertEquals("Genre", section(info, R.id.year_heading));
        assertEquals("Ambient", section(info, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertEquals("1 second at 349 Hz", section(info, R.id.description_text));

        // A row whose asset file does not exist still gets an info dialog built from the item's
        // own title and description.
        load("missing.wav", "Lost tone", "Gone", "asset");
        assertEquals("[Lost tone]", rowTitles(controller.get()).toString());
        rowMenu(0, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertEquals("Lost tone", section(info, R.id.title_text));
        assertNull(section(info, R.id.year_text));
        assertEquals("Gone", section(info, R.id.description_text));
    }

    @Test
    public void aStreamRowShowsItsStatusAFailedLookupIsNotRepeatedAndItSetsNoSound() throws Exception {
        open();
        load(rig.base + "/;stream.mp3", "Night radio", "Live", "stream");
        // After a load, the manager reports SAVED.
        assertEquals(PlaylistManagerStatus.SAVED, Audioplayer_1588505866_78d526e7bd_PlaylistManager.readStatus(app));
        rig.statusPage = "<html><body>12,1,20,100,8,128,Moon Song</body></html>";
        rowMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        // The stream title, a blank line from two platform line separators, and the song from the
        // status page.
        assertEquals("Night radio" + separator + separator + "Moon Song", section(info, R.id.title_text));
        assertTrue(section(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        info.dismiss();

        rig.statusPage = "<html><body><h1>Server administration</h1></body></html>";
        // A page without the number row makes the lookup fail, which gives a toast and leaves the
        // dialog hidden.
        rowMenu(0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isShowing());
        rowMenu(0, "Track info");
        // Two lookups were served in all, so after the failure the third request reused it without
        // asking the server.
        assertEquals("the failed stream is not looked up again", 2, rig.statusLookups.size());
        // The same Dialog object is shown again, now filled from the item alone with no status
        // section.
        assertTrue(info.isShowing());
        assertEquals("Night radio", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsAreSetFromTheRowMenuAfterTheWriteSettingsAndStorageSteps() throws Exception {
        Audioplayer_1588505866_78d526e7bd screen = open();
        // Ignored write-settings access also sends the user to system settings, like a denied one.
        rig.writeSettings(AppOpsManager.MODE_IGNORED);
        rowMenu(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        rig.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        rig.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 still resumes the request, because the screen checks write-settings access
        // again rather than trusting the result.
        shadowOf(screen).receiveResult(settings, 0, null);
        // With write settings allowed, the next step asks for storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);
        // Granting storage with request code 3 completes the alarm request, and the asset is
        // written into the new media row.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        rig.run();
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getAssets().openFd(ID + "/tone1.wav").getLength(), written.size());

        rowMenu(1, "Set as notification sound");
        // The notification request uses code 2; denying it must start no service and leave the
        // notification sound unset.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull("storage refused: nothing is set", shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // No phone type means no ringtone entry in the row menu.
        assertFalse("a tablet is offered no ringtone", rowMenu(0, null).contains("Set as ringtone"));
    }

    @Test
    public void theRowMenuDownloadsDeletesAndPlaysFromTheCache() throws Exception {
        open();
        String uri = rig.base + "/song.mp3";
        load(uri, "Night song", "", "url");
        // The labels are read before the download runs, so they are those offered to an uncached
        // row.
        assertTrue(rowMenu(0, "Download").containsAll(Arrays.asList("Play", "Download and play")));
        // Before rig.run() lets the download finish, the row offers cancelling it.
        assertTrue(rowMenu(0, null).contains("Cancel download"));
        rig.run();
        File file = new File(rig.cache.getItemPath(uri));
        // Without setting trackBytes, this class expects a downloaded file of 1000 bytes.
        assertEquals(1000, file.length());
        row(controller.get(), 0).performClick();
        rig.run();
        // The played list holds exactly one entry, so the tap went straight to the local file
        // without first trying the URL.
        assertEquals("a cached row plays from its file", Arrays.asList(DataSource.toDataSource(file.getPath())), rig.played);

        // The labels returned are those offered before deleting, so the cached row offered
        // deletion.
        assertTrue(rowMenu(0, "Delete cached file").contains("Delete cached file"));
        assertFalse(file.exists());

        rowMenu(0, "Download and play");
        rig.run();
        assertTrue(file.exists());
        assertTrue(rig.audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), rig.played.get(rig.played.size() - 1));

        // Removing the file behind the cache's back and reloading the playlist checks that the
        // screen looks at the disk, not only the cache record.
        assertTrue(file.delete());
        load(uri, "Night song", "", "url");
        assertTrue("a cached file gone from the disk is offered for download again", rowMenu(0, null).contains("Download"));
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws Exception {
        open();
        String slow = rig.base + "/slow.mp3";
        load(slow, "Slow song", "", "url");
        rig.choose(controller.get(), 0, "Download");
        rig.run(false);
        // Waits until the server has the slow request, so the cancel hits a running download.
        assertTrue(rig.requested.await(10, TimeUnit.SECONDS));
        rig.choose(controller.get(), 0, "Cancel download");
        rig.run(false);
        // Only after the cancel is the slow response released; the item must end CANCELLED with no
        // file left behind.
        rig.release.countDown();
        rig.run();
        assertEquals(CacheItem.CacheState.CANCELLED, rig.cache.getItem(slow).state);
        assertFalse(new File(rig.cache.getItemPath(slow)).exists());
    }

    @Test
    public void trackInfoOnAWebFileShowsItsTagsAndACancelledLookupShowsNone() throws Exception {
        String song = rig.base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        open();
        load(song, "Night song", "", "url");
        rowMenu(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        // For a web file the row title stays, the tags fill artist, album and the Genre-labelled
        // year section, and an empty description leaves its section null.
        assertEquals("Night song Night Band Dusk Ambient null", section(info, R.id.title_text) + " " + section(info, R.id.artist_text)
                + " " + section(info, R.id.album_text) + " " + section(info, R.id.year_text) + " " + section(info, R.id.description_text));
        info.dismiss();

        // The second lookup is started without idling, so the latest dialog is the progress dialog
        // shown while it runs.
        rig.choose(controller.get(), 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        rig.idle();
        // Cancelling the progress dialog stops the lookup, so no new info dialog appears.
        assertEquals("no info dialog", progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing() || info.isShowing());
    }
}
