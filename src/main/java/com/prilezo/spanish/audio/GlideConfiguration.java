package com.prilezo.spanish.audio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applied to the GlideBuilder; only the preferred decode format is changed here.
 */
public class GlideConfiguration implements a
{
  public GlideConfiguration()
  {
  }

  @Override
  public final void a(GlideBuilder builder)
  {
    // decode images with 32-bit ARGB_8888 color
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
