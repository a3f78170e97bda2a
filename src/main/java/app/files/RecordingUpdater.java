/*
 * Runnable that reflects the recording state on a LiveFragment. While recording, the indicator is
 * shown with the blink drawable and its animation is started; otherwise the indicator is hidden
 * and the animation is stopped if it is running. The side-menu record item changes icon and is
 * disabled while recording. It must run on the UI thread.
 */
package app.files;

import android.util.Log;
import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;

import sidemenu.SideMenu;

public final class RecordingUpdater implements Runnable {

    @Override
    public final void run() {

        if (recording) {
            Log.d("LiveFragment", "[Recording]");
            owner.recordingIcon.setVisibility(View.VISIBLE);
            owner.recordingIcon.setImageDrawable(owner.recordBlink);
            owner.recordBlink.start();
            owner.recordingIcon.requestLayout();
        } else {
            owner.recordingIcon.setVisibility(View.INVISIBLE);
            if (owner.recordBlink.isRunning())
                owner.recordBlink.stop();
        }

        int recIcon = (recording) ? R.drawable.menu_ic_videocam_off_white : R.drawable.menu_ic_videocam_white;

        SideMenu sideMenu = owner.menuController;

        sideMenu.recordItem.setIconRes(recIcon);
        sideMenu.recordItem.enabled = !recording;

    }

    public final LiveFragment owner;
    public final boolean recording;

    public RecordingUpdater(LiveFragment owner, boolean recording) {

        this.owner = owner;
        this.recording = recording;

    }

}
