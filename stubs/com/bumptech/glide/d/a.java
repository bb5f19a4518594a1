// Stand-in for Glide 3's GlideModule under the shrunk name the app's module implements (com.bumptech.glide.d.a):
// Glide calls applyOptions, which hands the builder on as f_2.
package com.bumptech.glide.d;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {

    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 shrunk = new f_2(builder);
        a(shrunk);
        shrunk.apply();
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
