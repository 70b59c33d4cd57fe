/*
 * A LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * MaxTextureSize when the canvas is hardware accelerated, and then turns off its own drawing.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // A layout skips onDraw by default, so this is needed for the measurement to run.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // getMaximumBitmapWidth and getMaximumBitmapHeight exist only from API 14.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      if(canvas.isHardwareAccelerated())
      {
        MaxTextureSize.width = canvas.getMaximumBitmapWidth();
        MaxTextureSize.height = canvas.getMaximumBitmapHeight();
      }
    }
    // Later draws skip onDraw, so the values are only recorded if this first draw was hardware
    // accelerated.
    setWillNotDraw(true);
  }
}
