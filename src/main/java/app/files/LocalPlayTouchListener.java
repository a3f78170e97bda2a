/*
 * Toggles the local playback controls on each touch event, hiding them when LocalPlayFragment's
 * static controlsVisible flag is set and showing them otherwise. Exceptions are ignored.
 */
package app.files;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/** OnTouchListener pentru view-ul de playback local. */
public final class LocalPlayTouchListener implements View.OnTouchListener {
    public final LocalPlayFragment playbackFragment;

    public LocalPlayTouchListener(LocalPlayFragment playbackFragment) {
        this.playbackFragment = playbackFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("LocalPlayFragment", "[onTouch]");
        try {
            if (LocalPlayFragment.controlsVisible) {
                playbackFragment.hideControls();
            } else {
                playbackFragment.showControls();
            }
        } catch (Exception ex) {
        }
        // Returns false so the event is not consumed and the view's own touch handling still runs.
        return false;
    }
}
