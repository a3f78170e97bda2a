package dialogs;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener for the live view: a tap asks the menu to show itself.
 */
public final class MenuTouchHandler extends GestureDetector.SimpleOnGestureListener {

    /**
     * Must be set before the first tap, since onSingleTapUp calls it unchecked.
     */
    public Callback menu;

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        menu.show();
        // Returning true consumes the tap.
        return true;
    }

    public interface Callback {
        void show();
    }
}
