/*
 * Runnable that shows or hides the LiveFragment's no-device view, keeping its space when hidden.
 * Nothing happens while that view is null.
 */
package app.files;

import android.view.View;

public final class ViewVisibilityUpdater implements Runnable {

    @Override
    public final void run() {
        if (owner.noDeviceView != null) {
            if (visible) {
                owner.noDeviceView.setVisibility(View.VISIBLE);
            } else {
                owner.noDeviceView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final LiveFragment owner;
    public final boolean visible;

    public ViewVisibilityUpdater(LiveFragment owner, boolean visible) {

        this.owner = owner;
        this.visible = visible;

    }

}
