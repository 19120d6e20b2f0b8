/*
 * A grid layout manager that, once attached to a RecyclerView, can replace the requested column
 * count with one whose column width best matches a reference width from DisplayUtils, when
 * DisplayUtils turns adaptive columns on. onAttachedToWindow stores a weak reference to the view
 * and applies the count. If the view has no width yet, a one-shot layout listener recomputes the
 * count after layout. Each recomputation starts from the constructor's count, not the last one
 * applied.
 */
package com.elnorel.hayati;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last count applied through setSpanCount.
     */
    protected int spanCount;
    /** The count asked for in the constructor; every recomputation starts from it. */
    private final int requestedSpanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it is reset to empty on detach,
     * which makes computeSpanCount return the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<>(null);

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; removeGlobalOnLayoutListener
            // is the only name available before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view is not laid out yet, so the requested count is kept for now
        // and the listener applies the adaptive count after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();

        if (DisplayUtils.useAdaptiveColumns(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int colWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int lastDistanceFromColWidth = Integer.MAX_VALUE;
            int minDistFromColWidth = Integer.MAX_VALUE;
            int preferredSpanCount = spanCount;
            int i = 0;
            // Try nine span counts starting at the requested one and keep the one whose
            // column width comes closest to the reference column width
            while (i < 9) {
                // Example: a reference width of 1200 and a requested 3 give colWidth 400. With a
                // 2000-pixel view, 3 columns are 666 wide (distance 266), 4 are 500 (100), 5 are
                // 400 (0), and 6 are 333 (67, larger than the last). The loop stops there and 5 is
                // chosen. Integer division truncates the widths.
                int nextSpanCount = spanCount + i;
                int distanceFromColWidth = Math.abs(recyclerWidth / nextSpanCount - colWidth);

                if (distanceFromColWidth < minDistFromColWidth) {
                    minDistFromColWidth = distanceFromColWidth;
                    preferredSpanCount = nextSpanCount;
                } else if (distanceFromColWidth > lastDistanceFromColWidth) {
                    break;
                }

                lastDistanceFromColWidth = distanceFromColWidth;
                i++;
            }
            spanCount = preferredSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
