/*
 * The test lists what the launcher activity shows over two builds, clearing the current playlist
 * before each so the second must come from saved state. main runs it through JUnitCore and sets
 * the exit status from the result.
 */
package com.elnorel.hayati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Example, not a test: starts the launcher activity under Robolectric, the host here, twice (the
 * first start makes and saves the playlist, the second loads it), taps and long-presses a track,
 * and prints what the screen shows. Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * JUnitCore applies the RunWith runner, so the Android environment exists; exit status is 0
     * only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // One track has all three metadata strings, the other has only a file name.
        host.holdTrack("morning.mp3", "Dawn Choir", "Early", "2019");
        host.holdTrack("river.mp3", null, null, null);
        for (String run : new String[] {"first start", "next start"}) {
            // Clearing the in-memory playlist forces each run to read it again, not reuse the
            // previous run's.
            Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(null);
            Audioplayer_1588447289_554db2c1ae activity = Robolectric.buildActivity(Audioplayer_1588447289_554db2c1ae.class).setup().get();
            System.out.println("== " + run + ": " + activity.getTitle());
            host.runStartedServices();
            // Started services run first, then 400 ms of idling lets the loading and panel
            // animation finish before anything is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            System.out.println("playlist: " + Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(activity));
            System.out.println("loading panel: " + (activity.findViewById(R.id.sliding_panel).getVisibility() == View.GONE ? "gone" : "shown"));
            RecyclerView list = activity.findViewById(R.id.track_list);
            // Only rows the RecyclerView has attached as children are listed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("track: " + ((TextView) list.getChildAt(i)).getText());
            }
            if (run.equals("next start")) {
                // Row 1 is the second held track, river.mp3; the tap starts a service, which is
                // run before reading its notification.
                list.getChildAt(1).performClick();
                host.runStartedServices();
                System.out.println("tapped River, player: " + host.player.playbackState + ", notification: "
                        + shadowOf(host.player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
                list.getChildAt(0).performLongClick();
                // The long-press starts a lookup on trackLookup; joining it before idling makes
                // sure the info dialog exists.
                activity.trackLookup.join();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
                // Newlines are replaced so the dialog's message prints on one line.
                System.out.println("long-pressed Morning, dialog: " + shadowOf(info).getTitle() + " / "
                        + shadowOf(info).getMessage().toString().replace('\n', ' '));
            }
        }
    }
}
