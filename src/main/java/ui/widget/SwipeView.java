package ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One list row: the adapter's content view with its swipe menu laid out to its right. Swiping
 * left slides both over so the menu shows.
 */
public final class SwipeView extends FrameLayout {
  public View contentView;
  public LinearLayout menuView;
  public ItemList menu;
  public int position;

  public boolean open;
  /**
   * This is how far in pixels the row is slid left: 0 when closed, and the menu width when open.
   */
  public int offset;
  /**
   * Read on release. When set, any leftward move opens the menu.
   */
  public boolean swiped;
  public int minSwipeDistance;
  public int maxSwipeVelocity;

  public GestureDetector gestureDetector;
  public float downX;
  public int downOffset;

  public SwipeView(Context context, View contentView) {
    super(context);
    this.contentView = contentView;
    // 15 dp, which is 45 px at density 3.
    minSwipeDistance = dpToPx(15);
    // negative: only a fast fling to the left counts
    maxSwipeVelocity = -dpToPx(500);
    gestureDetector = new GestureDetector(context, new SwipeGestureListener(this));
    menuView = new LinearLayout(context);
    menuView.setOrientation(LinearLayout.HORIZONTAL);
    // Params are supplied only when the adapter gave none: full width and the content's own
    // height.
    if (contentView.getLayoutParams() == null) {
      contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    addView(contentView);
    // The menu is added after the content so it draws above it. onLayout places it past the
    // content's right edge.
    addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
  }

  public int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  /**
   * Builds one view per menu item; a click on one hands the view (its tag is the item index) to
   * itemClick.
   */
  public void setMenu(ItemList menu, View.OnClickListener itemClick) {
    this.menu = menu;
    menuView.removeAllViews();
    for (int i = 0; i < menu.items.size(); i++) {
      ListItem item = (ListItem) menu.items.get(i);
      ImageView itemView = new ImageView(getContext());
      itemView.setScaleType(ImageView.ScaleType.CENTER);
      itemView.setImageDrawable(item.icon);
      itemView.setBackground(item.background);
      // The index tag lets one listener tell the items apart.
      itemView.setTag(i);
      itemView.setOnClickListener(itemClick);
      // item.width must be in pixels, because getMenuWidth adds these layout widths and the
      // negative MATCH_PARENT or WRAP_CONTENT values would shrink the sum.
      menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
    }
    // A row given a new menu starts closed.
    closeMenu();
  }

  public int getMenuWidth() {
    int width = 0;
    for (int i = 0; i < menuView.getChildCount(); i++) {
      // Layout widths are summed, not measured ones, so this works before measuring. Two 60 px
      // items give 120.
      width += menuView.getChildAt(i).getLayoutParams().width;
    }
    return width;
  }

  public void setOffset(int offset) {
    this.offset = offset;
    // Both views move by the same amount, so the menu stays against the content's right edge.
    contentView.setTranslationX(-offset);
    menuView.setTranslationX(-offset);
  }

  public void openMenu() {
    // An empty menu never opens.
    open = getMenuWidth() > 0;
    setOffset(open ? getMenuWidth() : 0);
  }

  public void closeMenu() {
    open = false;
    setOffset(0);
  }

  /**
   * Follows one swipe gesture: the row moves with the finger, and on release the menu opens
   * after a fling to the left or a left move past half its width, and closes otherwise.
   */
  public boolean onSwipe(MotionEvent event) {
    // The detector sees every event so that it can judge the whole gesture.
    gestureDetector.onTouchEvent(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        // Keeping the starting offset lets a drag continue from an open row.
        downOffset = offset;
        break;
      case MotionEvent.ACTION_MOVE:
        // A leftward drag is positive. With a 120 px open menu, a finger going from 300 to 340
        // gives 80, which is clamped to between 0 and the menu width.
        int dis = (int) (downX - event.getX()) + downOffset;
        setOffset(Math.max(0, Math.min(getMenuWidth(), dis)));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        float dx = downX - event.getX();
        // dx > 0 means a rightward release always closes. With a 120 px menu, a move of more than
        // 60 px opens it.
        if ((swiped || Math.abs(dx) > getMenuWidth() / 2) && dx > 0) {
          openMenu();
        } else {
          closeMenu();
        }
        break;
    }
    // Every event is consumed.
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
    // With an unspecified width the row takes its content's width.
    int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        ? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
    // The row is as tall as its content, and the menu is forced to that height and its summed
    // width.
    int height = contentView.getMeasuredHeight();
    menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = getMeasuredWidth();
    contentView.layout(0, 0, width, contentView.getMeasuredHeight());
    // The menu sits just past the right edge, out of view until the row is translated.
    menuView.layout(width, 0, width + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
  }
}
