/*
 * Handler that reads the integer "state" entry from each incoming message's data bundle.
 */
package com.calrodor.android.xiot.devices;

import android.os.Handler;
import android.os.Message;

public final class StateMessageHandler extends Handler {
    @Override
    public final void handleMessage(Message message) {
        message.getData().getInt("state");
    }
}
