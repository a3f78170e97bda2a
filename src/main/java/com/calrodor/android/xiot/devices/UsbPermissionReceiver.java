/*
 * Receives the USB permission result broadcast and logs whether access was granted. The USB device
 * is read from the intent extras, and on denial the log includes that device's product id.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import util.LogBuilder;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.e("XUFSCameraService", "USB onReceive->");
        UsbDevice ud;
        try {
            // Any failure while reading the extras, for example missing extras, leaves ud as null
            // instead of ending the receiver here.
            ud = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
        } catch (Exception ex) {
            ud = null;
        }

        if (intent.getAction().equals("com.example.android.USB_PERMISSION")) {
            if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                Log.e("XUFSCameraService", "Permission granted.");
            } else {
                Log.e("XUFSCameraService", LogBuilder.start("No permission! device=").append(ud.getProductId()).toString());
            }
        }
    }
}
