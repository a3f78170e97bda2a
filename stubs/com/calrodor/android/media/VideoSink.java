// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. A sink holds the GL view and the areas added on it; an area takes its
// size and frames as given and keeps the last frame (see render.FrameRenderer).
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VideoSink {
    public static VideoSink instance;

    public final GLSurfaceView view;
    public final List<ResolutionListener> areas = new ArrayList<>();

    public VideoSink(GLSurfaceView view) {
        this.view = view;
    }

    /** Adds an area at x, y of size width x height, in percent of the view, to the current sink. */
    public static ResolutionListener addView(int x, int y, int width, int height) {
        ResolutionListener area = new ResolutionListener(x, y, width, height);
        if (instance != null) {
            instance.areas.add(area);
        }
        return area;
    }

    /** One drawing area; the app calls its size and frame methods under several names. */
    public static class ResolutionListener extends com.calrodor.android.media.render.FrameRenderer {
        public final int x;
        public final int y;
        public final int areaWidth;
        public final int areaHeight;

        public ResolutionListener(int x, int y, int areaWidth, int areaHeight) {
            this.x = x;
            this.y = y;
            this.areaWidth = areaWidth;
            this.areaHeight = areaHeight;
        }

        public void setResolution(int width, int height) {
            setSize(width, height);
        }

        public void onResolutionChanged(int width, int height) {
            setSize(width, height);
        }

        public void draw(VideoRenderer.I420Frame frame) {
            renderFrame(frame);
        }
    }
}
