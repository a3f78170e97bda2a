/*
 * Wraps one fixed camera command as a Runnable, so it can be queued or posted and later sent
 * through the static XUFSCameraService.sendCommand2.
 */
package service;

import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;

public final class CameraCommandTask implements Runnable {
	
	public CameraCommandTask(XCDVR1Service service){
		this.service = service;
	}
	
	public final XCDVR1Service service;
	
	@Override
	public final void run() {
		XUFSCameraService.sendCommand2(17, 0, 0, null);
	}
}
