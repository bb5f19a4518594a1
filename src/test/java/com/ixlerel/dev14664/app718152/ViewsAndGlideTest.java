/*
 * Covers three view and image pieces, each on its own. The first test parses the Glide modules
 * declared in the manifest, applies the only one to a fresh GlideBuilder and reads its decode
 * format. The second checks that DetachingRecyclerView loses its adapter when it is removed from
 * an attached parent. The last two check ColumnGridLayoutManager's span count on a tablet
 * configuration and on a normal one.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    @Test
    public void glideModuleFromManifestPrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser builds the modules listed in the manifest's meta-data, and exactly one
        // must be there.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The builder's decode format is read through reflection on its private decodeFormat
        // field.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // setup() takes the activity through to resumed, so root is attached to a window and
        // removeView below is a real detach.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // With a count of 0, no holders are ever requested, so returning null is never
                // reached.
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Detaching from the window is what cleared the adapter; nothing else touched it after it
        // was set.
        assertNull(list.getAdapter());
    }

    private static int spanCountFor(int containerWidth) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView view = new RecyclerView(context);
        // layout gives the list its width before the manager attaches, and the span count is
        // worked out from that width.
        view.layout(0, 0, containerWidth, 100);
        // 2 is the starting span count, which the normal-screen test expects to be kept unchanged.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void columnGridOnTabletPicksClosestColumnWidth() {
        // Screen 1280 / 2 = 640 wide columns: a 2000 wide list gets 3 (666), not 2 (1000) or 4 (500).
        assertEquals(3, spanCountFor(2000));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void columnGridElsewhereKeepsTheCount() {
        // On this normal-size screen the starting count of 2 is kept even for a 2000-wide list.
        assertEquals(2, spanCountFor(2000));
    }
}
