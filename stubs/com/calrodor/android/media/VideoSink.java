// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. A sink hands out areas; an area draws nothing: it takes its size and
// frames as given and keeps the last frame.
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

    /** One drawing area. */
    public static class ResolutionListener {
        public int width;
        public int height;
        public VideoRenderer.I420Frame lastFrame;

        public synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            lastFrame = frame;
        }
    }
}
