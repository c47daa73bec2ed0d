package com.quadenex.lagudangdutnostalgia;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final f_2 builder) {
        // Decoded images prefer ARGB_8888, trading memory for full colour.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
