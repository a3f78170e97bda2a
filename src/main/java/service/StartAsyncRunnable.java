/*
 * Each run starts a new ContextTask on the service's static instance.
 */
package service;

import app.tasks.ContextTask;

import com.calrodor.android.xiot.devices.XCDVR1Service;

public final class StartAsyncRunnable implements Runnable {
	@Override
	public final void run() {
		new ContextTask(XCDVR1Service.instance).execute();
	}
}
