/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide Configuration
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
