/*
 * Receives GPS fixes from LocationManager, stamps each with the wall-clock time it arrives, and
 * passes the previous fix, the new fix and that time to its LocationCallback. The fields stay
 * public because FallbackLocationTracker requests updates on this object and reads and resets its
 * last fix.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public final class GpsLocationTracker implements LocationListener {

	public LocationManager locationManager;
	public String provider;
	public Location lastLocation;
	public long lastTime;
	public boolean requested;
	public LocationCallback listener;

	public GpsLocationTracker(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.provider = LocationManager.GPS_PROVIDER;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("PLT", "onLocationChanged");

		long newTime = System.currentTimeMillis();

		// The listener is called before lastLocation is replaced, so it still sees the previous
		// fix, which is null for the first fix after a reset.
		if (listener != null)
			listener.onLocationChanged(lastLocation, location, newTime);

		lastLocation = location;
		lastTime = newTime;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
