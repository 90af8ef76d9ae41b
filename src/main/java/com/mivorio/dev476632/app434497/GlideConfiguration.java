/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 decoding for images.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no loaders or components are added.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
