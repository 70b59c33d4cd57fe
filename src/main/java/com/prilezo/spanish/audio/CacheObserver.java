/*
 * Turns status changes from the cache service, on any thread, into repaints of the playlist on the
 * main thread.
 */
package com.prilezo.spanish.audio;

import android.support.v7.widget.RecyclerView;

/**
 * The player screen's listener on the cache service's statuses while it is bound: each change
 * repaints the playlist rows on the main thread, since changes also arrive from worker threads.
 */
class CacheObserver implements AudioCacheListener.StatusListener {
  private final RecyclerView playlistView;
  private final Runnable repaint = new Runnable() {
    @Override
    public void run() {
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      // No adapter yet means there is nothing to repaint.
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  };

  CacheObserver(RecyclerView playlistView) {
    this.playlistView = playlistView;
  }

  @Override
  public void onStatusChanged(String fileUri, CacheItem.CacheStatus status) {
    // Dropping any pending repaint before posting turns a burst of changes into one
    // notifyDataSetChanged.
    playlistView.removeCallbacks(repaint);
    playlistView.post(repaint);
  }
}
