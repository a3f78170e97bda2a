// Stand-in for the renderer library (com.calrodor.android.media), which can't be had: only the
// members the app calls. Frames are plain holders of what the camera delivers.
package com.calrodor.android.media;

import java.nio.ByteBuffer;

public class VideoRenderer {

    public static class I420Frame {
        public int width;
        public int height;
        public int frameType;
        public int cameraId;
        public int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;

        /** The frame's bytes as planar I420 (Y, then U, then V); the format argument is not used. */
        public byte[] getData(int format) {
            int size = 0;
            for (ByteBuffer plane : yuvPlanes) {
                size += plane.limit();
            }
            byte[] data = new byte[size];
            int offset = 0;
            for (ByteBuffer plane : yuvPlanes) {
                ByteBuffer copy = plane.duplicate();
                copy.rewind();
                int length = copy.remaining();
                copy.get(data, offset, length);
                offset += length;
            }
            return data;
        }
    }
}
