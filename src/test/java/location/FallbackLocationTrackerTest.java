/*
 * Tests how FallbackLocationTracker chooses fixes and how long it keeps the last one.
 * onLocationChanged takes the previous fix, the new one and a time in milliseconds. The listener
 * given to startTracking receives only the fixes the tracker accepts. A second test ages the GPS
 * tracker's lastTime by hand to find when getLastLocation stops returning the last fix.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FallbackLocationTrackerTest {

    private final FallbackLocationTracker tracker = new FallbackLocationTracker(RuntimeEnvironment.getApplication());

    @Test
    public void otherProviderIsDroppedWhileLastFixIsUnderFiveMinutesOld() {
        List<Location> accepted = new ArrayList<>();
        tracker.startTracking((old, fix, time) -> accepted.add(fix));
        Location gps = new Location("gps"), network = new Location("network");
        tracker.onLocationChanged(null, gps, 1_000);
        // 301 000 − 1 000 is exactly 300 000 ms, which is not enough: the gap must exceed five
        // minutes.
        tracker.onLocationChanged(gps, network, 301_000);  // 5 minutes: still too recent
        tracker.onLocationChanged(gps, gps, 302_000);      // GPS always counts
        // 602 001 − 302 000 = 300 001 ms, one past the limit, counted from the last accepted GPS
        // fix.
        tracker.onLocationChanged(gps, network, 602_001);  // GPS silent over 5 minutes
        tracker.onLocationChanged(network, network, 602_002); // same provider as the last one
        assertEquals(Arrays.asList(gps, gps, network, network), accepted);
    }

    @Test
    public void lastLocationIsForgottenAfterTwoAndAHalfSeconds() {
        // No listener is needed here because only getLastLocation is read.
        tracker.startTracking(null);
        Location fix = new Location("gps");
        tracker.gpsTracker.onLocationChanged(fix);
        assertSame(fix, tracker.getLastLocation());
        // Moving lastTime back ages the fix without waiting: 2 400 ms is still inside the limit,
        // and 2 600 ms is past it.
        tracker.gpsTracker.lastTime -= 2_400;
        assertSame(fix, tracker.getLastLocation());
        tracker.gpsTracker.lastTime -= 200;
        assertNull(tracker.getLastLocation());
    }
}
