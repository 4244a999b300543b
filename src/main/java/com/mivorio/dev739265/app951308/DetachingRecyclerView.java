/*
 * Drops its adapter whenever it leaves the window; the three constructors only pass their
 * arguments through to RecyclerView.
 */
package com.mivorio.dev739265.app951308;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views now shown, and the view stops
        // observing the old adapter.
        swapAdapter(null, true);
    }
}
