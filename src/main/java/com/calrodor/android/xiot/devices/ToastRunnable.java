/*
 * Runnable that shows a string resource as a short toast, using the running service instance as
 * its context.
 */
package com.calrodor.android.xiot.devices;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final int messageId;

    public ToastRunnable(int messageId) {
        super();
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        Toast.makeText(XCDVR1Service.instance, this.messageId, Toast.LENGTH_SHORT).show();
    }
}
