// Small stand-in for the overscroll-decor library (me.everything), which no registry serves here.
// Only the members the app calls: it gives the list the platform's own overscroll effect.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;

    /** The platform effect follows the list's own scroll direction, so the orientation needs no work. */
    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
