/*
 * Filters fixes that GpsLocationTracker reports and forwards the accepted ones to one
 * LocationCallback. startTracking makes this the GPS tracker's listener and asks LocationManager
 * for GPS updates once. onLocationChanged accepts a fix unless it comes from a different provider
 * within 5 minutes of the last accepted fix.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

public final class FallbackLocationTracker implements LocationCallback {

	public GpsLocationTracker gpsTracker;

	public Location lastLocation;
	public long lastTime;

	public LocationCallback listener;
	public boolean tracking;

	public FallbackLocationTracker(Context context) {
		gpsTracker = new GpsLocationTracker(context);
	}

	@Override
	public void onLocationChanged(Location oldLocation, Location newLocation, long newTime) {
		Log.d("FallbackLocationTracker", "newTime: " + newTime);
		//trust GPS over network
		boolean goodGpsFix = lastLocation == null
			|| lastLocation.getProvider().equals(newLocation.getProvider())
			|| newLocation.getProvider().equals("gps")
			|| newTime - lastTime > 300000; //assume if GPS not heard from GPS in 5 minutes
		//ignore if different provider and taken recently

		if (goodGpsFix) {
			if (listener != null)
				listener.onLocationChanged(lastLocation, newLocation, newTime);

			lastLocation = newLocation;
			lastTime = newTime;
		}
	}

	/**
	 * Reads the GPS tracker's own fix rather than lastLocation here, so filtered fixes count too;
	 * it returns null when nothing has arrived within 2500 ms.
	 */
	public Location getLastLocation() {
		// only a fix from the last 2.5 seconds counts
		return (gpsTracker.lastLocation != null) && (System.currentTimeMillis() - gpsTracker.lastTime <= 2500L) ? gpsTracker.lastLocation : null;
	}

	public void startTracking(LocationCallback listener) {
		if (!tracking) {
			// requested is set before the request and a thrown exception is ignored, so the
			// request is made at most once per tracker, even if it fails.
			if (!gpsTracker.requested) {
				gpsTracker.requested = true;
				try {
					// At most one update every 500 ms, with no minimum distance between fixes.
					gpsTracker.locationManager.requestLocationUpdates(gpsTracker.provider, 500L, 0F, gpsTracker);
				} catch (Exception ex) {}

				// Clears any fix left from earlier so getLastLocation does not return it.
				gpsTracker.lastLocation = null;
				gpsTracker.lastTime = 0;
			}

			gpsTracker.listener = this;
			tracking = true;
		}
		// Runs even when tracking is already on, so a later call replaces the earlier listener.
		this.listener = listener;
	}
}
