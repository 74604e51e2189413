/*
 * Adapts a grid's column count to the width of the RecyclerView it is attached to. A caller's
 * count is kept in spanCount. When the manager is attached, or after the first layout if the view
 * has no width yet, computeSpanCount derives an adapted count from it, which goes only to the
 * superclass. The view is held through a weak reference that is cleared on detach, so the manager
 * does not keep a detached view reachable.
 */
package com.norlevia.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Holds the last count a caller passed to setSpanCount. It is the starting value for
     * computeSpanCount, which stores its adapted count only in the superclass.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerView = new WeakReference<>(view);
        // Goes straight to super.setSpanCount so the adapted count does not overwrite the caller's
        // base count, which later recomputations start from.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Picks the column count (from defaultValue up to defaultValue + 8) whose item width
     * comes closest to the item width the default count gives on the reference width.
     */
    protected final int computeSpanCount(int defaultValue) {
        int spanCount = defaultValue;
        int leastDiff;
        int previousDiff;
        int actualWidth;
        int deviceWidth;
        final RecyclerView view;
        int i;

        view = this.recyclerView.get();
        if (view == null) {
            return (defaultValue);
        }

        // A width of 0 means the view has not been laid out yet. The listener recomputes once the
        // view has a width, and defaultValue is used until then.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewLayoutListener(view));
            return (defaultValue);
        }

        Context ctx = view.getContext();
        if (DisplayUtils.usesAdaptiveColumns(ctx)) {
            actualWidth = view.getWidth();
            deviceWidth = DisplayUtils.getScreenWidth(ctx);
            spanCount = defaultValue;
            leastDiff = Integer.MAX_VALUE;
            previousDiff = Integer.MAX_VALUE;
            // Example: defaultValue 2, screen 1080, view 2000, so the target is 540. Three columns
            // give a diff of 126 and four give 40. Five give 140, which exceeds the previous 40,
            // so the loop stops and the result is 4.
            for (i = 0; i < 9; i++) {
                int numberOfColumns = defaultValue + i;
                int itemWidth = actualWidth / numberOfColumns;
                int widthDiff = Math.abs(itemWidth - (deviceWidth / defaultValue));

                if (widthDiff < leastDiff) {
                    spanCount = numberOfColumns;
                    leastDiff = widthDiff;
                } else if (widthDiff > previousDiff) {
                    break;
                }
                previousDiff = widthDiff;
            }
        }
        return spanCount;
    }

    protected final class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView host;

        public ViewLayoutListener(RecyclerView host) {
            this.host = host;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView host = this.host;
            // The listener removes itself first so it recomputes only once. Versions below API 16
            // have only the older method name.
            if (Build.VERSION.SDK_INT < 16) {
                host.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                host.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.
                    setSpanCount(ColumnGridLayoutManager.this.
                            computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
