package service;

import com.calrodor.android.xiot.devices.XufsCameraController;

public final class DeviceCallRunnable implements Runnable {
	
	public final XufsCameraController device;
	public final int playType;
	public final int fileNumber;
	public final int cameraId;

	
	public DeviceCallRunnable(XufsCameraController device, int playType, int fileNumber, int cameraId){
		this.device = device;
		this.playType = playType;
		this.fileNumber = fileNumber;
		this.cameraId = cameraId;
	}
	
	@Override
	public final void run() {
		// Defers the file's playing so it can be queued and run later on the device.
		device.playFile(playType, fileNumber, cameraId);
	}
}
