/*
 * Gets each new fix together with the previous one, which can be null, and the arrival time in
 * System.currentTimeMillis milliseconds.
 */
package location;

import android.location.Location;

public interface LocationCallback {
	void onLocationChanged(Location oldLocation, Location newLocation, long newTime);
}
