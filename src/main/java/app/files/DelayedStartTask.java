/*
 * Runnable that sets its owner XMediaPlayer's position to 1000 and, when the owner has a camera
 * whose controller has a service, sends command 23 with argument 0 to that controller.
 */
package app.files;

import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XufsCameraController;

public final class DelayedStartTask implements Runnable {
    public final XMediaPlayer owner;

    @Override
    public final void run() {
        owner.position = 1000;
        XCamera camera = owner.camera;
        if (camera != null) {
            XufsCameraController controller = camera.device;
            // camera.device is not checked for null; only its service is.
            if (controller.service != null) {
                controller.sendCommand(23, 0);
            }
        }
    }

    public DelayedStartTask(XMediaPlayer from) {
        super();
        owner = from;
    }
}
