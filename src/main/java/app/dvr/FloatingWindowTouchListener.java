/*
 * Touch handler that lets the user drag a floating overlay window and tap it to collapse it.
 * ACTION_DOWN records the window's position and the finger's raw screen coordinates. Each
 * ACTION_MOVE offsets that stored position by the finger's travel, applies it through the window
 * manager and saves it to preferences. ACTION_UP with less than 10 pixels of travel on both axes
 * counts as a tap and swaps the expanded view for the collapsed one. Each of these three actions
 * is consumed; any other action returns false.
 */
package app.dvr;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr11.R;

public final class FloatingWindowTouchListener implements View.OnTouchListener
{
    public FloatingWindowTouchListener(FloatingWindow fw, WindowManager.LayoutParams lp, View expanded, View collapsed)
    {
        window = fw;
        params = lp;
        expandedView = expanded;
        collapsedView = collapsed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                int Xdiff = (int) (event.getRawX() - touchStartRawX);
                int Ydiff = (int) (event.getRawY() - touchStartRawY);
                // A short movement counts as a tap.
                if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10)
                {
                    View rootView = window.rootView;
                    // Collapses the window when the collapse view is not showing yet; if the root
                    // view exists but has no collapse view, this throws.
                    boolean collapsedViewVisible = rootView == null || rootView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
                    if (!collapsedViewVisible)
                    {
                        expandedView.setVisibility(View.GONE);
                        collapsedView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-based, so the result does not depend on the touched
                // view. With x starting at 100 and the finger moving from 500 to 530, the window
                // lands at 130.
                params.x = startParamX + (int) (event.getRawX() - touchStartRawX);
                params.y = startParamY + (int) (event.getRawY() - touchStartRawY);
                window.windowManager.updateViewLayout(window.rootView, params);
                // Each move writes both coordinates with apply, which saves asynchronously, so
                // fwin.x and fwin.y hold the last dragged position without blocking the UI thread.
                window.prefs.edit().putInt("fwin.x", params.x).apply();
                window.prefs.edit().putInt("fwin.y", params.y).apply();
                return true;
            case MotionEvent.ACTION_DOWN:
                startParamX = params.x;
                startParamY = params.y;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                return true;
            default:
                break;
        }

        return false;
    }

    public final View collapsedView;
    public final View expandedView;
    public final FloatingWindow window;
    public final WindowManager.LayoutParams params;

    /**
     * Set on ACTION_DOWN and read on later MOVE and UP events, so a gesture that arrives without a
     * DOWN reuses the values from the previous gesture.
     */
    public int startParamX;
    public int startParamY;

    public float touchStartRawX;
    public float touchStartRawY;
}
