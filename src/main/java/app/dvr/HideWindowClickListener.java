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
        // Hides the window, then tells the camera service so its visibility flag matches; window
        // must not be null.
        window.hideWindow();
        window.camera.setFloatingWindowVisible(false);
    }

    public final FloatingWindow window;
}
