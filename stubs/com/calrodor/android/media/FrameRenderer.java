// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. Like VideoSink: hands out render targets that take sizes and frames
// as given and keep the last frame.
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

public class FrameRenderer {
    public static FrameRenderer instance;

    public FrameRenderer(GLSurfaceView view) {
    }

    /** A render target at x, y of size width x height, in percent of the view. */
    public static VideoSink.ResolutionListener createTarget(int x, int y, int width, int height) {
        return new VideoSink.ResolutionListener();
    }
}
