/*
 * Configures Glide when it loads this module, preferring 32-bit ARGB_8888 decoding and registering
 * no extra components.
 */
package com.prilezo.spanish.audio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
  public GlideConfiguration()
  {
  }

  @Override
  public final void applyOptions(Context context, GlideBuilder builder)
  {
    // decode images with 32-bit ARGB_8888 color
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its default components.
   */
  @Override
  public void registerComponents(Context context, Glide glide)
  {
  }
}
