package location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calrodor.android.xiot.devices.XCDVR1Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProbeGpsTest {
    @Test
    public void probe() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        System.out.println("gps enabled " + lm.isProviderEnabled("gps"));
        long t0 = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("ms moved " + (System.currentTimeMillis() - t0) + " uptime " + SystemClock.uptimeMillis());
        XCDVR1Service s = Robolectric.buildService(XCDVR1Service.class).create().get();
        System.out.println("listeners " + shadowOf(lm).getLocationRequests("gps"));
        Location l = new Location("gps");
        l.setLongitude(113.5); l.setLatitude(22.25); l.setSpeed(10f); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("last " + XCDVR1Service.locationTracker.getLastLocation());
    }
}
