/*
 * Holds static state shared by all users of the class, including a receiver for the audio
 * service's state-change broadcasts. While awaitingItem is set, the first Paused broadcast stores
 * its current item in currentItem and clears the flag.
 */
package com.prilezo.spanish.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
  static AudioItem currentItem;
  static AudioServiceReceiver serviceReceiver;
  static LocalBroadcastManager broadcastManager;
  static boolean awaitingItem;

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent != null && "com.prilezo.spanish.audio.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String audioState = intent.getStringExtra("com.prilezo.spanish.audio.extra.STATE");
        // valueOf throws if the state extra is missing or is not one of the State constant names.
        AudioService.State state = AudioService.State.valueOf(audioState);
        switch(state) {
          case Preparing:
          case Stopped:
          case Playing:
            // Nothing to do
            break;
          case Paused:
            // Only the first Paused after awaitingItem is set records an item; later Paused
            // broadcasts leave currentItem as it is.
            if(awaitingItem) {
              currentItem = intent.getParcelableExtra("com.prilezo.spanish.audio.extra.CURRENT_ITEM");
              awaitingItem = false;
            }
            break;
        }
      }
    }
  }
}
