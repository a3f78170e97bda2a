/*
 * Sends two commands in order: first code 12 with the stored mode as its first argument, then code
 * 1 with no arguments.
 */
package service;

import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;

public final class SetRecordModeTask implements Runnable {
	
	public SetRecordModeTask(XCDVR1Service service, int mode){
		this.service = service;
		this.mode = mode;
	}
	
	public final XCDVR1Service service;
	public final int mode;
	
	@Override
	public final void run() {
		XUFSCameraService.sendCommand2(12, mode, 0, null);
		XUFSCameraService.sendCommand2(1, 0, 0, null);
	}
}
