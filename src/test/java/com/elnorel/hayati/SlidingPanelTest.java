/*
 * Checks under Robolectric that a SlidingPanel given a 500 ms duration attribute fades out on
 * hide(), turns GONE only once the fade has run, and keeps that GONE state through a save and
 * restore, while a panel never hidden restores as VISIBLE.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    /**
     * Both tests build every panel here, so a saved panel and its recreated copy share the same
     * 500 ms duration, the value the first test reads back from getAnimation().
     */
    private static SlidingPanel panel(Activity activity) {
        return new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
    }

    @Test
    public void hideFadesOverItsDurationThenGoesGoneAndStaysGoneAfterRecreation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel panel = panel(activity);
        activity.setContentView(panel);

        panel.hide();
        assertEquals(500, panel.getAnimation().getDuration());
        // Straight after hide() the fade is still running, so the panel stays VISIBLE; idling 600
        // ms, 100 ms past the 500 ms duration, lets the animation end and set GONE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // The state goes through a real Parcel and CREATOR, so SavedState's writing and reading
        // must agree; setDataPosition(0) rewinds the parcel before it is read back.
        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable restored = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        SlidingPanel recreated = panel(activity);
        recreated.onRestoreInstanceState(restored);
        assertEquals(View.GONE, recreated.getVisibility());
    }

    @Test
    public void aShownPanelStaysShownAfterRecreation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel recreated = panel(activity);
        // Here the Parcelable is handed over directly, without parceling, and the default VISIBLE
        // must survive.
        recreated.onRestoreInstanceState(panel(activity).onSaveInstanceState());
        assertEquals(View.VISIBLE, recreated.getVisibility());
    }
}
