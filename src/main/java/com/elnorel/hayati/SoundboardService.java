/*
 * Runs a soundboard audio service on top of AudioService, which supplies the player, playback
 * state, focus state and focus helper used here. onStartCommand dispatches start commands by
 * action string, and the noisy-output receiver registered in onCreate sends a pause through the
 * same method. On API 26 and later, audio focus is requested and abandoned with one cached
 * AudioFocusRequest; older releases use a plain gain type. focusState changes only when the helper
 * reports success. Every playback callback except onPrepared is left empty.
 */
package com.elnorel.hayati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.elnorel.hayati.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.elnorel.hayati.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause is delivered by calling onStartCommand directly rather than starting
                // the service, so it runs at once on the receiver's thread and passes flags and
                // startId of 0.
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getStreamType() {
        // Sounds play on the ring stream, so their volume follows the ringer volume.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        return "com.elnorel.hayati.soundboard.action.PLAY";
    }

    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onBufferingStart() {
    }

    @Override
    protected final void onPlaybackProgress(String source, long progress) {
    }

    @Override
    protected final void onSeekComplete() {
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    @Override
    protected final void onTrackComplete() {
    }

    @Override
    public final String getPauseAction() {
        return "com.elnorel.hayati.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.elnorel.hayati.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.elnorel.hayati.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.elnorel.hayati.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The request is built lazily and cached so that requestAudioFocus and releaseAudioFocus
        // pass the same object. It asks for transient, duckable focus, accepts a delayed grant and
        // pauses instead of ducking.
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(buildAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusHelper).build();
        }
        return this.focusRequest;
    }

    @Override
    final void releaseAudioFocus() {
        // Below API 26 the helper's older abandon call is used. On either path, the state drops to
        // NO_FOCUS only when it was FOCUSED and the helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == AudioService.FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.abandonFocusRequest(buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.NO_FOCUS;
            }
        } else if (this.focusState == AudioService.FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.abandonFocus()) {
            this.focusState = AudioService.FocusState.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() {
        // The request is skipped when focus is already held or no helper exists, and a request the
        // helper reports as failed leaves focusState unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState != AudioService.FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.requestFocusRequest(buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        } else if (this.focusState != AudioService.FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }

    // Restarts the current sound from the beginning if it is already playing
    @Override
    final void startPlayback(Intent intent) {
        // The seek happens only when the player allows SEEK_TO in its current state, and
        // super.startPlayback runs in every case.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
            this.player.seekToPosition(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registration uses the application context and swallows exceptions, so a failure does
            // not abort onCreate.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // This swallows the exception raised when the receiver was never registered, for
            // example after registration in onCreate failed.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification shows the current title followed by the playing label in parentheses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackControls();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing, and PAUSE always passes true to
        // pause.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elnorel.hayati.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.elnorel.hayati.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.elnorel.hayati.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.elnorel.hayati.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.elnorel.hayati.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.elnorel.hayati.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.elnorel.hayati.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.elnorel.hayati.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // After the process is killed, the service is not recreated
        // until another start command arrives.
        return START_NOT_STICKY;
    }
}
