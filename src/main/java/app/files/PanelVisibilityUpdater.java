/*
 * Runnable that shows or hides the LiveFragment's lock icon, keeping its space when hidden. It
 * touches a view, so it must run on the UI thread.
 */
package app.files;

import android.view.View;

public final class PanelVisibilityUpdater implements Runnable {

    @Override
    public final void run() {

        if (visible) {
            owner.lockIcon.setVisibility(View.VISIBLE);
        } else {
            owner.lockIcon.setVisibility(View.INVISIBLE);
        }

    }

    public final LiveFragment owner;
    public final boolean visible;

    public PanelVisibilityUpdater(LiveFragment owner, boolean visible) {

        this.owner = owner;
        this.visible = visible;

    }

}
