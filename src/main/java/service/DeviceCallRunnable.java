package service;

import com.calrodor.android.xiot.devices.XufsCameraController;

public final class DeviceCallRunnable implements Runnable {
	
	public final XufsCameraController device;
	public final int mode;
	public final int res;
	public final int cycle;

	
	public DeviceCallRunnable(XufsCameraController device, int mode, int res, int cycle){
		this.device = device;
		this.mode = mode;
		this.res = res;
		this.cycle = cycle;
	}
	
	@Override
	public final void run() {
		// Defers the recording mode change so it can be queued and run later on the device.
		device.setRecordingMode(mode, res, cycle);
	}
}
