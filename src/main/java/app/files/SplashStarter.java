/*
 * Runnable that calls launchMainActivity on the Splash it was built with whenever it runs.
 */
package app.files;

import com.calrodor.android.apps.xcdvr2.Splash;

public final class SplashStarter implements Runnable {

	public final Splash splash;

	public SplashStarter(final Splash splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		splash.launchMainActivity();
	}

}
