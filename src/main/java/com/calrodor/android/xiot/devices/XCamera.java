/*
 * Connects a UI to an XufsCameraController. It sends preview frames into a shared VideoSink. It
 * forwards preview start and stop, playback, brightness and camera switching to the controller's
 * service or as numbered native commands. The Context constructor registers the instance as the
 * controller's callback and as XufsCameraController.activeCamera. The no-argument constructor
 * creates no controller, so the methods that need one return without acting. Preview sizes and
 * sink views are static, so every instance shares them.
 */
package com.calrodor.android.xiot.devices;

import android.content.Context;
import android.util.Log;

import com.calrodor.android.media.VideoSink;
import com.calrodor.android.view.XGLView;

import java.io.IOException;

import service.DeviceCallRunnable;

public class XCamera implements XufsCameraController.CameraHost, XufsCameraController.CameraCallback {
   public XufsCameraController device;
   public XGLView previewView;
   public FrameCallback frameCallback;
   public CameraListener stateCallback;
   public int cameraId;
   public boolean started;
   /**
    * Read only in setPreviewDisplay. Changing it later has no effect until a display is attached
    * again.
    */
   public boolean pipEnabled = true;

   /**
    * Applied to the sink views only when a display is attached. Changing these afterwards does not
    * resize views that already exist.
    */
   public static int previewWidth = 1280;
   public static int previewHeight = 720;
   public static int pipWidth = 720;
   public static int pipHeight = 480;
   /**
    * Replaced by each setPreviewDisplay call and set to null when a null view is passed.
    */
   public static VideoSink.ResolutionListener mainPreview;
   public static VideoSink.ResolutionListener pipPreview;

   /**
    * No controller is created, so hasCard returns false and the device-dependent methods do
    * nothing.
    */
   public XCamera() {
      cameraId = 0;
      started = true;
   }

   public XCamera(Context context) {
      cameraId = 0;
      started = true;
      device = new XufsCameraController(context);
      device.callback = this;
      Log.d("XUFSCamera", "setPreviewCallback" + this);
      // A static field, so the most recently constructed XCamera replaces any earlier one.
      XufsCameraController.activeCamera = this;
   }

   @Override
   public final void finalize() {
      // Only drops the reference. Nothing is closed or unbound here.
      device = null;
   }

   public final boolean hasCard() {
      // Returns the controller's card flag, or false when there is no controller.
      return device != null ? device.cardPresent : false;
   }

   public final void setBrightness(int brightness) {
      // Values outside 0..100, such as -1 or 101, are ignored without error. Command 39 is sent
      // only when the controller also has a service.
      if (device != null && brightness >= 0 && brightness <= 100) {
         Log.d("XUFSCamera", "brightness: " + brightness);
         if (device.service != null && brightness >= 0 && brightness <= 100) {
            XUFSCameraService.sendCommand2(39, brightness, 0, null);
         }
      }
   }

   public final void setFrameCallback(FrameCallback frameCallback) {
      Log.e("XCamera", "setPreviewCallback");
      this.frameCallback = frameCallback;
   }


   public final void setPreviewDisplay(XGLView view) throws IOException {
      Log.d("XCamera", "setPreviewDisplay " + view);
      previewView = view;
      if (view != null) {
         view.setEGLContextClientVersion(2);
         // Each call replaces the static VideoSink. The full-size main view is added first, then
         // the optional PiP view.
         VideoSink.instance = new VideoSink(view);
         mainPreview = VideoSink.addView(0, 0, 100, 100);
         mainPreview.setSize(previewWidth, previewHeight);

         if (pipEnabled) {
            pipPreview = VideoSink.addView(64, 65, 25, 25);
            pipPreview.setSize(pipWidth, pipHeight);
         }
      } else {
         mainPreview = null;
         pipPreview = null;
      }
   }

   public final void playFile(int playType, int fileNumber, int cameraId) {
      // Like the other methods, this one does nothing without a controller.
      if (device == null) {
         return;
      }
      if (device.service != null) {
         device.playFile(playType, fileNumber, cameraId);
      } else {
         // Queue the call until the service is connected.
         synchronized (device.pendingList) {
            device.pendingList.add(new DeviceCallRunnable(device, playType, fileNumber, cameraId));
         }
      }
   }

   public final void startPreview() {
      Log.d("XCamera", "[startPreview]");

      if (previewView != null) {
         // The GL view is resumed before any device work, so rendering resumes even without a
         // controller.
         previewView.onResume();
      }

      if (device != null) {
         started = true;

         // Called on every start. The status request below needs the service to be both present
         // and bound.
         device.connectService();

         if (device.service != null && device.serviceBound) {
            device.service.requestDeviceStatus();
         }
         // Set whether or not a service exists yet.
         device.startPending = true;

         if (device.service != null) {
            device.service.startPreview();
         }

         // Recording is requested on every start, even when the service is still null.
         device.requestStartRecording();
         Log.d("XCamera", "[startRecording]");
      }
   }

   public final void refreshDevice() {
      if (device != null) {
         device.requestStartRecording();
      }
   }

   public final void stopPreview() {
      Log.d("XCamera", "[_stopPreview]");

      if (previewView != null) {
         previewView.onPause();
      }

      if (device != null) {
         // Cleared even when the service is not bound, while the stop call itself needs a bound
         // service.
         device.startPending = false;

         if (device.service != null && device.serviceBound) {
            device.service.stopPreview();
         }
      }
   }

   public final void switchCamera() {
      int newCameraId;
      if (device != null && device.service != null) {
         // Toggles the ID. 0 becomes 1, and any other value, for example 1 or 2, becomes 0.
         if (device.cameraId == 0) {
            device.cameraId = newCameraId = 1;
         } else {
            device.cameraId = newCameraId = 0;
         }


         Log.e("XUFSCameraService", "setCamera: " + newCameraId);
         // The new ID is mirrored into the static service field, sent to native code as command
         // 34, then persisted.
         XCDVR1Service.cameraId = newCameraId;
         XUFSCameraService.sendCommand2(34, newCameraId, 0, null);
         // apply() writes the preference asynchronously.
         device.prefs.edit().putInt("xcamera.id", newCameraId).apply();
      }
      // This runs even when nothing was switched, as long as there is a controller.
      if (device != null) {
         cameraId = device.cameraId;
      }
   }

   public interface PreviewStateListener {
      void onPreviewStart();
      void onPreviewStop();
      void onPreviewError();
   }

   public interface FrameCallback {
      void onFrame(byte[] data, int rate);
   }

   public interface StatusListener extends FrameCallback {
   }

   public interface CameraListener {
      void onStateChanged(boolean hasDevice, boolean hasCard, boolean isRecording, boolean audioOn, boolean isLocked, boolean hasBackCamera, boolean isWifiOn);
   }

   public interface StateListener extends CameraListener {
   }

   public interface CameraEventListener {
      void onStatusRequested();
      void onFrameData();
      void onCameraState();
   }
}
