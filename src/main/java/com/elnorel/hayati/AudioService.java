/*
 * A base playback service. onCreate wires a StatefulMediaPlayer to callbacks that drive the
 * playback state and the subclass hooks. startPlayback, playUrl and skip choose a path and title
 * and pass them to play, which needs the audio focus and then either resumes the loaded track or
 * resets the player and prepares the new track asynchronously. The playlist is a static field
 * shared by all instances, so a playlist set before the service starts is still seen. Each state
 * change that shows text reposts the foreground notification, whose controls send the subclass's
 * actions back to the service.
 */
package com.elnorel.hayati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that the PlaylistManagers hand over, or the track or URL an
 * intent names, while it holds the audio focus, and shows the title, the state and the playback
 * controls in a foreground notification. Subclasses map their intent actions to the calls below
 * and take the focus through focusHelper.
 */
public abstract class AudioService extends Service {
    /** PLAY extras: the track's path (a URL, an absolute path or a file name in the files dir) and its title. */
    static final String EXTRA_PATH = "com.elnorel.hayati.extra.PATH";
    static final String EXTRA_TITLE = "com.elnorel.hayati.extra.TITLE";
    private static final String CHANNEL_ID = "com.elnorel.hayati.playback";
    /**
     * startForeground rejects id 0, and each repost under this id replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Volatile, and each method reads it once into a local, so one call works on one playlist even
     * if a new playlist is set meanwhile.
     */
    private static volatile Playlist playlist;

    enum FocusState { FOCUSED, NO_FOCUS }

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    StatefulMediaPlayer player;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackState playbackState = PlaybackState.Stopped;
    // The track in the player, and the playlist's current track
    private String currentPath;
    private String currentTitle;
    /**
     * Index into the playlist's tracks; it can exceed the size of a newer, shorter playlist, which
     * is why startPlayback takes it modulo the size.
     */
    private int trackIndex;
    private String notificationText;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The AudioManager focus gain type the service plays with. */
    abstract int getFocusGainType();

    /** The AudioManager stream type the service plays on. */
    abstract int getStreamType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** The request that requestAudioFocus and releaseAudioFocus hand to focusHelper from API 26. */
    abstract AudioFocusRequest buildAudioFocusRequest();

    /** Gives the focus back; focusState is NO_FOCUS once it is. */
    abstract void releaseAudioFocus();

    /** Asks for the focus; focusState is FOCUSED once it is granted. */
    abstract void requestAudioFocus();

    protected abstract void onBufferingStart();

    protected abstract void onBufferingEnd();

    /** A buffering update of the source playing: progress is the percent buffered. */
    protected abstract void onPlaybackProgress(String source, long progress);

    protected abstract void onSeekComplete();

    /** A new track is loaded. */
    protected abstract void onTitleChanged(String title);

    /** The track played to its end. */
    protected abstract void onTrackComplete();

    /** The prepared track has started playing. */
    public abstract void onPrepared(MediaPlayer mediaPlayer);

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        player = new StatefulMediaPlayer();
        // Preparation is asynchronous: start happens here, once the data source is ready, and only
        // then is the subclass told.
        player.setOnPreparedListener(mp -> {
            player.start();
            onPrepared(mp);
        });
        player.setOnCompletionListener(mp -> {
            endPlayback();
            onTrackComplete();
        });
        // Handled here, so no completion follows; the next play loads the track again
        player.setOnErrorListener((mp, what, extra) -> {
            endPlayback();
            return true;
        });
        // Returns false, reporting the info as not handled; only buffering start and end reach the
        // subclass.
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                onBufferingStart();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                onBufferingEnd();
            }
            return false;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> onPlaybackProgress(currentPath, percent));
        player.setOnSeekCompleteListener(mp -> onSeekComplete());
        // Channels exist only from API 26; IMPORTANCE_LOW shows the notification without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The focus goes back first, then the player's resources are freed; the player can't be
        // used after release.
        releaseAudioFocus();
        player.release();
        super.onDestroy();
    }

    /**
     * Plays the track the intent names (EXTRA_PATH, EXTRA_TITLE), or else the current one: the
     * track in the player, or the playlist's current track when none has been loaded.
     */
    void startPlayback(Intent intent) {
        Playlist current = playlist;
        String path = intent.getStringExtra(EXTRA_PATH);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (path != null) {
            // A track of the playlist becomes its current track, so SKIP goes on from there
            for (int i = 0; current != null && i < current.tracks.size(); i++) {
                if (path.equals(current.tracks.get(i).path)) {
                    trackIndex = i;
                }
            }
        } else if (currentPath != null) {
            path = currentPath;
            title = currentTitle;
        } else if (current != null && !current.tracks.isEmpty()) {
            // A shorter playlist may have come since the index was set
            trackIndex %= current.tracks.size();
            path = current.tracks.get(trackIndex).path;
            title = current.tracks.get(trackIndex).title;
        } else {
            // No path given, nothing loaded and no tracks: there is nothing to play.
            return;
        }
        play(path, title);
    }

    /** Plays the URL in the intent's data, titled by EXTRA_TITLE or else by the URL. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        play(url, title != null ? title : url);
    }

    /** Pauses a playing track; releaseFocus gives the audio focus back as well. */
    void pause(boolean releaseFocus) {
        // Only a playing track is paused; a track still preparing is left to start when it is
        // ready.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotification(currentTitle + " (" + getString(R.string.audio_notification_paused) + ")");
        }
        // The focus is given back whether or not anything was playing.
        if (releaseFocus) {
            releaseAudioFocus();
        }
    }

    /** Pauses for a while: the focus is kept for the PLAY_IF_PAUSED that resumes. */
    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // A request with no path resumes the loaded track through play's resume branch.
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /** Plays the next track of the playlist, the first after the last. */
    void skip() {
        Playlist current = playlist;
        if (current != null && !current.tracks.isEmpty()) {
            // Wraps around: index 2 of a 3-track playlist gives (2 + 1) % 3 = 0.
            trackIndex = (trackIndex + 1) % current.tracks.size();
            play(current.tracks.get(trackIndex).path, current.tracks.get(trackIndex).title);
        }
    }

    /** Back to the start of the track; a playing track goes on playing. */
    void rewind() {
        if (player.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
            player.seekToPosition(0);
        }
    }

    void stop() {
        // Reset drops the loaded track; stopForeground(true) removes the notification before the
        // service stops itself.
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    void updateNotification(String text) {
        notificationText = text;
        updatePlaybackControls();
    }

    /** Posts the foreground notification with the controls of the playback state: pause while playing, play otherwise. */
    void updatePlaybackControls() {
        boolean playing = playbackState == PlaybackState.Playing;
        // The channel constructor exists only from API 26; older versions use the constructor
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()));
        // Calling startForeground again reposts the notification under the same id, replacing the
        // earlier one.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        // Request code 0 for all: the intents differ by action, so each button keeps its own
        // PendingIntent instead of replacing another's.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    // Loads the track unless it is in the player already, and plays it once the focus is held
    private void play(String path, String title) {
        // focusState is read right after the request, so it must be set by the time
        // requestAudioFocus returns; without FOCUSED nothing is loaded or played.
        requestAudioFocus();
        if (focusState != FocusState.FOCUSED) {
            return;
        }
        if (path.equals(currentPath) && player.isAllowed(StatefulMediaPlayer.Operation.START)) {
            // Resumes where the track is (from its start once it has completed)
            player.start();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(currentTitle + " (" + getString(R.string.audio_notification_playing) + ")");
            return;
        }
        // A new data source can only be set on a reset player, so the reset comes first; the new
        // path and title are stored before preparing so the callbacks report them.
        player.reset();
        currentPath = path;
        currentTitle = title;
        onTitleChanged(title);
        try {
            player.setAudioAttributes(buildAudioAttributes());
            // A URL or an absolute path as it is, a file name from the files dir, as TrackLookup does
            player.setDataSource(path.contains("://") || new File(path).isAbsolute() ? path : new File(getFilesDir(), path).getPath());
            // The OnPreparedListener starts playback when preparation completes; until then the
            // state is Preparing.
            player.prepareAsync();
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that can't be opened ends playback the same way a player error does.
            endPlayback();
        }
    }

    // After the track's end or an error: stopped, the focus given back, the title left on show
    private void endPlayback() {
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        // Shows the title alone, without a playing or paused note, and a play button, since the
        // state is Stopped.
        updateNotification(currentTitle);
    }
}
