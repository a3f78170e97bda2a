/*
 * Runnable that sends native command 60 to request brightness, waits up to 300 ms on the service's
 * brightness latch, then notifies the static frame listener.
 */
package com.calrodor.android.xiot.devices;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class BrightnessTask implements Runnable {
   public final XCDVR1Service service;

   @Override
   public final void run() {
      Log.d("XUFSCameraService", "get brightness");
      XUFSCameraService.sendCommand2(60, 0, 0, null);

      try {
         // The await result is not checked, so the listener is also notified after a timeout or an
         // interrupt.
         service.brightnessLatch.await(300L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         Log.d("XUFSCameraService", "get brightness error");
         e.printStackTrace();
      }

      if (XCDVR1Service.frameListener != null) {
         Log.d("XUFSCameraService", "got brightness");
         XCDVR1Service.frameListener.onStatusChanged();
      }
   }

   public BrightnessTask(XCDVR1Service service) {
      this.service = service;
   }

}
