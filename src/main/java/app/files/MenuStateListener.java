/*
 * Empty open and close callbacks that showFiles installs on the swipe list, so menu state changes
 * do nothing.
 */
package app.files;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

public final class MenuStateListener implements SwipeMenuListView.OnMenuStateChangeListener {

    @Override
    public void onMenuOpen() {
    }

    @Override
    public void onMenuClose() {
    }

}
