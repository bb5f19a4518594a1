package com.ixlerel.dev14664.app718152;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide Configuration
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks the decoder for full 32-bit ARGB_8888 images where it can.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
