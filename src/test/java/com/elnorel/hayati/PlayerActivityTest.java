/*
 * Drives the Audioplayer_1588447289_554db2c1ae activity end to end under Robolectric, with Host
 * standing in for the device. start builds and resumes the activity, records its controller for
 * tearDown, runs the services the activity started so its playlist gets loaded or expanded, and
 * lets 400 ms of posted work run. The tests then act on the track list: a first and a second
 * start, a tap that makes SoundboardService play, a skip, and long presses that show track info or
 * a toast. The static current playlist is cleared before each test and between starts, so every
 * start builds its playlist afresh.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Host host = new Host();
    private final List<ActivityController<Audioplayer_1588447289_554db2c1ae>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static, so a playlist left by an earlier test would otherwise
        // reach this test's activity.
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Destroys the started activities, so that none of them answers the next test's broadcasts. */
    @After
    public void tearDown() {
        started.forEach(ActivityController::destroy);
    }

    private Audioplayer_1588447289_554db2c1ae start() {
        // setup() takes the activity through create, start and resume before the services it
        // started are run.
        ActivityController<Audioplayer_1588447289_554db2c1ae> controller = Robolectric.buildActivity(Audioplayer_1588447289_554db2c1ae.class).setup();
        started.add(controller);
        Audioplayer_1588447289_554db2c1ae activity = controller.get();
        host.runStartedServices();
        // Advances the main looper clock by 400 ms, so work the activity posted with a delay of up
        // to that runs before the views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity;
    }

    private static RecyclerView list(Audioplayer_1588447289_554db2c1ae activity) {
        return activity.findViewById(R.id.track_list);
    }

    private static String titleAt(Audioplayer_1588447289_554db2c1ae activity, int position) {
        // Child index stands for adapter position only while every item is laid out, which holds
        // with three tracks in view; each child is taken to be a TextView.
        return ((TextView) list(activity).getChildAt(position)).getText().toString();
    }

    /** Long-presses a track and waits for its lookup to answer. */
    private static void longPress(Audioplayer_1588447289_554db2c1ae activity, int position) throws InterruptedException {
        list(activity).getChildAt(position).performLongClick();
        // The long press starts a TrackLookup off the main thread; join waits for it, and idling
        // then runs what it handed to the main looper.
        TrackLookup lookup = activity.trackLookup;
        lookup.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartListsTheResourceTracksAndTheNextStartLoadsTheSavedFile() {
        Audioplayer_1588447289_554db2c1ae first = start();
        // Three tracks come from the resource arrays, the sliding panel stays hidden, and the
        // expanded playlist is saved under PLAYLIST_FILENAME.
        assertEquals(3, list(first).getAdapter().getItemCount());
        assertEquals("Morning", titleAt(first, 0));
        assertEquals(View.GONE, first.findViewById(R.id.sliding_panel).getVisibility());
        assertTrue(new File(first.getFilesDir(), Audioplayer_1588447289_554db2c1ae.PLAYLIST_FILENAME).exists());

        // Clearing the static playlist makes the second start go through the saved file, which it
        // finds FRESH, rather than reuse the one in memory.
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588447289_554db2c1ae next = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(next));
        assertEquals("Night", titleAt(next, 2));
        assertEquals(View.GONE, next.findViewById(R.id.sliding_panel).getVisibility());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        // Only river.mp3 is held, and it is the track at position 1 that is tapped below.
        host.holdTrack("river.mp3", null, null, null);
        Audioplayer_1588447289_554db2c1ae activity = start();
        list(activity).getChildAt(1).performClick();
        host.runStartedServices();
        // The tap starts SoundboardService, which runStartedServices hands to host.player.
        assertEquals(AudioService.PlaybackState.Playing, host.player.playbackState);
        assertEquals("River", host.player.getCurrentTitle());
    }

    @Test
    public void afterAFirstStartSkipPlaysTheNextTrackOfTheExpandedPlaylist() throws Exception {
        host.holdTrack("river.mp3", null, null, null);
        host.holdTrack("night.mp3", null, null, null);
        Audioplayer_1588447289_554db2c1ae activity = start();
        list(activity).getChildAt(1).performClick();
        host.runStartedServices();
        // The skip action goes straight to the same service with startId 2; Night follows River in
        // the expanded playlist.
        host.player.onStartCommand(new Intent(host.player.getSkipAction()), 0, 2);
        assertEquals("Night", host.player.getCurrentTitle());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        // morning.mp3 has full metadata and river.mp3 has none, so the two dialogs show both
        // message forms.
        host.holdTrack("morning.mp3", "Dawn Choir", "Early", "2019");
        host.holdTrack("river.mp3", null, null, null);
        Audioplayer_1588447289_554db2c1ae activity = start();

        longPress(activity, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning", shadowOf(info).getTitle().toString());
        // With metadata, the message is artist, album, year and description on separate lines;
        // without it, only the description is left, as the River dialog shows.
        assertEquals("Dawn Choir\nEarly\n2019\nBirds at dawn", shadowOf(info).getMessage().toString());
        assertTrue(activity.trackInfoReady);

        longPress(activity, 1);
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("River", shadowOf(plain).getTitle().toString());
        assertEquals("Water over stones", shadowOf(plain).getMessage().toString());
    }

    @Test
    public void longPressOnATrackThatCannotBeFoundShowsTheToast() throws Exception {
        Audioplayer_1588447289_554db2c1ae activity = start();
        // No file is held, so night.mp3 is missing from the files dir; the lookup fails, a toast
        // shows, and loadErrorMessage keeps the missing path.
        longPress(activity, 2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(activity.getFilesDir(), "night.mp3").getPath(), activity.loadErrorMessage);
    }
}
