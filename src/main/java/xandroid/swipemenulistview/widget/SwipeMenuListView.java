/*
 * Turns each row of the caller's adapter into a SwipeView carrying a menu built for that row's
 * view type, and hands horizontal drags to the row under the finger. setAdapter wraps the adapter
 * in MenuAdapter, whose getView builds or reuses the row and its menu through createMenu and the
 * current menuCreator. dispatchTouchEvent carries touchView, touchState and the down point from
 * one event of a gesture to the next, sending swipe events to the row and the rest to ListView. A
 * tap on a menu item runs itemClick, which closes the row and reports the row's stored position
 * with the item's tag.
 */
package xandroid.swipemenulistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import ui.widget.ItemList;
import ui.widget.SwipeMenuCreator;
import ui.widget.SwipeView;

/**
 * A ListView whose rows open a swipe menu: a swipe to the left on a row shows the menu the
 * SwipeMenuCreator built for that row's view type, and a tap on a menu item reports the row
 * position and item index.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the value getView last stored in the row, and index is the Integer tag of the
     * tapped item view.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, int index);
    }

    /**
     * onSwipeStart fires once per gesture, when a move is claimed as horizontal; onSwipeEnd fires
     * on that gesture's up or cancel.
     */
    public interface OnSwipeListener {
        void onSwipeStart();
        void onSwipeEnd();
    }

    /**
     * After each horizontal swipe, exactly one of these fires, by whether the row ended open;
     * onMenuClose also fires when a down elsewhere or a menu item click shuts the menu.
     */
    public interface OnMenuStateChangeListener {
        void onMenuOpen();
        void onMenuClose();
    }

    /**
     * State of one gesture, reset to NONE on each down. X means the row owns the gesture, Y means
     * a vertical scroll left to ListView, and CLOSED means the down shut an open menu, so the rest
     * of the gesture is swallowed. X and Y are chosen at most once per gesture.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;
    private static final int TOUCH_STATE_CLOSED = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateListener;

    /**
     * The row hit by the last down, or null. It outlives the gesture so that the next down can
     * find and close its open menu.
     */
    private SwipeView touchView;
    private int touchState;
    private float downX;
    private float downY;
    /**
     * Thresholds in pixels: 3 dp across and 5 dp down, scaled by display density and truncated. At
     * density 2, a swipe needs more than 6 px across before the finger moves more than 10 px up or
     * down.
     */
    private final int maxX;
    private final int maxY;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        maxY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    }

    /**
     * createMenu reads this each time a row needs a menu, so rows already built keep the menus
     * from the earlier creator.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.menuStateListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every row then passes through MenuAdapter.getView. A null adapter is passed on
        // unwrapped, which clears the list.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped item's parent's parent is taken as the row, so each menu item must sit
            // directly in a view that sits directly in the SwipeView. closeMenu runs before either
            // listener, and the tag is unboxed, so each item view needs an Integer tag.
            SwipeView row = (SwipeView) v.getParent().getParent();
            row.closeMenu();
            if (menuStateListener != null) {
                menuStateListener.onMenuClose();
            }
            if (menuItemClickListener != null) {
                menuItemClickListener.onMenuItemClick(row.position, (Integer) v.getTag());
            }
        }
    };

    private ItemList createMenu(int viewType) {
        // viewType is stored on the menu so that getView reuses it only for rows of the same type.
        // With no creator, the menu is left as constructed.
        ItemList menu = new ItemList(getContext());
        menu.viewType = viewType;
        if (menuCreator != null) {
            menuCreator.create(menu);
        }
        return menu;
    }

    /**
     * A touch that reaches the list while a row's menu is open closes that menu and is used up,
     * unless it lands on the open menu itself. A horizontal move on a row swipes that row and
     * cancels the list's own click and scroll.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_STATE_NONE;
                // Off the rows, pointToPosition gives -1. getChildAt then gets an index outside
                // the visible children and returns null, so touchView ends up null.
                int position = pointToPosition((int) downX, (int) downY);
                View view = getChildAt(position - getFirstVisiblePosition());
                if (touchView != null && touchView.open) {
                    // The down passes only when it hits the open row within offset of its right
                    // edge. With width 1080 and offset 300, a down at x 900 reaches the menu and
                    // one at x 500 closes it.
                    if (view != touchView || downX < touchView.getWidth() - touchView.offset) {
                        touchView.closeMenu();
                        touchView = null;
                        touchState = TOUCH_STATE_CLOSED;
                        if (menuStateListener != null) {
                            menuStateListener.onMenuClose();
                        }
                        // Returning true without calling super keeps ListView from seeing the
                        // down, so no click or scroll starts; CLOSED then swallows the moves and
                        // the up that follow.
                        return true;
                    }
                    // a tap on the open menu goes on to its item
                    return super.dispatchTouchEvent(ev);
                }
                // The row gets the down first, so it has the starting point if the gesture becomes
                // a swipe.
                touchView = view instanceof SwipeView ? (SwipeView) view : null;
                if (touchView != null) {
                    touchView.onSwipe(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_CLOSED) {
                    return true;
                }
                // An open row never starts a new swipe; its moves fall through to ListView.
                if (touchState == TOUCH_STATE_NONE && touchView != null && !touchView.open) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    // Vertical is tested first. With maxX 6 and maxY 10, a move of dx 8 and dy 12
                    // scrolls the list even though it passed the horizontal threshold. A row whose
                    // menu width is 0 never swipes.
                    if (dy > maxY) {
                        touchState = TOUCH_STATE_Y;
                    } else if (dx > maxX && touchView.getMenuWidth() > 0) {
                        touchState = TOUCH_STATE_X;
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart();
                        }
                        // The cancelled copy ends ListView's own handling of this gesture, so no
                        // item click or pressed state is left over. The copy is recycled because
                        // obtain made a new event.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (touchState == TOUCH_STATE_X) {
                    // From here on, every move goes only to the row and is consumed.
                    touchView.onSwipe(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_CLOSED) {
                    return true;
                }
                if (touchState == TOUCH_STATE_X) {
                    // The row handles the final event first and open is read after it, so the
                    // state listener reports where the row settled.
                    touchView.onSwipe(ev);
                    if (menuStateListener != null) {
                        if (touchView.open) {
                            menuStateListener.onMenuOpen();
                        } else {
                            menuStateListener.onMenuClose();
                        }
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd();
                    }
                    return true;
                }
                break;
        }
        // Downs, and moves and ups in NONE or Y state, reach ListView unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps each row of the caller's adapter in a SwipeView holding that row's menu.
     */
    private final class MenuAdapter implements WrapperListAdapter {
        /**
         * The caller's adapter. Counts, items, ids, view types and observers all come from it
         * unchanged.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled SwipeView is kept only if the caller's adapter returns the very content
            // view it was handed; any other view gets a new row. A kept row rebuilds its menu when
            // it has none or one made for another type; otherwise the row is closed so it doesn't
            // reappear with a menu left open.
            int viewType = adapter.getItemViewType(position);
            SwipeView row = convertView instanceof SwipeView ? (SwipeView) convertView : null;
            if (row != null) {
                View content = adapter.getView(position, row.contentView, parent);
                if (content != row.contentView) {
                    row = null;
                } else if (row.menu == null || row.menu.viewType != viewType) {
                    row.setMenu(createMenu(viewType), itemClick);
                } else {
                    row.closeMenu();
                }
            }
            if (row == null) {
                row = new SwipeView(getContext(), adapter.getView(position, null, parent));
                row.setMenu(createMenu(viewType), itemClick);
            }
            // Set on every call, so a recycled row reports its new position to itemClick.
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        /**
         * Observers go straight to the caller's adapter, so its change notifications reach the
         * list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        /**
         * ListView recycles rows only between positions of the same type; getView still checks the
         * menu's own type.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
