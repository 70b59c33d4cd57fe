/*
 * Drives AudioService directly with PLAY and PAUSE intents while InterstitialHelperBase's receiver
 * listens for its state broadcasts, then checks the static fields the receiver keeps. While
 * awaitingItem is true, the first pause records the paused track as currentItem and clears the
 * flag, so later pauses leave the record alone. The statics outlive tests, so the test sets both
 * before sending anything.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interstitial helper's receiver keeps the item paused while it awaits one. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered by the test itself and unregistered in tearDown, so it hears nothing from later
     * tests.
     */
    private final InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
    private AudioService service;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, int track) {
        Intent intent = new Intent("com.prilezo.spanish.audio.audio.action." + action, null, app, AudioService.class);
        intent.putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", track);
        // Calls onStartCommand directly instead of startService, then idles so the STATE_CHANGED
        // broadcast reaches the receiver.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void keepsTheItemOfTheFirstPauseWhileAwaiting() {
        AudioServiceTest.fourSecondTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(SoundboardServiceTest.lessons(app));
        IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;

        send("PLAY", 1);
        // Playing alone records nothing.
        assertNull(InterstitialHelperBase.currentItem);
        // -1 names no track, so the pause applies to what is playing: index 1, the second lesson,
        // since indexes count from 0.
        send("PAUSE", -1);
        assertEquals("lesson_02_numbers.mp3", InterstitialHelperBase.currentItem.uri);
        assertEquals("Lesson 2: Numbers", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);

        send("PLAY", 2);
        send("PAUSE", -1);
        // Still the first recorded lesson: with awaitingItem now false, pausing track 2 changes
        // nothing.
        assertEquals("lesson_02_numbers.mp3", InterstitialHelperBase.currentItem.uri);
    }
}
