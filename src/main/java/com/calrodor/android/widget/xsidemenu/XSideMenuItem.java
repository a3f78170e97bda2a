package com.calrodor.android.widget.xsidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical item built in code, with an icon stacked over a text label and both centred. It is
 * clickable and focusable, and carries an integer id and state that callers read back.
 */
public class XSideMenuItem extends LinearLayout {

    public ImageView icon;
    public TextView label;
    public int itemId;
    /**
     * getState returns this value, and nothing in this class changes it from 0.
     */
    public int state = 0;
    /**
     * This public flag is separate from View.isEnabled and is not read anywhere in this class.
     */
    public boolean enabled = true;

    public XSideMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The child views get the item's own AttributeSet, so they read the same XML attributes
        // that were set on the item tag.
        icon = new ImageView(context, attrs);

        icon.setPadding(0, 0, 0, 0);

        label = new TextView(context, attrs);

        label.setGravity(Gravity.CENTER_HORIZONTAL);

        // The 5-pixel top padding is in raw pixels, not dp, and puts a gap between the icon and
        // the text.
        label.setPadding(0, 5, 0, 0);

        this.setClickable(true);

        this.setFocusable(true);

        this.setOrientation(LinearLayout.VERTICAL);

        this.addView(icon);
        this.addView(label);
    }

    public void setTextVisible(boolean flag)
    {
        // GONE removes the label from layout, so the centred icon alone fills the item, whereas
        // INVISIBLE would keep its space.
        label.setVisibility(flag ? View.VISIBLE : View.GONE);
        label.invalidate();
    }

    public int getItemId()
    {
        return itemId;
    }

    public int getState()
    {
        return state;
    }

    public void setIconRes(int res)
    {
        icon.setImageResource(res);
    }

    /**
     * getItemId returns the given id; it stays 0 until this is called.
     */
    public void setItemId(int id)
    {
        itemId = id;
    }
}
