package app.dvr;

import android.view.View;

public final class HideWindowClickListener implements View.OnClickListener
{
    public HideWindowClickListener(FloatingWindow fw)
    {
        window = fw;
    }

    @Override
    public void onClick(View view)
    {
        // Hides the window, then tells the camera service to leave floating mode (it brings the
        // app back); window must not be null.
        window.hideWindow();
        window.camera.enableFloatingMode(false);
    }

    public final FloatingWindow window;
}
