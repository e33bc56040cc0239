/*
 * Configures Glide through its module hooks: decoded images prefer the ARGB_8888 format, four
 * bytes per pixel, and no extra components are registered.
 */
package com.ixlerel.dev17179.app820909;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder){
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide){
    }
}
