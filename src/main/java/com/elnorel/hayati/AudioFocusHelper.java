/*
 * Wraps the AudioManager focus calls for an AudioService. The pre-26 calls register this helper as
 * the listener directly, while the API 26 calls take an AudioFocusRequest. Any focus loss reported
 * to onAudioFocusChange pauses the service and gives the focus back.
 */
package com.elnorel.hayati;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService, and pauses the service
 * when another app takes the focus away. Each call returns whether the AudioManager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Before API 26: requests focus of the given gain type for the service's stream. */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Removes this helper as the listener, so no later focus change reaches the service.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** From API 26; the request must name this helper as its listener. */
    boolean requestFocusRequest(AudioFocusRequest request) {
        // A delayed grant also returns false, since only AUDIOFOCUS_REQUEST_GRANTED counts.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every loss (permanent, transient, may duck) is negative. Playback pauses and the focus
        // is given up; the next PLAY asks for it again.
        if (focusChange < 0) {
            service.pause(true);
        }
    }
}
