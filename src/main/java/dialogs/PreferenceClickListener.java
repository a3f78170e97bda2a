/*
 * Passes the id of the clicked view to a DialogUtils.MessageClickCallback, so one callback can
 * tell many views apart.
 */
package dialogs;

import android.view.View;

public final class PreferenceClickListener implements View.OnClickListener {
    /**
     * Must not be null: onClick calls it without a check.
     */
    public final DialogUtils.MessageClickCallback callback;

    public PreferenceClickListener(DialogUtils.MessageClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.onMessageClick(v.getId());
    }

}
