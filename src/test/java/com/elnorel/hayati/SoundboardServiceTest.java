/*
 * Drives SoundboardService by calling onStartCommand with action intents, then checks its playback
 * state, the shadow MediaPlayer's state and data source, the focus state and the foreground
 * notification's text. setUp registers 10 s media for two files and a URL, hands a two-track
 * playlist to AudioService.onPlaylistLoaded, builds the service, and makes its shadow player fail
 * on calls made in the wrong state. Every send idles the main looper so posted work has run before
 * anything is asserted.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each test appends an action name such as PLAY, SKIP or REWIND to this prefix.
     */
    private static final String ACTION = "com.elnorel.hayati.soundboard.action.";
    /**
     * Only needs to match the data source registered for it in setUp.
     */
    private static final String URL = "http://127.0.0.1/bell.mp3";

    private Context context;
    private ShadowAudioManager audio;
    private SoundboardService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The media as a device holds it: the playlist's files in the files dir, and a URL
        for (String source : new String[] {file("one.mp3"), file("two.mp3"), URL}) {
            // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay,
            // which is why idling 11 s later runs a track to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        Playlist playlist = new Playlist("sounds", "Sounds");
        playlist.tracks.add(new AudioItem("one.mp3", "One", null, null));
        playlist.tracks.add(new AudioItem("two.mp3", "Two", null, null));
        // The playlist is loaded before the service is built, so a PLAY with no path has One as
        // its current track.
        AudioService.onPlaylistLoaded(playlist);
        // create() runs only onCreate; start commands arrive later through send.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // A call in the wrong state fails as on a device
        shadowOf(service.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    /**
     * The service resolves a track name such as "one.mp3" against the files dir, so expected data
     * sources are built the same way.
     */
    private String file(String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 are passed on every call; the id is never checked.
        service.onStartCommand(intent, 0, 1);
        // Running what the service posted, such as the player's prepared callback, settles its
        // state before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String path, String title) {
        send(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_PATH, path).putExtra(AudioService.EXTRA_TITLE, title));
    }

    /**
     * A playing track needs all four to agree: the service's state, a STARTED shadow player, the
     * expected source and a "Title (Playing)" notification.
     */
    private void assertPlaying(String source, String notification) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource(source), shadowOf(service.player).getDataSource());
        assertEquals(notification, notificationText());
    }

    /**
     * Reads the text of the last notification passed to startForeground, "Title (State)" while
     * playing or paused and the bare title after a track ends.
     */
    private String notificationText() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertFocus(AudioService.FocusState state) {
        assertEquals(state, service.focusState);
    }

    @Test
    public void playPlaysTheNamedTrackHoldingTheFocus() {
        play("one.mp3", "One");

        assertPlaying(file("one.mp3"), "One (Playing)");
        assertFocus(AudioService.FocusState.FOCUSED);
        // The listener registered with the focus request is the service's own focusHelper.
        assertSame(service.focusHelper, audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener());
    }

    @Test
    public void playWithoutATrackPlaysThePlaylistsCurrentTrack() {
        send("PLAY");

        assertPlaying(file("one.mp3"), "One (Playing)");
    }

    @Test
    public void pauseAndNoisyOutputPauseAndPlayIfPausedResumes() {
        play("one.mp3", "One");
        // Two seconds of playback make the resume position checkable: it must come back as 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        // A user PAUSE gives the focus up, unlike PAUSE_IF_PLAYING, which keeps it.
        assertFocus(AudioService.FocusState.NO_FOCUS);

        send("PLAY_IF_PAUSED");
        assertPlaying(file("one.mp3"), "One (Playing)");
        assertEquals(2000, service.player.getCurrentPosition());
        assertFocus(AudioService.FocusState.FOCUSED);

        // Sent through the context so the service's registered receiver gets it; the idle delivers
        // it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals("One (Paused)", notificationText());
    }

    @Test
    public void pauseIfPlayingKeepsTheFocusAndPlayIfPausedLeavesAStoppedTrack() {
        play("one.mp3", "One");
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFocus(AudioService.FocusState.FOCUSED);

        // After STOP nothing is paused, so PLAY_IF_PAUSED must leave the service Stopped.
        send("STOP");
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void skipGoesOnFromTheTappedTrackAndWrapsAround() {
        // One then SKIP plays Two, a second SKIP wraps back to One, and tapping Two then SKIP
        // again gives One, so skipping follows the tapped track.
        play("one.mp3", "One");
        send("SKIP");
        assertPlaying(file("two.mp3"), "Two (Playing)");

        send("SKIP");
        assertPlaying(file("one.mp3"), "One (Playing)");

        play("two.mp3", "Two");
        send("SKIP");
        assertPlaying(file("one.mp3"), "One (Playing)");
    }

    @Test
    public void playWhilePlayingAndRewindRestartTheTrack() {
        play("one.mp3", "One");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // ShadowMediaPlayer counts a started player's position from its last pause or seek, so
        // a second start() alone would reset it without one
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        // A PLAY of the track already playing restarts it at position 0 instead of carrying on.
        play("one.mp3", "One");
        assertEquals(0, service.player.getCurrentPosition());
        assertPlaying(file("one.mp3"), "One (Playing)");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s more, REWIND seeks back to 0 and keeps the track playing.
        send("REWIND");
        assertEquals(0, service.player.getCurrentPosition());
        assertPlaying(file("one.mp3"), "One (Playing)");
    }

    @Test
    public void stopReleasesTheFocusAndEndsTheForegroundService() {
        play("one.mp3", "One");
        send("STOP");

        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFocus(AudioService.FocusState.NO_FOCUS);
        // The request abandoned is the same object the service requested with.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Nothing is loaded to seek in, and no notification comes back
        send("REWIND");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheUrlAsItIs() {
        // The URL travels as the intent's data, not as extras, and serves as the notification
        // title too.
        send(new Intent(ACTION + "URL", Uri.parse(URL)));

        assertPlaying(URL, URL + " (Playing)");

        // The notification's PLAY resumes the URL, not the playlist's track
        send("PAUSE");
        send("PLAY");
        assertPlaying(URL, URL + " (Playing)");
    }

    @Test
    public void nothingPlaysWhenTheFocusIsRefused() {
        // With the focus refused the player never leaves IDLE, so no source is ever set.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play("one.mp3", "One");

        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.player).getState());
    }

    @Test
    public void aLossOfFocusPausesAndGivesItBack() {
        play("one.mp3", "One");
        // Calls the registered listener directly, as the system would on a transient loss.
        audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFocus(AudioService.FocusState.NO_FOCUS);
    }

    @Test
    public void theEndOfATrackOrAnErrorStopsAndGivesTheFocusBackAndPlayStartsAgain() {
        play("one.mp3", "One");
        // Eleven seconds is past the 10 s duration, so completion fires; the notification then
        // drops its state suffix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFocus(AudioService.FocusState.NO_FOCUS);
        assertEquals("One", notificationText());

        send("PLAY");
        assertPlaying(file("one.mp3"), "One (Playing)");

        // An error from the player ends playback like completion does, and PLAY still recovers.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFocus(AudioService.FocusState.NO_FOCUS);
        send("PLAY");
        assertPlaying(file("one.mp3"), "One (Playing)");
    }

    @Test
    public void aTrackThatFailsToLoadStopsAndGivesTheFocusBack() {
        // addException makes setting this path as the data source throw, so loading fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file("gone.mp3")), new IOException("gone"));
        play("gone.mp3", "Gone");

        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFocus(AudioService.FocusState.NO_FOCUS);
    }
}
