package ui.widget;

/**
 * Fills the swipe menu of one row; menu.viewType holds the row's view type.
 */
public interface SwipeMenuCreator {
  /**
   * Called for each row. Items added to menu.items become the row's menu views in
   * SwipeView.setMenu.
   */
  void create(ItemList menu);
}
