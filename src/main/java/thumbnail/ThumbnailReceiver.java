package thumbnail;

import com.calrodor.android.xiot.devices.XufsCameraController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one thumbnail frame from the camera. The controller stores the frame and counts the
 * latch down; a latch already at zero means the wait is over and a late frame is dropped.
 */
public final class ThumbnailReceiver implements XufsCameraController.ThumbnailCallback {

    public static final class Thumbnail {
        public final byte[] data;
        public final int width;
        public final int height;

        public Thumbnail(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A count of 1 means each receiver takes one frame.
     */
    public final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile because the controller's thread writes it and the waiting thread reads it.
     */
    public volatile Thumbnail thumbnail;

    /**
     * Returns the frame, or null when none came within timeoutMillis.
     */
    public Thumbnail await(long timeoutMillis) throws InterruptedException {
        // On timeout the latch is counted down here, which tells the controller the wait is over.
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            latch.countDown();
        }
        // Null when no frame was stored.
        return thumbnail;
    }
}
