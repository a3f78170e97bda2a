package util;

import android.app.Activity;
import android.graphics.Rect;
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

    /**
     * Status bar height in pixels: the top of the window's visible frame, or the system dimen
     * when that reads 0 (before layout or in full screen), as SideMenu.bindItems computes it.
     */
    public static int getStatusBarHeight(Activity activity) {
		Rect rectangle = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		if (statusBarHeight == 0) {
			int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			}
		}
		return statusBarHeight;
    }
}
