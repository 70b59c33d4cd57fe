/*
 * Tests SoundboardService through onStartCommand with soundboard action intents. setUp calls
 * AudioServiceTest.fourSecondTracks before building the service and gives the service the lessons
 * playlist. send builds the action intent, adds the track index when it is zero or more, and idles
 * the main looper so the request takes effect. idleFor moves the looper clock to advance playback,
 * and assertPosition compares positions within 100 ms. One test walks through play, restart,
 * pause, resume, skip, rewind and stop; the other checks the focus request, transient and
 * permanent focus loss, and abandonment on stop.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;

/** The soundboard's requests and its audio focus. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private Application app;
    private SoundboardService service;

    /** The player screen's tracks, as the playlist manager expands them from the track arrays. */
    static Playlist lessons(Context context) {
        // The expander and its basePath both take the player screen's asset folder. The four track
        // arrays are passed in matching order: files, titles, descriptions, types.
        // PlaylistManagerTest also uses this to build the file it saves.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio66752/playlist_483020_492409_66752", null);
        expander.basePath = "Audio66752/playlist_483020_492409_66752";
        Resources res = context.getResources();
        return expander.addTracks(res.getStringArray(R.array.Audio66752_track_files),
                res.getStringArray(R.array.Audio66752_track_titles),
                res.getStringArray(R.array.Audio66752_track_descriptions),
                res.getStringArray(R.array.Audio66752_track_types)).toPlaylist();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before the service is built.
        AudioServiceTest.fourSecondTracks();
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(lessons(app));
    }

    private void send(String action, int track) {
        Intent intent = new Intent("com.prilezo.spanish.audio.soundboard.action." + action, null, app,
                SoundboardService.class);
        // A track of -1 adds no TRACK_INDEX extra, for requests that act on the current track.
        if (track >= 0) {
            intent.putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", track);
        }
        // Every call uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Within 100 ms: a thread another test left behind may move the shared clock on. */
    private void assertPosition(int expected) {
        int position = service.getCurrentPosition();
        // The check is strict: for an expected 1500, positions from 1401 to 1599 pass.
        assertTrue(expected + " ms expected, was " + position, Math.abs(position - expected) < 100);
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, so playback
        // moves forward by the same amount.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playRestartsAPlayingSoundAndTheOtherRequestsControlIt() {
        send("PLAY", 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Lesson 1: Greetings (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        idleFor(1500);
        assertPosition(1500);
        // A second PLAY of the same track restarts it, moving the position from 1500 back to 0.
        send("PLAY", 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertPosition(0);

        idleFor(500);
        send("PAUSE", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        // PAUSE_IF_PLAYING on a paused sound changes nothing.
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        send("PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resumed where it was paused, not restarted.
        assertPosition(500);
        // PLAY_IF_PAUSED while playing neither restarts the sound nor moves it. With no time
        // idled, the position is still 500.
        send("PLAY_IF_PAUSED", -1);
        assertPosition(500);
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.State.Paused, service.getState());

        // SKIP moves to the next track and plays it, even from the paused state.
        send("SKIP", -1);
        assertEquals("Lesson 2: Numbers", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        idleFor(1000);
        // After 1000 ms into the second track, REWIND puts the position back to 0.
        send("REWIND", -1);
        assertPosition(0);
        send("STOP", -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void audioFocusIsRequestedForPlayFollowedAndAbandonedOnStop() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        send("PLAY", 1);
        // Reads the last focus request from the shadow; it is the one that PLAY made.
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());

        // Another app takes focus for a while: the sound pauses, and plays on when focus returns.
        request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        // Taken for good: it stays paused even when focus comes back.
        request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());

        send("STOP", -1);
        // Stopping abandons the very request object that PLAY made, not merely an equal one.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }
}
