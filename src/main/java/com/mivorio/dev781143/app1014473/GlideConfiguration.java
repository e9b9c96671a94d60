package com.mivorio.dev781143.app1014473;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images in full-quality ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
