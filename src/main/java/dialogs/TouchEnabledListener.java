package dialogs;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returns blockTouches; true consumes each touch before the view handles it.
 */
public final class TouchEnabledListener implements View.OnTouchListener {

    public final boolean blockTouches;

    public TouchEnabledListener(boolean blockTouches) {
        this.blockTouches = blockTouches;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return blockTouches;
    }
}
