/*
 * Runnable that shows or removes (GONE, freeing its space) the switch icon of the LiveFragment's
 * right menu. It does nothing while the menu or the icon is null.
 */
package app.files;

import android.view.View;

public final class RightMenuUpdater implements Runnable {

    @Override
    public final void run() {

        if (owner.rightMenu != null) {

            int vi = (visible) ? View.VISIBLE : View.GONE;

            if (owner.rightMenu.switchIcon != null)
                owner.rightMenu.switchIcon.setVisibility(vi);

        }

    }

    public final LiveFragment owner;
    public final boolean visible;

    public RightMenuUpdater(LiveFragment owner, boolean visible) {

        this.owner = owner;
        this.visible = visible;

    }

}
