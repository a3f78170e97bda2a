package com.calrodor.android.xiot.devices;

import android.app.Service;

/**
 * Base of the camera services; XCDVR1Service supplies onBind and the rest of the lifecycle.
 */
public abstract class XCameraService extends Service {
}
