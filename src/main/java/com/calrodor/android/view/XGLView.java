/*
 * Builds a GLSurfaceView from an XML layout. When it is built, it reads the pixel size of the
 * default display through the WindowManager and holds it in a Point. Attachment to the window is
 * passed straight through to GLSurfaceView.
 */
package com.calrodor.android.view;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class XGLView extends GLSurfaceView {




    public XGLView(final Context oContext, final AttributeSet oAttr) {


        super(oContext, oAttr);

        // The metrics are filled in place by getMetrics. heightPixels and widthPixels are in
        // physical pixels, not dp.
        final DisplayMetrics oDisplay = new DisplayMetrics();

        final WindowManager oWindowManager = (WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE);

        oWindowManager.getDefaultDisplay().getMetrics(oDisplay);

        final int iHeight = oDisplay.heightPixels;

        final int iWidth = oDisplay.widthPixels;

        final Point oScreenSize = new Point(iWidth, iHeight);
    }

    /**
     * Being final, this stops subclasses from overriding the attach hook; it only delegates to
     * GLSurfaceView.
     */
    @Override
    public final void onAttachedToWindow() {

        super.onAttachedToWindow();
    }

}
