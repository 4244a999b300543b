// Stand-in for the support library's LinearLayoutManager: finds and scrolls to rows of the list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        // Every row exists as a child here, unlike the support class, which lays out only the rows
        // on screen.
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
            View row = recyclerView.list.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.list.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.list.getChildAt(position).getTop());
        }
    }
}
