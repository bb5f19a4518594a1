/*
 * Drives AudioService in Robolectric, where ShadowMediaPlayer reports every source as a 2000 ms
 * track that is ready at once, so advancing the paused main looper ends a track. setUp records the
 * service's broadcasts and binds as a player does, taking the instance from the binder. It then
 * gives the service a playlist built from one player's resources. Tests send transport actions
 * through onStartCommand, drain the looper, and read the results from the service, the playlist
 * and the recorded broadcasts.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev14664.app718152.";
    /**
     * Duration that every source reports; finishTrack advances the clock just past it.
     */
    private static final int TRACK_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // A preparation delay of 0 makes prepare complete at once, so Play reaches Playing within
        // one looper drain.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        broadcasts = PlayerRig.recordBroadcasts(P, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        playlist = playerPlaylist("Audioplayer_1588506067_21b574e14a/playlist_4");
        // Bound as a player binds it, then handed the player's playlist.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder holds the running service; the tests act on that instance rather than on the
        // one create returned.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceReference.get();
        // Built from the player's resources, which give three tracks: the repeat test treats index
        // 2 as the last one.
        service.setPlaylist(playlist);
    }

    /** The 21b player's tracks, from its arrays and asset folder. */
    private Playlist playerPlaylist(String id) {
        Resources res = app.getResources();
        Playlist built = new Playlist.PlaylistBuilder(id, "Test").addTracks(
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_files),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_titles),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1588506067_21b574e14a_track_types)).build();
        built.ownerClassName = "com.ixlerel.dev14664.app718152.Audioplayer_1588506067_21b574e14a";
        return built;
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the action without a TRACK_INDEX extra.
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
        shadowMainLooper().idle();
    }

    private List<String> received(String name) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                // A state change becomes just its state name; any other broadcast becomes its
                // extras as a string, which the tests only count.
                values.add(name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE") : String.valueOf(intent.getExtras()));
            }
        }
        return values;
    }

    private void finishTrack() {
        // One millisecond past the track length, so the completion has fired before the looper
        // stops.
        shadowMainLooper().idleFor(Duration.ofMillis(TRACK_MILLIS + 1));
    }

    @Test
    public void playPreparesTheAssetTrackThenPlaysIt() {
        send(service.getPlayAction(), 1);

        // The state goes to Preparing, then to Playing, with no other state broadcast in between.
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED").toString());
        assertEquals(1, received("TRACK_CHANGED").size());
        assertTrue(service.isPlaying());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertTrue(AudioItem.areSame(playlist.getItem(1), service.getCurrentItem()));
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void transportActionsDoWhatTheySay() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resuming the paused track sends no second TRACK_CHANGED.
        assertEquals("the paused track resumes", 1, received("TRACK_CHANGED").size());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Three track changes: the first play, next and previous.
        assertEquals(3, received("TRACK_CHANGED").size());

        service.seekTo(1500);
        shadowMainLooper().idle();
        assertEquals(1500, service.getCurrentPosition());
        // A seek sends exactly one POSITION_CHANGED.
        assertEquals(1, received("POSITION_CHANGED").size());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasActiveTrack());
        // After stop, no track is active and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void trackEndGoesOnByTheRepeatMode() {
        send(service.getPlayAction(), 0);
        finishTrack();
        // Under OFF the end of track 0 moves on to track 1 and keeps playing.
        assertEquals("OFF goes on to the next track", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS two ends take index 1 to 2 and then wrap to 0.
        finishTrack();
        finishTrack();
        assertEquals("ALL_TRACKS wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue("OFF stops after the last track", service.isStopped());
    }

    @Test
    public void trackEndFollowsTheShuffleOrder() {
        // ALL_TRACKS keeps shuffled playback going, so that three track ends never stop the
        // service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        send(service.getPlayAction(), 0);
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            assertTrue(AudioItem.areSame(playlist.getCurrentItem(), service.getCurrentItem()));
            finishTrack();
        }
        // Three track ends reach three different indices, so each of the three tracks plays once.
        assertEquals(3, played.size());
    }

    @Test
    public void aMissingAssetIsReportedAndStops() {
        // Same playlist id as the player's, but its only track names an asset that is not there.
        Playlist broken = new Playlist.PlaylistBuilder("Audioplayer_1588506067_21b574e14a/playlist_4", "Broken").addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);

        assertEquals(1, received("ERROR").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent load = new Intent("load-it", null, app, AudioService.class);
        // The play names a different playlist id and carries a pending intent that the service is
        // to start to load that playlist.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Audioplayer_1588506067_21b574e14a/other")
                .putExtra(P + "extra.TITLE", "Waiting")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowMainLooper().idle();
        // The service fired the load intent and shows the given title while it waits.
        assertEquals("load-it", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Waiting", service.getNowPlayingText());

        // A loaded playlist whose id does not match leaves the service stopped.
        AudioService.onPlaylistLoaded(playlist);
        shadowMainLooper().idle();
        assertTrue("another playlist does not end the wait", service.isStopped());

        Playlist other = playerPlaylist("Audioplayer_1588506067_21b574e14a/other");
        // The playlist with the awaited id is taken up and starts playing at the requested index
        // 2.
        AudioService.onPlaylistLoaded(other);
        shadowMainLooper().idle();
        assertTrue(service.isPlaying());
        assertEquals(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
    }
}
