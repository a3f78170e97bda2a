/*
 * Lists the CPU ABIs the device supports, taken from Build fields chosen by API level.
 */
package util;

import android.annotation.SuppressLint;
import android.os.Build;

public final class DeviceInfo {

    @SuppressLint("NewApi")
    public static final String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return Build.SUPPORTED_ABIS;
            }
            catch (Exception ex) {
            }
        }

        // Before API 21, or if reading the newer field throws, falls back to the primary and
        // secondary ABI fields, which are always both included.
        return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
    }
}
