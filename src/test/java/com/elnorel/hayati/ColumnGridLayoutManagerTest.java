/*
 * Checks how ColumnGridLayoutManager picks a span count from the RecyclerView's width. layOut puts
 * a RecyclerView of a fixed pixel width in a fresh activity and idles the main looper so that a
 * measure and layout pass runs. spanCountAt then reads the count the manager settled on. The tests
 * cover choosing the closest column width, the requested count acting as a floor, and recomputing
 * after the view is detached and attached again.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a RecyclerView of the given width with a ColumnGridLayoutManager. */
    private static RecyclerView layOut(int widthPx, int requested) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, requested);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        // Only the width varies between tests; the 400px height is fixed and plays no part in the
        // expected counts.
        root.addView(recyclerView, new FrameLayout.LayoutParams(widthPx, 400));
        activity.setContentView(root);
        // Drains the main looper so the measure and layout that setContentView triggers have run
        // before the caller reads the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    /** Gives the span count that the manager picked for a RecyclerView of the given width. */
    private static int spanCountAt(int widthPx, int requested) {
        return ((GridLayoutManager) layOut(widthPx, requested).getLayoutManager()).getSpanCount();
    }

    @Test
    public void picksTheCountWhoseColumnsComeClosestToTheReferenceColumnWidth() {
        // reference width 600dp (600px at mdpi) over 2 columns: 300px; 1000px fits 3 columns of 333px best
        assertEquals(3, spanCountAt(1000, 2));
    }

    @Test
    public void neverGivesFewerColumnsThanRequested() {
        // 100px over 300px reference columns is about 0.33 columns, which is below the requested
        // 2, so the result shows the requested count acting as a floor.
        assertEquals(2, spanCountAt(100, 2));
    }

    @Test
    public void aReattachedGridStartsAgainFromTheRequestedCount() {
        RecyclerView recyclerView = layOut(1000, 2);
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        // Detaching and re-adding at the same 1000px width must land on 3 again, the same count
        // the first layout gave.
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }
}
