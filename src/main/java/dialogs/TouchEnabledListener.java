package dialogs;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returning true consumes the touch before the view handles it, so enabled == true blocks touches.
 */
public final class TouchEnabledListener implements View.OnTouchListener {

    public final boolean enabled;

    public TouchEnabledListener(boolean shouldEnable) {
        this.enabled = shouldEnable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return enabled;
    }
}
