/*
 * Checks what the five player activities do alike by resolving each screen class from a
 * string-array resource and opening it through the PlayerRig rule, which holds the app, the audio
 * service, the cache and the looper control. Each test sets or reuses the service's playlist,
 * drives the screen through row clicks, context-menu picks, options-menu items, local broadcasts
 * or recreation, and then checks the visible title, the refresh action view, the service's current
 * index, a dialog or the row menu's labels. Every assertion passes the screen's simple name as its
 * message, so a failure names the screen. All screens in one test share the rig's service, so each
 * pass through a loop sets what it needs before it acts.
 */
package com.ixlerel.dev14664.app718152;

import static com.ixlerel.dev14664.app718152.PlayerRig.row;
import static com.ixlerel.dev14664.app718152.PlayerRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the five player screens do alike, each screen as the navigation starts it with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Package prefix: broadcast actions, extra keys and the SharedPreferences file names are built
     * by appending a screen's simple name or a key to it.
     */
    private static final String P = "com.ixlerel.dev14664.app718152.";

    /**
     * As a JUnit rule the rig is built before each test method and torn down after it, so the five
     * screens within one test share the same rig.
     */
    @Rule
    public final PlayerRig rig = new PlayerRig(2000);

    /** The player screens, in the navigation's order: the index is their playlist's number. */
    private Class<? extends Activity>[] screens() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] screens = new Class[5];
        // Only the first five names are read, so the array needs at least five entries or the loop
        // throws; a wrong name fails in Class.forName, and a class that is not an Activity fails
        // in asSubclass.
        String[] names = rig.app.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < screens.length; i++) {
            screens[i] = Class.forName(names[i]).asSubclass(Activity.class);
        }
        return screens;
    }

    @Test
    public void aTrackThatCantBePlayedLeavesItsErrorAsTheTitle() throws Exception {
        Class<? extends Activity>[] screens = screens();
        for (int i = 0; i < screens.length; i++) {
            // The single asset track names a file that the playback cannot open, so choosing it
            // must end in the error text rather than a playing title.
            rig.audio.setPlaylist(new Playlist.PlaylistBuilder(screens[i].getSimpleName() + "/playlist_" + i, "Broken").addTracks(
                    new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
            Activity screen = rig.open(screens[i], new Intent()).get();
            row(screen, 0).performClick();
            // Runs the rig's pending work so the service's attempt and its failure report reach
            // the screen before the title is read.
            rig.run();
            assertEquals(screens[i].getSimpleName(), screen.getString(R.string.error_unable_to_play_track, "Missing"),
                    text(screen, R.id.track_title));
        }
    }

    @Test
    public void aCancelledRefreshStopsTheSpinner() throws Exception {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = rig.open(type, new Intent()).get();
            // As for a playlist with a podcast feed: the refresh item shows.
            Field needRefreshAction = type.getDeclaredField("needRefreshAction");
            needRefreshAction.setAccessible(true);
            needRefreshAction.setBoolean(screen, true);
            // Rebuilding the menu and idling the looper puts the refresh item into the shadow's
            // options menu before findItem looks it up.
            screen.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            ShadowLooper.idleMainLooper();
            // A non-null action view after the click means the spinner is showing.
            assertNotNull(type.getSimpleName(), refresh.getActionView());

            // The manager's answer to a CANCEL of the expansion.
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(P + type.getSimpleName() + ".PlaylistManager.broadcast.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.STATUS", PlaylistManagerStatus.CANCELLED_EXPANDING.name()));
            // LocalBroadcastManager delivers through the main looper, so this idle runs the
            // screen's receiver; the action and the STATUS extra follow the prefix pattern, and
            // the status carries the enum's name.
            ShadowLooper.idleMainLooper();
            assertNull(type.getSimpleName(), refresh.getActionView());
        }
    }

    @Test
    public void aRotationLeavesPlayingTheTrackPickedAfterTheRequestedOne() throws Exception {
        for (Class<? extends Activity> type : screens()) {
            // AutoPlayTrack 1 starts the second track on open, which the next line confirms before
            // the tap changes it.
            ActivityController<? extends Activity> controller = rig.open(type, new Intent().putExtra("AutoPlayTrack", 1));
            assertEquals(type.getSimpleName(), 1, rig.audio.getPlaylist().getCurrentIndex());
            row(controller.get(), 2).performClick();
            rig.run();
            // recreate stands in for a rotation; the new instance still receives the same intent
            // with AutoPlayTrack 1, so index 2 afterwards shows the tapped track was kept.
            controller.recreate();
            rig.run();
            assertEquals(type.getSimpleName(), 2, rig.audio.getPlaylist().getCurrentIndex());
            // Pausing and stopping leaves no screen resumed while the next one opens.
            controller.pause().stop();
        }
    }

    @Test
    public void anAssetsTrackInfoComesAfterARotationWhileThePlaylistIsLoading() throws Exception {
        for (Class<? extends Activity> type : screens()) {
            ActivityController<? extends Activity> controller = rig.open(type, new Intent());
            // Opens the track-info item from row 0's context menu before the rotation.
            rig.choose(controller.get(), 0, R.string.audio_context_menu_track_info);
            // As for a feed's playlist, which its manager loads again after the rotation.
            rig.app.getSharedPreferences(P + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            // With STATUS LOADING in the manager's preferences, the recreated screen treats its
            // playlist as still loading.
            Activity screen = controller.recreate().get();
            // Android shows the managed progress dialog again; Robolectric keeps no managed dialogs.
            screen.showDialog(3);
            // Lets the new screen act on the loading state before the dialog lookup.
            rig.idle();
            assertNotNull(type.getSimpleName(), shadowOf(screen).getDialogById(2));
            controller.pause().stop();
        }
    }

    /** The labels of the row menu's cache and playback items (groups 11-19), in the menu's order. */
    private List<String> cacheAndPlaybackItems(Activity screen, int position) {
        // With no item to pick, choose serves only for the labels it returns; copying them into a
        // new ArrayList lets retainAll filter the copy, not the returned list.
        List<String> items = new ArrayList<>(rig.choose(screen, position, null));
        // retainAll keeps the menu's order and drops every label outside this set, so the expected
        // lists in the test must be written in menu order.
        items.retainAll(labels(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play, R.string.audio_context_menu_resume,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_clear_progress,
                R.string.audio_context_menu_delete_cached_file));
        return items;
    }

    /**
     * Resolves each string id through the app, in argument order, for comparison with menu labels.
     */
    private List<String> labels(int... ids) {
        List<String> labels = new ArrayList<>();
        for (int id : ids) {
            labels.add(rig.app.getString(id));
        }
        return labels;
    }

    @Test
    public void theRowMenuFollowsTheRowsCacheStateAndTheServicesCurrentTrack() throws Exception {
        Class<? extends Activity>[] screens = screens();
        for (int i = 0; i < screens.length; i++) {
            String name = screens[i].getSimpleName();
            // Each screen gets its own URLs under rig.base, so cache entries from an earlier pass
            // in the loop do not change this one's menus.
            String cached = rig.base + "/" + i + "cached.mp3";
            rig.audio.setPlaylist(new Playlist.PlaylistBuilder(name + "/playlist_" + i, "Rows").addTracks(
                    new String[] {"tone1.wav", rig.base + "/" + i + "web.mp3", cached}, new String[] {"Tone", "Web", "Cached"},
                    new String[] {"", "", ""}, new String[] {"asset", "url", "url"}).build());
            ActivityController<? extends Activity> controller = rig.open(screens[i], new Intent());
            Activity screen = controller.get();
            // Row 0 becomes the service's current, playing track; row 2's download is chosen and
            // run, then given progress 500 in the cache.
            row(screen, 0).performClick();
            rig.choose(screen, 2, R.string.audio_context_menu_download);
            rig.run();
            rig.cache.setItemProgress(cached, 500);

            // Playing asset row: Pause, Stop, Clear progress; uncached URL row: both download
            // items and Play; cached URL row with progress: Play, Clear progress, Delete cached
            // file.
            assertEquals(name, labels(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                    R.string.audio_context_menu_clear_progress), cacheAndPlaybackItems(screen, 0));
            assertEquals(name, labels(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                    R.string.audio_context_menu_play), cacheAndPlaybackItems(screen, 1));
            assertEquals(name, labels(R.string.audio_context_menu_play, R.string.audio_context_menu_clear_progress,
                    R.string.audio_context_menu_delete_cached_file), cacheAndPlaybackItems(screen, 2));
            // Pausing row 0 swaps Pause for Resume and leaves the other two items.
            rig.choose(screen, 0, R.string.audio_context_menu_pause);
            rig.run();
            assertEquals(name, labels(R.string.audio_context_menu_resume, R.string.audio_context_menu_stop,
                    R.string.audio_context_menu_clear_progress), cacheAndPlaybackItems(screen, 0));
            // Queued: the download waits for the downloader.
            rig.choose(screen, 1, R.string.audio_context_menu_download);
            // A queued download shows Cancel download in place of both download items.
            assertEquals(name, labels(R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play),
                    cacheAndPlaybackItems(screen, 1));
            controller.pause().stop();
        }
    }
}
