/*
 * Robolectric tests that drive XUFSCameraService through its real inputs and check what comes out.
 * The inputs are location fixes simulated on the shadow LocationManager, the "xChannel" vendor
 * meta-data, navigation-app broadcasts and start intents. The outputs are the text handed to the
 * camera shadow, broadcasts back to the navigation app, the GPS-stamp command and GpsHelper's
 * location fields. Time only moves when a test idles the paused main looper, so each step that
 * posts work is followed by idle(...). The service, camera and helper keep state in static fields
 * that outlive one test, which is why resetStatics runs after each test.
 */
package com.calrodor.android.xiot.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import app.gps.GpsHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Gives the start-record test a real folder for its PATH extra.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Elapsed-realtime stamp of the last simulated fix, in nanoseconds; each new test instance
     * starts it at zero.
     */
    private long elapsed;

    @After
    public void resetStatics() {
        XUFSCameraService.closeCamera();
        // lpGrantedRestartsTracking expects null from its first fix, so gpsText must not keep the
        // previous test's text.
        ShadowXUFSCameraService.gpsText = null;
        XCDVR1Service.deviceStatus = new XCDVR1Service.DeviceStatus();
        XCDVR1Service.recording = false;
        // The meiban test asserts that longitude is still "" before the car platform is read, so
        // these fields must start empty.
        GpsHelper.longitude = GpsHelper.latitude = GpsHelper.address = "";
    }

    /**
     * Writes the vendor code into the application's own meta-data in the shadow package manager;
     * the vendor checks in GpsHelper and the service react to it, and each call overwrites the
     * last value.
     */
    private void vendor(String code) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("xChannel", code);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * what is already due, such as the listener callback posted by simulateLocation.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs only onCreate; tests that need onStartCommand send an intent through the returned
     * controller.
     */
    private static ServiceController<XUFSCameraService> service() {
        return Robolectric.buildService(XUFSCameraService.class).create();
    }

    /** A GPS fix from the location manager; returns the text the camera got. */
    private String fix(double longitude, double latitude, float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setSpeed(metresPerSecond);
        // One second per call keeps the stamps strictly increasing and at twice the minimum gap,
        // so no fix is dropped as too close to the last one.
        fix.setElapsedRealtimeNanos(elapsed += 1_000_000_000L);                 // updates 500 ms apart at least
        shadowOf(locationManager).simulateLocation(fix);
        // Delivers the location callback before gpsText is read; without it the previous text
        // would be returned.
        idle(0);
        return ShadowXUFSCameraService.gpsText;
    }

    @Test
    public void fixesReachTheCameraAsText() {
        XUFSCameraService.openCamera("xcamera", app);
        service();
        // Degrees, minutes and seconds are truncated: 0.989 × 60 = 59.34′ gives 59 and 0.34 × 60 =
        // 20.4″ gives 20, while 0.0166 × 60 = 0.996′ gives 00 and 0.996 × 60 = 59.76″ gives 59;
        // the speed is rounded, 17.96 to 18.
        assertEquals("E113.59.20 N22.00.59 18", fix(113.989, 22.0166, 4.99f)); // 17.96 km/h
        // Negative values switch the letters to W and S and are shown unsigned: 0.5° is 0° 30′
        // 00″, 12.5° is 12° 30′ 00″.
        assertEquals("W0.30.00 S12.30.00 37", fix(-0.5, -12.5, 10.2f));        // 36.72 km/h
    }

    @Test
    public void speedKmhRoundsToTwoPlaces() {
        XUFSCameraService service = service().get();
        fix(113.989, 22.0166, 1.3f);                                            // 4.679999 km/h
        // The zero delta needs exactly 4.68, so the raw float product must be rounded to two
        // places, not truncated.
        assertEquals(4.68, service.getSpeedKmh(), 0);
    }

    @Test
    public void lpGrantedRestartsTracking() {
        XUFSCameraService.openCamera("xcamera", app);
        ServiceController<XUFSCameraService> controller = service();
        // With the GPS listener removed no fix reaches the camera, so gpsText stays at the null
        // set by resetStatics.
        locationManager.removeUpdates(XCDVR1Service.locationTracker.gpsTracker); // as if started without the permission
        assertEquals(null, fix(113.989, 22.0166, 0f));
        // The LP_GRANTED start command registers tracking again; the same fix then arrives, its
        // zero speed shown as "0".
        controller.withIntent(new Intent("com.example.android.intent.xcdvr.LP_GRANTED")).startCommand(0, 1);
        assertEquals("E113.59.20 N22.00.59 0", fix(113.989, 22.0166, 0f));
    }

    @Test
    public void lpGrantedReplacesTheTrackerAndDestroyStopsIt() {
        ServiceController<XUFSCameraService> controller = service();
        controller.withIntent(new Intent("com.example.android.intent.xcdvr.LP_GRANTED")).startCommand(0, 1);
        // Exactly one listener shows that the tracker registered in onCreate was replaced, not
        // joined by a second one.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Destroying the service must unregister the tracker, leaving the location manager with no
        // listeners.
        controller.destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    /** KEY_TYPE of each broadcast to the navigation app, each device meta followed by its product model. */
    private List<Object> naviBroadcasts() {
        List<Object> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("AUTONAVI_STANDARD_BROADCAST_RECV".equals(i.getAction())) {
                // A missing KEY_TYPE is recorded as 0; placing the product model right after its
                // KEY_TYPE lets one list show both order and pairing.
                sent.add(i.getIntExtra("KEY_TYPE", 0));
                if (i.hasExtra("productModel")) sent.add(i.getStringExtra("productModel"));
            }
        }
        return sent;
    }

    @Test
    public void amapVendorAnswersTheNavigationApp() {
        vendor("amap");
        ServiceController<XUFSCameraService> controller = service();
        // Lets the service's start-up work run; it sends a single 12112 broadcast with no product
        // model.
        idle(100);
        assertEquals(Arrays.asList(12112), naviBroadcasts());                  // NaviBroadcastSender at start
        Intent request = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12116);
        app.sendBroadcast(request);
        // Two requests go out, but the list below grows by one reply only, so the 12112 request is
        // not answered.
        app.sendBroadcast(new Intent(request).putExtra("KEY_TYPE", 12112));   // not a device-info request
        idle(0);
        // The first device-info reply carries productModel "H06", before any firmware reply has
        // arrived.
        assertEquals(Arrays.asList(12112, 12116, "H06"), naviBroadcasts());
        // Feeding receiveData a firmware string triggers a new 12116 reply whose model is "H11",
        // the text before "V1.0.2".
        controller.get().receiveData(29, 0, "H11V1.0.2\0".getBytes(), 0);     // firmware reply
        assertEquals(Arrays.asList(12112, 12116, "H06", 12116, "H11"), naviBroadcasts());
        controller.destroy();
        // After destroy the same request gets no reply, so the count stays at the five entries
        // above.
        app.sendBroadcast(request);
        idle(0);
        assertEquals(5, naviBroadcasts().size());
    }

    /** The camera stand-in, recording the commands sent and answering no reads (so the camera loop ends). */
    @Implements(value = XUFSCameraService.class, isInAndroidSdk = false)
    public static class SilentCamera extends ShadowXUFSCameraService {
        /**
         * Holds the last arg1 sent for each command number; being static, it keeps its entries
         * from one test to the next.
         */
        static final Map<Integer, Integer> sent = new ConcurrentHashMap<>();

        @Implementation
        protected static int sendCommand2(int command, int arg1, int arg2, byte[] data) {
            // A later send of the same command overwrites the earlier arg1.
            sent.put(command, arg1);
            return 1;
        }

        @Implementation
        protected static int readCamera(int state) {
            return 0;
        }
    }

    @Test
    @Config(shadows = SilentCamera.class)
    public void vendorChecks() throws Exception {
        XUFSCameraService service = service().get();
        for (String code : new String[] {"intl2", "intl3", "amap", "default"}) {
            vendor(code);
            // Each run overwrites entry 33, so the check sees the value for the vendor just set: 1
            // for "default", 0 for intl2, intl3 and amap.
            service.runCameraLoop();
            assertEquals(code, code.equals("default") ? 1 : 0, (int) SilentCamera.sent.get(33)); // GPS stamp
        }
        vendor("armap");
        // "armap" also counts as an amap vendor, so isAmapVendor does not require the exact code
        // "amap".
        assertTrue(GpsHelper.isAmapVendor(app));
        vendor("meiban");
        assertTrue(GpsHelper.isMeibanVendor(app));
        assertFalse(GpsHelper.isAmapVendor(app));
        vendor("default");
        assertFalse(GpsHelper.isMeibanVendor(app) || GpsHelper.isAmapVendor(app));
        idle(100);
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12116));
        idle(0);
        // Zero means no navigation broadcast was sent in this whole test, neither at start-up,
        // when no vendor had been set yet, nor in answer to the 12116 request under "default".
        assertEquals(0, naviBroadcasts().size());
    }

    /** The car platform's location provider. */
    public static class CarPlatform extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, and MatrixCursor.addRow
            // rejects a row of another length, so the four-value row below only fits a four-column
            // projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the gpsdatas query for "_id=?" with argument "1" yields a row; every other
            // query gets an empty cursor.
            if ("gpsdatas".equals(uri.getLastPathSegment()) && "_id=?".equals(selection) && "1".equals(args[0])) {
                cursor.addRow(new Object[] {"113.989", "22.0166", "Nanshan Road 1", "Shenzhen"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void meibanStartRecordLoadsTheCarPlatformLocation() {
        vendor("meiban");
        // Registers the provider under the authority the meiban path queries.
        Robolectric.setupContentProvider(CarPlatform.class, "com.spt.carengine.platform.db");
        // AsyncTask bodies then run on the calling thread, so the provider read finishes within
        // the looper idle that triggers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<XUFSCameraService> controller = service();
        // The start-record command is sent with the device already marked ready and previewing.
        XCDVR1Service.deviceStatus.ready = XCDVR1Service.deviceStatus.previewReady = true;
        controller.withIntent(new Intent().putExtra("command", "startrecord2").putExtra("PATH", dir.getRoot().getPath())
                .putExtra("FILENAME", "a.mp4").putExtra("TIME", 4)).startCommand(0, 1);
        // At 1.9 s the location must not have been read yet; together with the check at 2 s, this
        // pins the read to that last 100 ms.
        idle(1_900);
        assertEquals("", GpsHelper.longitude);
        idle(100);                                                             // TIME / 2 seconds
        // The fourth column, the city, is not checked.
        assertEquals(Arrays.asList("113.989", "22.0166", "Nanshan Road 1"),
                Arrays.asList(GpsHelper.longitude, GpsHelper.latitude, GpsHelper.address));
    }
}
