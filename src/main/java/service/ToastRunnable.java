/*
 * Shows the stored message as a short Toast, using the service's static instance as Context. It
 * needs a Looper thread, such as the main one.
 */
package service;

import android.widget.Toast;

import com.calrodor.android.xiot.devices.XCDVR1Service;

public final class ToastRunnable implements Runnable {
	
    public ToastRunnable(String msg){
    	this.message = msg;
    }
	
	public final String message;
	
	@Override
	public final void run() {
		Toast toast = Toast.makeText(XCDVR1Service.instance, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
