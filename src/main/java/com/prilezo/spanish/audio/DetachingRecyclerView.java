/*
 * A RecyclerView that gives up its adapter each time it is detached from the window.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
  public DetachingRecyclerView(Context context)
  {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Swapping in a null adapter with the recycle flag set removes and recycles the current item
    // views; after reattaching, the list stays empty until an adapter is set again.
    swapAdapter(null, true);
  }
}
