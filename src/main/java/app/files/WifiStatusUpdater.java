/*
 * Runnable that updates a LiveFragment's WiFi label and sets the connection view to VISIBLE or
 * GONE. It must run on the UI thread.
 */
package app.files;

import android.view.View;

import com.calrodor.android.xiot.devices.XCDVR1Service;

public final class WifiStatusUpdater implements Runnable {

    @Override
    public final void run() {

        // This branch only ever shows the SSID label and never hides or clears it. The label
        // changes only when a camera with a service exists and XCDVR1Service.wifiSsid is non-null
        // and not "Unknown".
        if (owner.deviceText != null) {

            String ssid = "Unknown";

            if (owner.camera != null) {

                if (owner.camera.device.service != null) {
                    ssid = XCDVR1Service.wifiSsid;
                }

                if (ssid != null && !ssid.equals("Unknown")) {

                    owner.deviceText.setText("WiFi: " + ssid);
                    owner.deviceText.setVisibility(View.VISIBLE);

                }

            }

        }

        int vi = (visible) ? View.VISIBLE : View.GONE;

        // deviceConn is not null-checked, so it must exist when this runs.
        owner.deviceConn.setVisibility(vi);

    }

    public final LiveFragment owner;
    public final boolean visible;

    public WifiStatusUpdater(LiveFragment owner, boolean visible) {

        this.owner = owner;
        this.visible = visible;

    }

}
