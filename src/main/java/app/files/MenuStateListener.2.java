package app.files;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

/**
 * Menu open and close callbacks, which are left empty.
 */
public final class MenuStateListener implements SwipeMenuListView.OnMenuStateChangeListener {
    @Override
    public void a() {

    }
    @Override
    public void b() {

    }
}
