/*
 * Lays out a PlaylistAdapter in a RecyclerView over a three-track playlist read from resources and
 * checks that each row shows its track's title and description, that only the playlist's current
 * index is selected, that setPlaylist moves the selection, and that a click and a long click reach
 * the two listeners with the row position.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndPassOnTapsAndMenus() {
        // setup takes the activity to resumed, so the list can attach and lay out its rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        Playlist playlist = new Playlist.PlaylistBuilder("Audioplayer_1588504968_44a1964cb4/playlist_0", "Morning").addTracks(
                res.getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_files),
                res.getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_titles),
                res.getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1588504968_44a1964cb4_track_types)).build();
        playlist.setCurrentIndex(1);
        // Records both kinds of callback in arrival order, so one string comparison also checks
        // that order.
        final List<String> events = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(int position) {
                events.add("tap " + position);
            }
        }, new PlaylistAdapter.OnTrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audioplayer_1588504968_44a1964cb4));
        activity.setContentView(list);
        // RecyclerView lays out only on a pass of the main looper; getChildCount counts laid-out
        // rows, so the check for three needs every row to fit.
        shadowMainLooper().idle();

        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(playlist.getItem(i).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(playlist.getItem(i).description, ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            // Only row 1, the current index set above, may be selected.
            assertEquals(i == 1, row.isSelected());
        }

        playlist.setCurrentIndex(2);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
        // After setPlaylist with index 2 the looper pass rebinds the rows, moving the selection
        // from row 1 to row 2.
        shadowMainLooper().idle();
        assertFalse(list.getChildAt(1).isSelected());
        assertTrue(list.getChildAt(2).isSelected());

        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        // The click on row 2 gives tap 2; the long click on row 0 opens the context menu, which
        // reaches the menu listener as menu 0.
        assertEquals("[tap 2, menu 0]", events.toString());
    }
}
