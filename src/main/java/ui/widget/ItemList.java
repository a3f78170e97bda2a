package ui.widget;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds ListItem entries in insertion order, for a row of the view type viewType.
 */
public final class ItemList {
  public Context context;
  public ArrayList items;
  public int viewType;

  public ItemList(Context context) {
    this.context = context;
    items = new ArrayList();
  }

  public final void addItem(ListItem item) {
    items.add(item);
  }

}
