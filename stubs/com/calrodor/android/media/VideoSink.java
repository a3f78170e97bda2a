// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. A sink hands out areas; an area takes its size and frames as given and
// keeps the last frame (see render.FrameRenderer).
package com.calrodor.android.media;

import android.opengl.GLSurfaceView;

public class VideoSink {
    public static VideoSink instance;

    public VideoSink(GLSurfaceView view) {
    }

    /** An area at x, y of size width x height, in percent of the view. */
    public static ResolutionListener addView(int x, int y, int width, int height) {
        return new ResolutionListener();
    }

    /** One drawing area; the app calls its size and frame methods under several names. */
    public static class ResolutionListener extends com.calrodor.android.media.render.FrameRenderer {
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
