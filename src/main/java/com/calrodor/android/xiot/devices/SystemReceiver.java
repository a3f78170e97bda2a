/*
 * Maps system broadcasts to camera service actions. Boot completion and the ACC-on broadcast
 * always start the app. USB attach and detach act only for one product and vendor ID pair.
 * Detaching that camera either ends the process or tells the service the camera is unplugged.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import app.util.AppUtils;

public class SystemReceiver extends BroadcastReceiver {
   /**
    * Starts the camera service on boot, ACC on or camera attach, and stops it on camera detach.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      Log.v("SystemReceiver", "UsbIntentReceiver: " + intent.getAction());

      // Missing extras or a missing device make the lookup throw, and the exception is swallowed.
      // usbDevice then stays null, so both USB cases do nothing.
      UsbDevice usbDevice = null;
      try {
         usbDevice = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
      } catch (Exception e) {
      }

      String action = intent.getAction();
      switch (action) {
         case UsbManager.ACTION_USB_DEVICE_ATTACHED:
            // Other USB devices are ignored. A matching device needs both the product ID and the
            // vendor ID to be equal.
            if (usbDevice != null && usbDevice.getProductId() == 0x8301 && usbDevice.getVendorId() == 0x1B3F) {
               XCDVR1Service.startApp(context);
            }
            break;
         case Intent.ACTION_BOOT_COMPLETED:
         case "xy.android.acc.on":
            XCDVR1Service.startApp(context);
            break;
         case UsbManager.ACTION_USB_DEVICE_DETACHED:
            if (usbDevice != null && usbDevice.getProductId() == 0x8301 && usbDevice.getVendorId() == 0x1B3F) {
               boolean cameraOpened = XCDVR1Service.cameraOpened;
               Log.d("XUFSCameraService", "STOP-->");
               // The "intl3" channel on Android 9 or later ends the whole process. Every other
               // build keeps running and sends the service an intent with plugged set to false.
               if (AppUtils.getChannelName(context).equals("intl3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  System.exit(0);
               } else {
                  Intent pluggedIntent = new Intent("com.example.xiot.device.xufscamera");
                  pluggedIntent.putExtra("xiot.device.ufscamera.plugged", false);
                  XCDVR1Service.startServiceCompat(context, pluggedIntent);
               }
            }
            break;
      }
   }
}
