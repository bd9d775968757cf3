package com.mivorio.dev706374.app743157;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements a {
    /**
     * The only setting changed on the builder is the decode format.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Set default bitmap format to ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
