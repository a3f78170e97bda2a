package util;

import android.app.Activity;
import android.util.TypedValue;

public final class ScreenUtils {

    /**
     * Action bar height in pixels from the theme, or 0 when the theme does not resolve
     * actionBarSize.
     */
    public static int getActionBarHeight(Activity activity) {
		int height = 0;
		final TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			height = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		}

		return height;
    }    
}
