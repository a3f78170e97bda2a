/*
 * Runnable that applies a microphone state to a LiveFragment. The on-screen mic icon is shown only
 * while the mic is on, and the side-menu mic item switches icon and is enabled only while it is
 * off. It touches views, so it must run on the UI thread.
 */
package app.files;

import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;

import sidemenu.SideMenu;

public final class MicStateUpdater implements Runnable {

    @Override
    public final void run() {

        if (micOn) {
            owner.audioIcon.setImageResource(R.drawable.ic_mic_white_48dp);
            owner.audioIcon.setVisibility(View.VISIBLE);
        } else {
            owner.audioIcon.setImageResource(R.drawable.ic_mic_off_white_48dp);
            owner.audioIcon.setVisibility(View.INVISIBLE);
        }

        int micIcon = (micOn) ? R.drawable.menu_ic_mic_off_white : R.drawable.menu_ic_mic_white;

        SideMenu sideMenu = owner.menuController;

        sideMenu.micItem.setIconRes(micIcon);
        sideMenu.micItem.enabled = !micOn;

    }

    public final boolean micOn;
    public final LiveFragment owner;

    public MicStateUpdater(LiveFragment owner, boolean micOn) {

        this.owner = owner;
        this.micOn = micOn;

    }

}
