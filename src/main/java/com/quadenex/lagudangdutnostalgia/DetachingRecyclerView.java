/*
 * RecyclerView that drops its adapter when it is detached from the window; all three constructors
 * only pass their arguments on to RecyclerView.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, then passing true to swapAdapter also removes and
        // recycles the item views currently shown.
        super.onDetachedFromWindow();
        // Release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
