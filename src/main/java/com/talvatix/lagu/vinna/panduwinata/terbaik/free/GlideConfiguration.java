package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images as ARGB_8888 rather than the library's default format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
