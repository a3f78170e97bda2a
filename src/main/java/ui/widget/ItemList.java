package ui.widget;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds ListItem entries in insertion order. The count field is never updated by addItem.
 */
public final class ItemList {
  public Context context;
  public ArrayList items;
  public int count;

  public ItemList(Context context) {
    this.context = context;
    items = new ArrayList();
  }

  public final void addItem(ListItem item) {
    items.add(item);
  }

}
