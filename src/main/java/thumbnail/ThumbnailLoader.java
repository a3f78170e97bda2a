package thumbnail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XufsCameraController;

import util.YuvConverter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads row thumbnails from the camera one at a time. imageViews holds the file number each view
 * now shows, so a request for a view that was recycled to another file is dropped.
 */
public final class ThumbnailLoader {

    // command 10 asks for one thumbnail frame (type 3) of the file addressed as in
    // FilesFragment.loadFiles: the file number, bit 14 rear camera, bit 15 image
    public static final int THUMBNAIL_COMMAND = 10;
    /**
     * This is how long fetch waits for the camera's reply.
     */
    public static final long TIMEOUT_MILLIS = 3000;

    public final XCamera camera;
    /**
     * Weak keys let dropped views fall out of the map. It is synchronised because it is read from
     * both the loader thread and the main thread.
     */
    public final Map<ImageView, Integer> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Integer>());
    /**
     * A single thread sends one request at a time, because the device holds just one
     * thumbnailCallback.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bitmaps are applied on the main looper, where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static final class ThumbnailRequest {
        public final int cameraId;
        public final int type;
        public final int number;
        public final ImageView imageView;

        public ThumbnailRequest(int cameraId, int type, int number, ImageView imageView) {
            this.cameraId = cameraId;
            this.type = type;
            this.number = number;
            this.imageView = imageView;
        }
    }

    public ThumbnailLoader(XCamera camera) {
        this.camera = camera;
    }

    public boolean isReused(ThumbnailRequest request) {
        Integer number = imageViews.get(request.imageView);
        // A view with no recorded number also counts as reused, so nothing is loaded for it.
        return number == null || number != request.number;
    }

    /**
     * Asks the camera for the file's thumbnail and waits for the reply; null when there is no
     * camera or no reply in time.
     */
    public Bitmap fetch(ThumbnailRequest request) throws InterruptedException {
        XufsCameraController device = camera != null ? camera.device : null;
        if (device == null)
            return null;
        // For file 5 of the rear camera as an image, the address is 5 | 0x4000 | 0x8000 = 0xC005.
        int address = request.number;
        if (request.cameraId != 0)
            address |= 0x4000;
        if (request.type == 1)
            address |= 0x8000;
        ThumbnailReceiver receiver = new ThumbnailReceiver();
        // The receiver is installed before the command is sent so that a quick reply is not
        // missed.
        device.thumbnailCallback = receiver;
        ThumbnailReceiver.Thumbnail thumbnail = null;
        try {
            // When the command fails to send, no wait happens and the fetch returns null.
            if (device.sendCommand(THUMBNAIL_COMMAND, address))
                thumbnail = receiver.await(TIMEOUT_MILLIS);
        } finally {
            // The callback is cleared only if it is still this receiver, leaving one installed by
            // a later request in place.
            if (device.thumbnailCallback == receiver)
                device.thumbnailCallback = null;
        }
        if (thumbnail == null)
            return null;
        return YuvConverter.yuvToBitmap(thumbnail.data, thumbnail.width, thumbnail.height);
    }

    public final class LoadTask implements Runnable {
        public final ThumbnailRequest request;

        public LoadTask(ThumbnailRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // This check runs before fetching, so rows already rebound to another file cost no
            // request.
            if (isReused(request))
                return;
            final Bitmap bitmap;
            try {
                bitmap = fetch(request);
            } catch (InterruptedException e) {
                // An interrupt ends the task with no image.
                return;
            } catch (Exception e) {
                // Other failures are only logged, and the view keeps whatever it shows.
                Log.w("ThumbnailLoader", "thumbnail failed: " + e);
                return;
            }
            if (bitmap == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, since the view may have been rebound while
                    // the fetch ran.
                    if (!isReused(request))
                        request.imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
