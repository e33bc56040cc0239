package com.ixlerel.dev17179.app820909;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2{
    @Override
    public final void a(f_2 builder){
        // Prefers ARGB_8888 decoding, four bytes per pixel with full colour and alpha.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
