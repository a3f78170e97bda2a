/*
 * Broadcast receiver that reads the incoming intent's action and its "command" extra and compares
 * the command with the getstatus, takepicture2 and startrecord2 names.
 */
package com.calrodor.android.xiot.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CommandReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getAction();
        String command = intent.getStringExtra("command");
        if (!"getstatus".equals(command) && !"takepicture2".equals(command)) {
            "startrecord2".equals(command);
        }
    }
}
