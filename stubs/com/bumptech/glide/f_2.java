// Stand-in for Glide 3's GlideBuilder under the shrunk name the app's module calls (com.bumptech.glide.f_2):
// the field g is the decode format, handed on to the real builder.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The decode format. */
    public DecodeFormat g;

    final GlideBuilder builder;

    public f_2(GlideBuilder builder) {
        this.builder = builder;
    }

    public void apply() {
        if (g != null) {
            builder.setDecodeFormat(g);
        }
    }
}
