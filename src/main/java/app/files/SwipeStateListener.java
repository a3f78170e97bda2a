/*
 * Empty swipe start and end callbacks that showFiles installs on the file list.
 */
package app.files;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

public final class SwipeStateListener implements SwipeMenuListView.OnSwipeListener {

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onSwipeEnd() {
    }

}
