// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. Like VideoSink: holds the GL view and hands out render targets that
// take sizes and frames as given and keep the last frame.
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class FrameRenderer {
    public static FrameRenderer instance;

    public final GLSurfaceView view;
    public final List<VideoSink.ResolutionListener> targets = new ArrayList<>();

    public FrameRenderer(GLSurfaceView view) {
        this.view = view;
    }

    /** A render target at x, y of size width x height, in percent of the view. */
    public static VideoSink.ResolutionListener createTarget(int x, int y, int width, int height) {
        VideoSink.ResolutionListener target = new VideoSink.ResolutionListener(x, y, width, height);
        if (instance != null) {
            instance.targets.add(target);
        }
        return target;
    }
}
