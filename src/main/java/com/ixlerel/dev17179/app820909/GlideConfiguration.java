package com.ixlerel.dev17179.app820909;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule{
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder){
        // Prefers ARGB_8888 decoding, four bytes per pixel with full colour and alpha.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide){
    }
}
