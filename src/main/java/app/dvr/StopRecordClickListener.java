/*
 * Click handler that closes the camera service's current floating window and switches floating
 * mode off, so MainActivity no longer finishes on creation.
 */
package app.dvr;

import android.view.View;

import com.calrodor.android.xiot.devices.XCDVR1Service;

public final class StopRecordClickListener implements View.OnClickListener
{
    public final FloatingWindow window;

    public StopRecordClickListener(FloatingWindow window)
    {
        this.window = window;
    }

    @Override
    public void onClick(View view)
    {
        // Reads the window from the service's static field. When that field is null nothing
        // changes, including the floating-mode flag.
        FloatingWindow floatingWindow = XCDVR1Service.floatingWindow;
        if (floatingWindow != null)
        {
            floatingWindow.closeWindow();
            XCDVR1Service.floatingMode = false;
        }
    }
}
