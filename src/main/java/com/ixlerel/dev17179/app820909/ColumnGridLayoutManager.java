/*
 * A GridLayoutManager that can raise its column count to suit the RecyclerView's measured width.
 * The requested span count is stored as a minimum. On attach, and again after the first layout if
 * the view has no width yet, computeSpanCount picks the count whose column width is closest to a
 * reference width from ThemeUtils, when adaptive columns are enabled. The view is held weakly and
 * cleared on detach.
 */
package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is null while detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries up to nine counts starting at the minimum. Example: reference width 1200 and minimum 2
     * give a target column of 600. With rvWidth 1900, count 2 gives 950 (diff 350), count 3 gives
     * 633 (diff 33, best), and count 4 gives 475 (diff 125, greater than 33), which stops the
     * loop, so 3 is returned.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return minSpanCount;
        }
        if (rv.getWidth() == 0) {
            // View not measured yet, recompute after layout
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return minSpanCount;
        }
        Context context = rv.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            int rvWidth = rv.getWidth();
            int minColWidth = ThemeUtils.getReferenceWidth(context) / minSpanCount;

            int bestSpanCount = minSpanCount;
            int minWidthDiff = Integer.MAX_VALUE;
            // Holds the previous count's difference, so the loop can stop once differences start
            // rising past the best match.
            int prevWidthDiff = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++) {
                int spanCount = minSpanCount + i;
                int width = rvWidth / spanCount;
                int widthDiff = Math.abs(width - minColWidth);
                if (widthDiff < minWidthDiff) {
                    minWidthDiff = widthDiff;
                    bestSpanCount = spanCount;
                } else if (widthDiff > prevWidthDiff) {
                    // Differences are growing again, stop searching
                    break;
                }
                prevWidthDiff = widthDiff;
            }
            return bestSpanCount;
        }
        // Keep the requested column count
        return minSpanCount;
    }

    /**
     * One-shot listener: it removes itself on the first global layout, then recomputes from the
     * stored minimum. It calls super.setSpanCount, so the computed count does not overwrite that
     * minimum.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public ColumnLayoutListener(RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be stored before computeSpanCount runs, because that method reads the view's width
        // through this reference.
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once cleared, computeSpanCount returns the minimum unchanged until the next attach.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The stored value is the minimum that onAttachedToWindow and the layout listener pass
        // back into computeSpanCount; the counts they compute bypass this method.
        this.spanCount = spanCount;
    }
}
