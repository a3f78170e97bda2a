// Stand-in for the renderer library (com.calrodor.android.media.render), which can't be had: only
// the members the app calls. It draws nothing; it takes sizes and frames as given and keeps the
// last frame.
package com.calrodor.android.media.render;

import com.calrodor.android.media.VideoRenderer;

public class FrameRenderer {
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
