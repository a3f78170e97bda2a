/*
 * Tests the right side menu widget. A click on each of its four items reaches the single listener,
 * and the ADAS and EDOG setters choose a drawable from a boolean: ADAS sets the icon image, EDOG
 * sets the background. It also checks that XSideMenuItem keeps the id it is given.
 */
package com.calrodor.android.widget.xsidemenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calrodor.android.apps.xcdvr11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XRightMenuTest {

    @Test
    public void reportsItemClicksAndSetsNamedIcons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XRightMenu menu = new XRightMenu(activity, null);
        final int[] clicks = {0};
        // Counts the clicks; the lambda's result is always true because the count is positive
        // after the increment.
        menu.setListener(() -> ++clicks[0] > 0);
        for (int id : new int[] {R.id.menu_item_settings, R.id.menu_item_fs, R.id.menu_item_adas, R.id.menu_item_edog}) {
            menu.findViewById(id).performClick();
        }
        assertEquals(4, clicks[0]);

        // true selects the "off" drawable and false the plain one, for both icons.
        menu.setAdasIcon(true);
        assertEquals(R.drawable.ic_adas_off_white_72, shadowOf(menu.adasIcon.getDrawable()).getCreatedFromResId());
        menu.setAdasIcon(false);
        assertEquals(R.drawable.ic_adas_white_72, shadowOf(menu.adasIcon.getDrawable()).getCreatedFromResId());
        menu.setEDogIcon(true);
        assertEquals(R.drawable.ic_edog_off_white_72, shadowOf(menu.edogIcon.getBackground()).getCreatedFromResId());
        menu.setEDogIcon(false);
        assertEquals(R.drawable.ic_edog_white_72, shadowOf(menu.edogIcon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void itemKeepsTheIdItIsGiven() {
        XSideMenuItem item = new XSideMenuItem(Robolectric.buildActivity(Activity.class).setup().get(), null);
        item.setItemId(7);
        assertEquals(7, item.getItemId());
    }
}
