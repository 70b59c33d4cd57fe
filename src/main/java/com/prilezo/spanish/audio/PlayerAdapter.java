/*
 * Guards a MediaPlayer by tracking whether a track is prepared. The constructor wires in the
 * service's listeners, setDataSource and prepareAsync load a track, and the wrapped prepared
 * listener sets the flag that start, pause, seekTo, getDuration and getCurrentPosition check.
 * reset and release clear the flag, so after either one the guarded calls do nothing or return -1
 * until a new track is prepared.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that AudioService plays through. It remembers whether the player has
 * finished preparing, so callers ask supports() instead of following MediaPlayer's state machine
 * themselves: calls that MediaPlayer would refuse in its current state are not made.
 */
public class PlayerAdapter {

    /**
     * What the loaded track allows. SEEK_TO needs a prepared track with a known length, so a live
     * stream never supports it.
     */
    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    private boolean prepared = false;

    /**
     * The listeners are the service's. The prepared listener is called after the adapter has
     * marked itself prepared, so the service may seek and start from within it. The wake lock
     * keeps the CPU running while the screen is off.
     */
    public PlayerAdapter(Context context, AudioAttributes audioAttributes,
                         final MediaPlayer.OnPreparedListener preparedListener,
                         MediaPlayer.OnCompletionListener completionListener,
                         MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer = new MediaPlayer();
        // Needs the WAKE_LOCK permission; the player holds the lock only while it plays.
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // AudioAttributes exist from Lollipop on; on earlier versions, or when no attributes are
        // given, the music stream is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioAttributes != null) {
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the listener runs, so start and seekTo called from within it are not
                // skipped.
                prepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Plays a stretch of a file, as an asset inside the APK is. The caller closes the descriptor.
     */
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    public void setDataSource(String url) throws IOException {
        mediaPlayer.setDataSource(url);
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        if (prepared) {
            // Before preparation this does nothing, rather than letting MediaPlayer raise an
            // error.
            mediaPlayer.start();
        }
    }

    public void pause() {
        // A prepared track that isn't playing is left as it is.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Back to the idle state, ready for a new data source.
     */
    public void reset() {
        // Cleared first, because afterwards the player is idle and needs setDataSource and
        // prepareAsync before the guarded calls may run again.
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                // MediaPlayer reports -1 for a length it doesn't know, as with a live stream, so
                // such a track can't seek.
                return prepared && mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    public void seekTo(int msec) {
        if (supports(Capability.SEEK_TO)) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * -1 while nothing is prepared or the length is unknown.
     */
    public int getDuration() {
        if (!prepared) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        // A length of 0 or less is also reported as -1.
        return duration > 0 ? duration : -1;
    }

    /**
     * -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void setVolume(float volume) {
        // The same gain goes to the left and right channels; MediaPlayer takes it in the range 0
        // to 1.
        mediaPlayer.setVolume(volume, volume);
    }
}
