/*
 * Runs every task in the controller's pending list while holding that list's monitor, then empties
 * it.
 */
package service;

import com.calrodor.android.xiot.devices.XufsCameraController;

public final class FlushQueueRunnable implements Runnable {
	
	public FlushQueueRunnable(XufsCameraController deviceController){
		device = deviceController;
	}
	
	public final XufsCameraController device;
	
	@Override
	public final void run() {
		
		synchronized (device.pendingList) {
			try {
				if(!device.pendingList.isEmpty()){							
					for(Runnable task : device.pendingList){
						// Each task's exception is caught on its own, so one failing task does not
						// stop the rest.
						try {
							task.run();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					device.pendingList.clear();
				}
				
			} catch (Exception e) {
				//ignore.
			}
		}
	}
}
