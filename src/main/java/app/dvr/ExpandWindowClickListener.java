package app.dvr;

import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;

/**
 * The open button: expands the collapsed floating window, the counterpart of the collapse in
 * FloatingWindowTouchListener.
 */
public final class ExpandWindowClickListener implements View.OnClickListener
{
    public final FloatingWindow window;

    public ExpandWindowClickListener(FloatingWindow window)
    {
        this.window = window;
    }

    @Override
    public void onClick(View view)
    {
        // Both visibilities are set together, so only one of the two views shows at a time.
        window.rootView.findViewById(R.id.collapse_view).setVisibility(View.GONE);
        window.rootView.findViewById(R.id.expanded_container).setVisibility(View.VISIBLE);
    }
}
