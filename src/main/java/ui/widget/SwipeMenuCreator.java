package ui.widget;

/**
 * Fills the swipe menu of one row; menu.count holds the row's view type.
 */
public interface SwipeMenuCreator {
  void create(ItemList menu);
}
