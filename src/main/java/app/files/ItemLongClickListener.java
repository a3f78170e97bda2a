/*
 * Long-press handler for the file list. Returning false leaves the press unconsumed.
 */
package app.files;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
