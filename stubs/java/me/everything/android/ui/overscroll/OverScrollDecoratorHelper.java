/*
 * Plain stand-in for overscroll-decor (me.everything.android.ui.overscroll), which is not served to
 * this build. Only the members the app calls. The library adds an elastic over-scroll effect; this
 * stand-in leaves the list as it is.
 */
package me.everything.android.ui.overscroll;

import androidx.recyclerview.widget.RecyclerView;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;

    private OverScrollDecoratorHelper() {
    }

    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
    }
}
