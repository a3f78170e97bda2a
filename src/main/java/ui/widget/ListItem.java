/*
 * Holder for one list entry's drawables, width and type, plus the context used to load its icon.
 */
package ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ListItem {
  public Context context;
  public Drawable icon;
  public Drawable pressedIcon;
  public Drawable background;
  public int width;

  public int type;

  public ListItem(Context context) {
    this.context = context;
  }

  /**
   * Replaces only icon; pressedIcon and background are assigned directly.
   */
  public final void loadIcon(int drawableId) {
    icon = context.getResources().getDrawable(drawableId);
  }

}
