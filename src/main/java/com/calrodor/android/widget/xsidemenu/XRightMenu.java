/*
 * Inflates the menu_right1 layout and places it as the only child of a vertical LinearLayout,
 * keeping references to the ADAS and eDog icons. Click handling is not wired until setListener is
 * called. That method registers this object on four item views, and any click on them is forwarded
 * to a single MenuListener callback that takes no argument. The two icon setters swap drawables
 * from a boolean and do nothing when the icon is missing from the layout.
 */
package com.calrodor.android.widget.xsidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrodor.android.apps.xcdvr11.R;

public class XRightMenu extends LinearLayout implements View.OnClickListener {

    /**
     * These fields are public, so outside code can read or replace the views and the listener
     * directly.
     */
    public Context context;
    public MenuListener listener;
    public View menuView;
    public ImageView edogIcon;
    public ImageView adasIcon;

    public XRightMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        this.context = context;

        this.setOrientation(LinearLayout.VERTICAL);

        // The layout is inflated with a null parent, so the root's own layout attributes are
        // dropped and the wrap-content params below take their place.
        menuView = ((LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.menu_right1, null);

        LayoutParams linearParms = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // Clearing any children first leaves the inflated menu as the only child, even if the XML
        // tag declared others.
        this.removeAllViews();

        this.addView(menuView, linearParms);

        // findViewById returns null when the layout lacks an id, which is why the setters check
        // these fields for null.
        adasIcon = (ImageView) menuView.findViewById(R.id.menu_icon_adas);
        edogIcon = (ImageView) menuView.findViewById(R.id.menu_icon_edog);
    }

    @Override
    public final void onClick(View view) {
        // Which view was clicked is never checked, so every wired item fires the same onMenuClick.
        // Its boolean result is discarded, and with no listener a click does nothing.
        if(listener != null)
        {
            listener.onMenuClick();
        }
    }

    public void setAdasIcon(boolean active)
    {
        // A true flag selects the drawable whose name ends in off, and false selects the plain
        // one.
        int icon = active
                ? R.drawable.ic_adas_off_white_72
                : R.drawable.ic_adas_white_72;

        if(adasIcon != null) {
            adasIcon.setImageResource(icon);
        }
    }

    public void setEDogIcon(boolean active)
    {
        int icon = active
                ? R.drawable.ic_edog_off_white_72
                : R.drawable.ic_edog_white_72;

        if(edogIcon != null) {
            edogIcon.setBackgroundResource(icon);
        }
    }

    /**
     * The edog and adas items are optional, but fs and settings are found and wired without a null
     * check. The layout must contain them, or a NullPointerException is thrown here.
     */
    public void setListener(MenuListener listener)
    {
        this.listener = listener;

        View v = menuView.findViewById(R.id.menu_item_edog);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_item_adas);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_item_fs);

        v.setOnClickListener(this);

        v = menuView.findViewById(R.id.menu_item_settings);

        v.setOnClickListener(this);
    }

    public interface MenuListener
    {
        boolean onMenuClick();
    }
}
