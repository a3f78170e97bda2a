package app.files;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

/**
 * Swipe callbacks, which are deliberately left empty.
 */
public final class SwipeStateListener implements SwipeMenuListView.OnSwipeListener {
    @Override
    public void a() {

    }
    @Override
    public void b() {

    }
}
