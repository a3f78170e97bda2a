/*
 * Polls for the camera device on a background-priority loop. Once XUFSCameraService.getXUFSDevice
 * reports 1, it starts the service's camera worker thread if one is not already running. The scan
 * task signals through two latches: scannedLatch opens after the first pass, and stopLatch ends
 * the loop once a device is found. stopScanner shuts down the executor field and waits for it; it
 * returns at once when executor is null.
 */
package service;

import android.content.Context;
import android.util.Log;

import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RootScanner {

	public final XCDVR1Service service;
    public DeviceScanTask scannerTask;
    
    public ExecutorService executor;
    
    
	public RootScanner(XCDVR1Service service){
		this.service = service;
	}

    public final class DeviceScanTask implements Runnable {

        /**
         * Counted down once a device is found. Its timed await is also the pause between passes,
         * so counting it down from elsewhere wakes the loop and ends it.
         */
        public final CountDownLatch stopLatch = new CountDownLatch(1);
        /**
         * Opens after the first complete pass, whether or not a device was found. Later countDowns
         * have no effect.
         */
        public final CountDownLatch scannedLatch = new CountDownLatch(1);
        
        @Override
        public final void run() {
        	
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        	int tries = 0;
        	
        	while(stopLatch.getCount() > 0){
        		
        		Log.d("DeviceScanner", "device scanning...");
        		
        		Context appContext = service.getApplicationContext();
        		
        		// A second relative location is tried when the first gives null. The path found is
        		// only logged.
        		String path = XufsCameraController.findStoragePath(appContext, "elen1");
        			
        		if(path == null){
        			path = XufsCameraController.findStoragePath(appContext, "Android/data/com.example.android.apps.xcdvr1/elen1");
        		}
        		
        		Log.d("DeviceScanner", "device: " + path);
        		
    			boolean deviceFound = false;
    			
    			// 디바이스 정보 찾기 
    			int result = XUFSCameraService.getXUFSDevice(service.getApplicationContext(), "xufscamera");
    			Log.d("DeviceScanner", "result: " + result);
    			
    			// Only a result of 1 counts as found. Any other value is retried on the next pass.
    			if(result == 1){
    				deviceFound = true;
    			}
        		
				if (deviceFound) {
					if(service.running == false){
						synchronized(service){
							// Puts this thread back to default priority before the worker is
							// created and started under the service lock.
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
							service.worker = new Thread(new ServiceRunTask(service));
							service.running = true;
							service.worker.start();
						}
					}
					stopLatch.countDown();
				}
    				
        		scannedLatch.countDown();
        		
        		try {
        			tries++;
        			
        			long dt = 2000;
        			
        			// tries is incremented before this check, so passes 1 to 10 wait 2000 ms each.
        			// Pass 11 sets tries to 11 and waits 30000 ms, as does every later pass.
        			if(tries > 10){
        				dt = 30 * 1000; // wait for 30 sec. for scanning devices.
        			}
        			
        			stopLatch.await(dt, TimeUnit.MILLISECONDS);
        		} catch (InterruptedException ie) {
        			// An interrupt during the wait, such as one from shutdownNow, ends the scan.
        			break;
        		}
        	}
        
        }
    }
    

    public final synchronized void stopScanner() throws InterruptedException,TimeoutException {
        
    	if (executor == null) {
            return;
        }

        // signal the exit
        executor.shutdownNow();
        
        // wait for the exit
        try {
            // If threads are still running after 2 s, a TimeoutException is thrown. The finally
            // block clears executor either way, so a later call returns at once.
            if (!executor.awaitTermination(2000L, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Timeout for terminating RootScanner's background thread.");
            }
        } finally {
            executor = null;
        }
    }

}
