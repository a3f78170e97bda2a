/*
 * Runs the service's camera loop on whichever thread executes it, printing and swallowing any
 * exception the loop throws.
 */
package service;

import com.calrodor.android.xiot.devices.XCDVR1Service;

public final class ServiceRunTask implements Runnable {
	
	public ServiceRunTask(XCDVR1Service service){
		this.service = service;
	}
	
	public final XCDVR1Service service;
	
	@Override
	public final void run() {
		try {
			service.runCameraLoop();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
