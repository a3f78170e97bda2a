package app.files;

import android.view.View;
import android.widget.AdapterView;

/**
 * Returns false, so normal click handling still takes place.
 */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
