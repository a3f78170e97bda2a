/*
 * Abstract BaseAdapter adding nothing; subclasses supply every adapter method.
 */
package ui.widget;

import android.widget.BaseAdapter;

public abstract class ItemAdapter extends BaseAdapter {
}
