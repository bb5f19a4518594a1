/*
 * Tests Playlist, its PlaylistStore and AudioItem directly, with no manager or player in between.
 * threeTracks builds a fresh three-track playlist with one asset, one URL and one live stream, so
 * each test changes only its own copy. The tests cover four things: the play index moving under
 * each repeat and shuffle mode, a save-then-load round trip through a file in the app context, an
 * AudioItem crossing a Parcel along with its type checks, and Playlist.isExpandable against a
 * context whose resources are routed through PlaylistManagerJobs.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the playlist managers and players: play order, the store's file, AudioItem. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Both the store's save and its load use this application context, so they reach the same
     * file.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks() {
        // The four arrays run in parallel with one entry per track: uris, titles, an all-empty
        // third column and type names. The type name at each position decides that track's
        // TrackType.
        return new Playlist.PlaylistBuilder("Player/playlist_1", "Three").addTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "url", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = threeTracks();
        Playlist.AdvanceReason done = Playlist.AdvanceReason.TRACK_COMPLETED;
        // Three completed-track advances end at index 2, so a new playlist starts before the first
        // track: -1 → 0 → 1 → 2.
        assertTrue(playlist.next(done) && playlist.next(done) && playlist.next(done));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(done)); // the end, repeat off
        // A manual advance wraps from the last track to 0 even with repeat off, where a completed
        // track stops.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous wraps the other way, from 0 back to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(done));
        assertEquals(0, playlist.getCurrentIndex());
        // With ONE_TRACK a completed track replays index 0, but a manual advance still moves on to
        // 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(done));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        Playlist other = threeTracks();
        playlist.shuffleMode = other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffle();
        // Resetting to -1 after shuffling means the loop walks the whole shuffled order with
        // repeat off. Set.add fails on any index seen twice, so each of the three is played
        // exactly once.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        while (playlist.next(done)) assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(3, played.size());
        other.setCurrentIndex(playlist.getCurrentIndex());
        // contentEquals holds between the shuffled playlist and an unshuffled one once their
        // current indexes match. Moving only other's index makes them differ, so the index is part
        // of the comparison.
        assertTrue(playlist.contentEquals(other));
        other.setCurrentIndex(-1);
        assertFalse(playlist.contentEquals(other));
    }

    @Test
    public void storeLoadsBackWhatItSaved() throws Exception {
        Playlist playlist = threeTracks();
        playlist.author = "Ann";
        playlist.link = "http://127.0.0.1/show";
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.getItem(1).artist = "Bo";
        playlist.getItem(1).genre = "Jazz";
        // Taken before save, so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(app, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        Playlist loaded = store.toPlaylist(app);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertEquals("Player/playlist_1 Three Player Ann http://127.0.0.1/show AUTOMATIC", loaded.playlistId + " " + loaded.name + " "
                + loaded.assetFolder + " " + loaded.author + " " + loaded.link + " " + loaded.source);
        // description was never set, and it comes back null rather than an empty string.
        assertEquals(null, loaded.description);
        assertEquals(3, loaded.size());
        // Compared position by position, so this also checks that the track order survives the
        // file.
        for (int i = 0; i < 3; i++) assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
        // Fields set after building, such as artist and genre, are written and read back as well.
        assertEquals("Bo Jazz", loaded.getItem(1).artist + " " + loaded.getItem(1).genre);
    }

    @Test
    public void audioItemCrossesAParcelAndKnowsWhatItIs() {
        Playlist playlist = threeTracks();
        AudioItem item = playlist.getItem(1);
        item.album = "Al";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing leaves the position at the end; rewinding to 0 is needed before readParcelable
        // can read what was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertNotNull(copy);
        assertTrue(AudioItem.areSame(item, copy));
        // The copy keeps fields set after building and the URL type that the builder gave the
        // "url" track.
        assertEquals("Al 1999 URL", copy.album + " " + copy.year + " " + copy.trackType);
        assertTrue(item.isDownloadable() && item.hasShareableUri());
        AudioItem asset = playlist.getItem(0), stream = playlist.getItem(2);
        assertTrue(asset.isAsset() && !asset.hasShareableUri() && !asset.isDownloadable());
        // A live stream has a shareable uri but is not downloadable, unlike the URL track; the
        // asset is neither.
        assertTrue(stream.trackType.isLiveStream() && stream.hasShareableUri() && !stream.isDownloadable());
        assertFalse(AudioItem.areSame(item, null) || AudioItem.empty().isSameAs(item));
        // Two nulls count as the same, while null against an item does not.
        assertTrue(AudioItem.areSame(null, null));
    }

    @Test
    public void onlyAFeedMakesTheTracksExpandable() {
        // The wrapper's resources go through PlaylistManagerJobs.resources with a feed URL. The
        // two checks below then differ only in the types array passed, over the same files.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return PlaylistManagerJobs.resources(super.getResources(), "http://127.0.0.1:1/feed");
            }
        };
        assertTrue(Playlist.isExpandable(context, PlaylistManagerJobs.TYPES, PlaylistManagerJobs.FILES));
        assertFalse(Playlist.isExpandable(context, PlaylistManagerJobs.NO_FEED_TYPES, PlaylistManagerJobs.FILES));
    }
}
