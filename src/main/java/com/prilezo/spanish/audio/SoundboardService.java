/*
 * Runs soundboard playback on top of AudioService. onStartCommand maps each action string to a
 * process*Request handler, and onPrepared then marks playback as Playing, updates the notification
 * and starts the player. The media session, URL playback, connectivity monitor and Wi-Fi lock
 * hooks are empty overrides, so those steps do nothing for this service. Audio focus is requested
 * as a transient, duck-allowed gain, and focusState records whether it is held. On API 26+ this
 * uses one cached AudioFocusRequest, and on older versions it uses the stream type. Replaying a
 * sound that is already playing first rewinds it to 0 and then runs the base play handling.
 */
package com.prilezo.spanish.audio;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service used for soundboard playback.
 */
public class SoundboardService extends AudioService {

    /**
     * Built on first use by getAudioFocusRequest and then reused, so the request and the abandon
     * calls on API 26+ get the same object.
     */
    protected AudioFocusRequest focusRequest = null;

    /* ------------------------------------------------------------- */
    /* Core Service Hooks                                             */
    /* ------------------------------------------------------------- */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent there is no action to dispatch, so nothing runs and the service
        // reports not-sticky.
        if (intent == null)
            return START_NOT_STICKY;

        // The literal is compared with equals on the action, so a null action falls through every
        // branch without throwing. Any unrecognised action is ignored in the same way.
        String action = intent.getAction();

        // These literals must match what getPlayAction and the other getters below return;
        // otherwise intents built from those getters reach no branch. URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED have no getter in this class.
        if ("com.prilezo.spanish.audio.soundboard.action.PLAY".equals(action)) {
            processPlayRequest(intent);
        } else if ("com.prilezo.spanish.audio.soundboard.action.PAUSE".equals(action)) {
            processPauseRequest(true);
        } else if ("com.prilezo.spanish.audio.soundboard.action.SKIP".equals(action)) {
            processSkipRequest();
        } else if ("com.prilezo.spanish.audio.soundboard.action.STOP".equals(action)) {
            processStopRequest();
        } else if ("com.prilezo.spanish.audio.soundboard.action.REWIND".equals(action)) {
            processRewindRequest();
        } else if ("com.prilezo.spanish.audio.soundboard.action.URL".equals(action)) {
            processUrlRequest(intent);
        } else if ("com.prilezo.spanish.audio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            processPauseIfPlayingRequest();
        } else if ("com.prilezo.spanish.audio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            processPlayIfPausedRequest(intent);
        }

        // If the process is killed after this returns, the system does not recreate the service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before startPlayer. The notification then shows the current
        // title followed by the playing label in parentheses.
        setPlaybackState(AudioService.State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /* ------------------------------------------------------------- */
    /* AudioService Hooks                                             */
    /* ------------------------------------------------------------- */

    @Override
    protected final void setUpMediaSession() {
    }

    /**
     * This and the release, URL, connectivity and Wi-Fi lock hooks that follow are empty and
     * final. Subclasses cannot add behaviour to them, and any base-class call to them has no
     * effect here.
     */
    @Override
    protected final void releaseMediaSession() {
    }

    @Override
    protected final void playUrl(String url, long startPosition) {
    }

    @Override
    protected final void setUpConnectivityMonitor() {
    }

    @Override
    protected final void releaseWifiLock() {
    }

    @Override
    protected final void streamUrl(String url) {
    }

    /* ------------------------------------------------------------- */
    /* Identifiers                                                    */
    /* ------------------------------------------------------------- */

    @Override
    final int getServiceId() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /* ------------------------------------------------------------- */
    /* Action Strings                                                 */
    /* ------------------------------------------------------------- */

    @Override
    public final String getPlayAction() {
        // onStartCommand compares against these same strings, so changing one requires changing
        // the matching branch there.
        return "com.prilezo.spanish.audio.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.prilezo.spanish.audio.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.prilezo.spanish.audio.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.prilezo.spanish.audio.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.prilezo.spanish.audio.soundboard.action.REWIND";
    }

    /* ------------------------------------------------------------- */
    /* Playback Control                                               */
    /* ------------------------------------------------------------- */

    @Override
    final void giveUpAudioFocus() {
        boolean success;

        // On API 26+, abandonFocus takes the same cached request that was used to gain focus;
        // older versions use the form without a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only while focusState says it is held. The state is cleared only
            // on success, so a failed abandon leaves focus recorded as held and a later call tries
            // again.
            if (focusState == AudioService.AudioFocus.FocusNoDuck && focusListener != null) {
                success = focusListener.abandonFocus(getAudioFocusRequest());
                if (success)
                    focusState = AudioService.AudioFocus.FocusNone;
            }
        } else {
            if (focusState == AudioService.AudioFocus.FocusNoDuck && focusListener != null) {
                success = focusListener.abandonFocus();
                if (success)
                    focusState = AudioService.AudioFocus.FocusNone;
            }
        }
    }

    @Override
    final void tryToGetAudioFocus() {
        boolean success;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held. If focusListener is null, nothing is
            // requested and focusState stays unchanged.
            if (focusState != AudioService.AudioFocus.FocusNoDuck) {
                if (focusListener != null) {
                    success = focusListener.requestFocus(getAudioFocusRequest());
                    if (success)
                        focusState = AudioService.AudioFocus.FocusNoDuck;
                }
            }
        } else {
            if (focusState != AudioService.AudioFocus.FocusNoDuck) {
                if (focusListener != null) {
                    success = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
                    if (success)
                        focusState = AudioService.AudioFocus.FocusNoDuck;
                }
            }
        }
    }

    @Override
    final void processPlayRequest(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (playbackState == AudioService.State.Playing) {
            // The rewind happens only if a player exists and supports SEEK_TO; otherwise the base
            // handling runs without it.
            if (player != null) {
                if (player.supports(PlayerAdapter.Capability.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
        }
        // The base play handling runs in every playback state, after any rewind.
        super.processPlayRequest(intent);
    }

    /* ------------------------------------------------------------- */
    /* Audio Focus                                                    */
    /* ------------------------------------------------------------- */

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once, so the focusListener captured here is kept even if the field changes later.
        // "Will pause when ducked" means the listener receives the duck event instead of the
        // system lowering the volume automatically.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();

        }
        return focusRequest;
    }
}
