package com.velsalor.avb;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A recycler grid layout manager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive; it is
     * reset to null on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count asked for is the default that each attach or layout pass searches upward from;
        // the counts computed from it go to GridLayoutManager alone.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * defaultSpanCount must be above 0 because it divides the reference width. With no attached
     * view, or with a zero width, the default is returned unchanged.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        // Fetch the attached view, if any
        RecyclerView view = recyclerRef.get();
        int spanCount = defaultSpanCount;
        if (view == null) {
            // skip this pass as the grid view is no longer displayed
        } else if (view.getWidth() == 0) {
            // the view hasn't been layed out yet, so postpone updating spanCount until it has
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(view));
        } else {
            Context context = view.getContext();
            if (DeviceUtils.usesDynamicColumns(context)) {
                int width = view.getWidth();
                int targetWidth = DeviceUtils.getColumnReferenceWidth(context) / defaultSpanCount;
                int minSpacing = Integer.MAX_VALUE;
                int minSpacingColumnCount = defaultSpanCount;
                int lastSpacing = minSpacing;
                // Tries defaultSpanCount to defaultSpanCount + 8 columns and stops once the error
                // starts to rise. Example: a reference width of 1200 with default 3 gives a target
                // of 400. A 1600-wide view then gives errors 133, 0 and 80 for 3, 4 and 5 columns,
                // so it returns 4.
                for (int i = 0; i < 9; i++) {
                    int columnCount = defaultSpanCount + i;
                    int spacing = Math.abs((width / columnCount) - targetWidth);
                    if (spacing < minSpacing) {
                        // store smallest spacing of all the tested columns counts
                        minSpacing = spacing;
                        minSpacingColumnCount = columnCount;
                        // update the last spacing value
                        lastSpacing = spacing;
                    } else if (spacing > lastSpacing) {
                        // no further calculation necessary
                        return minSpacingColumnCount;
                    } else {
                        lastSpacing = spacing;
                    }
                }
                // return the span count that had the smallest difference from target col size
                spanCount = minSpacingColumnCount;
            } else {
                view.getWidth();
            }
        }

        // return the existing span count value
        return spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // remove this layout listener from further updates
            View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. The listener is removed first
            // so it fires once instead of on every layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // update span count now that the view is setup
            // Recomputes through the outer recyclerRef, so the count is left as is if the view was
            // detached in the meantime.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
