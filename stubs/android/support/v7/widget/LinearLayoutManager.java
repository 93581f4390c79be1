// Stand-in for the Android support library's LinearLayoutManager: answers for the ListView of
// the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

    /** Set by RecyclerView.setLayoutManager. */
    RecyclerView recycler;

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, NO_POSITION when none (or not attached). */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler != null) {
            ListView list = recycler.list;
            int bottom = list.getHeight() - list.getPaddingBottom();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= bottom) {
                    return list.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recycler != null) {
            recycler.pendingPosition = position;
            recycler.list.requestLayout();
        }
    }
}
