package com.quadenex.lagudangdutnostalgia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * Has no initializer because the base constructor calls setSpanCount. An initializer would run
     * afterwards and reset the stored value to 0.
     */
    protected int spanCount;

    // Constructor identical to that of the base class
    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    // Set the span count
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    // Get the related recycler view when the layout manager is attached to the window and set the
    // span count accordingly
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // The base class's setter leaves spanCount alone, so a later attach starts again from the
        // count requested.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    // Clear the reference to the recycler view when the layout manager gets detached from the
    // window
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    // Get the span count, starting from the given one, for which the width of the columns is as
    // close as possible to the reference column width
    protected final int calculateSpanCount(int desiredSpanCount) {
        RecyclerView view;
        Context context;
        int width, desiredWidth, diff, minDiff, previousDiff, result;
        // n = 9 limits the search to desiredSpanCount through desiredSpanCount + 8.
        int n = 9, spanCount;
        view = recyclerView.get();
        if (view == null) {
            return desiredSpanCount;
        }
        if (view.getWidth() == 0) {
            // Layout details are not known yet => try updating the span count at a later stage
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return desiredSpanCount;
        } else {
            // The view width has been obtained => now optimize the span count
            context = view.getContext();
            if (ScreenUtils.shouldAdaptColumns(context)) {
                width = view.getWidth();
                // Target column width
                desiredWidth = ScreenUtils.getReferenceWidth(context) / desiredSpanCount;
                minDiff = Integer.MAX_VALUE;
                previousDiff = Integer.MAX_VALUE;
                result = desiredSpanCount;
                // Try a series of span counts
                for (int i = 0; i < n; i++) {
                    spanCount = desiredSpanCount + i;
                    diff = Math.abs(width / spanCount - desiredWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        result = spanCount;
                    } else if (diff > previousDiff) {
                        break;  // the difference is starting to increase => stop
                    }
                    previousDiff = diff;
                }
            } else {
                result = desiredSpanCount;
            }
            return result;
        }
    }

    // Updates the span count once the layout of the recycler view is known
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16); older releases
            // have only the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener is removed first so it runs once, because setSpanCount can trigger
            // another layout pass that would fire it again.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
