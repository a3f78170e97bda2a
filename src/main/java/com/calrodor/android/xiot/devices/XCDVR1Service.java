/*
 * Foreground service that opens a USB camera through native XUFSCameraService calls, pushes stored
 * settings to it, and then polls readCamera in runCameraLoop while native code calls back into
 * renderFrame, receiveData and playFrame. onCreate sets up the static instance, foreground
 * notification, receivers, location tracking, sounds and reflectively loaded worker listeners.
 * onStartCommand dispatches command extras once the device is ready and has delivered a frame, and
 * otherwise starts a device scan. Copied frames feed the snapshot queue and the recorder, which
 * handler messages 11 and 12 arm. Frames also go to the frame listener, the floating window and
 * the registered event listeners, and GPS fixes are sent to the device as text.
 */
package com.calrodor.android.xiot.devices;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.media.VideoSink;
import com.calrodor.android.view.XGLView;

import util.XmlUtils;
import util.ToneHolder;
import app.dvr.ActivityFinder;
import app.dvr.BlankClickListener;
import app.dvr.ExpandWindowClickListener;
import app.dvr.FloatingWindow;
import app.dvr.FloatingWindowTouchListener;
import app.dvr.HideWindowClickListener;
import app.dvr.NextSongClickListener;
import app.dvr.PlaySongClickListener;
import app.dvr.PreviousSongClickListener;
import app.dvr.SoundPlayer;
import app.files.XMediaPlayer;
import app.gps.GpsHelper;
import location.FallbackLocationTracker;
import location.LocationCallback;
import media.VideoWriter;
import app.util.AppUtils;
import service.NaviBroadcastSender;
import service.RootScanner;
import service.StartAsyncRunnable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import androidx.annotation.Keep;

/**
 * Implements the location callback and GPS status listener so the fallback tracker and the
 * location manager deliver updates directly to the service.
 */
public class XCDVR1Service extends XCameraService implements LocationCallback, GpsStatus.Listener {

    /**
     * Set in onCreate; ToastRunnable, showRecordingNotification and several helper calls use it as
     * their context, so they rely on onCreate having run first.
     */
    public static XCDVR1Service instance;
    /**
     * Chooses the read loop's sleep: while true, runCameraLoop waits 10 ms between reads.
     * startPreview sets it, and stopPreview clears it unless floating mode is on.
     */
    public boolean previewActive = true;
    /**
     * Created in onCreate. onStartCommand submits scan tasks to it while the device is not ready,
     * and it is stopped on a disconnect and in onDestroy.
     */
    public RootScanner deviceFinder;

    /**
     * Shared device state. ready starts as true, but onStartCommand also needs previewReady, which
     * only renderFrame sets, before it dispatches commands.
     */
    public static DeviceStatus deviceStatus = new DeviceStatus();
    /**
     * Set by the sethp command; when preview is inactive it cuts the read loop's sleep to 1 ms.
     */
    public boolean hpMode = false;
    /**
     * Replaced by the first three characters of the firmware reply (command 29); sendDeviceMeta
     * treats "X-01" as an unknown model.
     */
    public static String deviceModel = "X-01";
    public static String deviceFirmware = "0.0.0";
    public static String wifiSsid = "Unknown";
    /**
     * Receives the media length reply (command 23); receiveData casts it to XMediaPlayer, so only
     * that type may be stored here.
     */
    public static XufsCameraController.SessionListener sessionListener;
    /**
     * Single consumer of frames and status changes, cleared in onUnbind. Whether it is null also
     * decides if requestDeviceStatus repeats command 9 and if a status reply schedules a
     * brightness read.
     */
    public static FrameListener frameListener;
    /**
     * Built once in onCreate on Android O and later and reused by startForeground;
     * showRecordingNotification posts its own notifications under the same id 1.
     */
    public static Notification notification;
    public static NotificationManager notificationManager;
    public static NotificationChannel notificationChannel;
    public static SharedPreferences prefs;
    public LocationManager locationManager;
    /**
     * True only after openCamera returned 1; runCameraLoop closes the camera on exit only when it
     * is set.
     */
    public static boolean cameraOpened;
    /**
     * Replaced by initLocationTracker, which first detaches the previous tracker's GPS updates.
     */
    public static FallbackLocationTracker locationTracker;

    /**
     * Created in onCreate. Handler message 12 attaches a VideoWriter to it, and renderFrame writes
     * into that writer while recording is true.
     */
    public static RecorderState recorder;
    public static int cameraId;
    /**
     * Seconds since the epoch of the last two-hour tick. Because it starts at 0, the first
     * successful read sees a difference far above 7200 and fires message 2 at once.
     */
    public long lastCounterTime;
    // one 1280x720 I420 frame
    public static byte[] latestFrame = new byte[1280 * 720 * 3 / 2];
    /**
     * Reused destination for copied frames. 1280 × 720 luma bytes plus two quarter-size chroma
     * planes gives 1280*720*3/2 = 1,382,400 bytes. After a copy, renderFrame points latestFrame at
     * this same array.
     */
    public static byte[] frameBuffer = new byte[1280 * 720 * 3 / 2];
    public static FloatingWindow floatingWindow;
    /**
     * renderFrame draws into floatingWindow only while this is true.
     */
    public static boolean floatingMode = false;
    /**
     * When set, renderFrame skips copying frames. While preview is active on a vendor 6 device, it
     * also makes the read loop sleep only 1 ms.
     */
    public static volatile boolean framePaused;

    /**
     * Runs the service's delayed actions on the thread that built the service: 0 posts the
     * recording notification, 20 refreshes status and device time, 11 queues a snapshot and 12
     * opens a recorder.
     */
    public Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    XCDVR1Service.this.showRecordingNotification(true);
                    break;
                case 2:
                    // two-hour counter tick, nothing to do
                    break;
                case 20:
                    XCDVR1Service.this.requestDeviceStatus();
                    XCDVR1Service.this.setDeviceTime();
                    break;
                case 11:
                    // A snapshot request that arrives while one is pending is dropped; renderFrame
                    // clears the flag after it writes a JPEG.
                    if (XCDVR1Service.snapshotting) {
                        Log.d("XUFSCameraService", "[Snapshot...]");
                        return;
                    }
                    SoundPlayer.play();
                    // takepicture2 supplies an absolute path here, while the TAKE_PICTURE action
                    // sends message 11 with no obj, so the path is null in that case.
                    String filepath = (String) message.obj;
                    Log.d("XUFSCameraService", "Sanpshot");
                    if (!XCDVR1Service.snapshotting) {
                        XCDVR1Service.snapshotting = true;
                    }
                    // The request is only queued here. renderFrame polls it and writes the next
                    // copied frame, so a JPEG appears only once camera 0 frames arrive and are not
                    // paused.
                    SnapshotRequest request = new SnapshotRequest();
                    request.path = filepath;
                    SnapshotQueue.snapshotQueue.add(request);
                    break;
                case 12:
                    if (XCDVR1Service.recording) {
                        Log.d("XUFSCameraService", "[Recording...]");
                        return;
                    }
                    String targetFile = (String) message.obj;
                    SoundPlayer.play();
                    if (!XCDVR1Service.recording) {
                        Log.d("VideoRecorder", "[openRecorder]");
                        // arg1 carries the TIME extra from startrecord2 in seconds (default 15),
                        // passed to the writer as it is.
                        VideoWriter writer = new VideoWriter(targetFile, message.arg1);
                        RecorderState state = XCDVR1Service.recorder;
                        state.writer = writer;
                        Log.d("VideoRecorder", "[startRecording]");
                        System.currentTimeMillis();
                        // recording is volatile and written after the writer is attached, so a
                        // thread that sees it true in renderFrame also sees the writer.
                        state.active = true;
                        Log.d("VideoRecorder", "recording:" + state.active);
                        XCDVR1Service.recording = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Volatile flags shared between handler messages 11 and 12, which set them, and renderFrame,
     * which clears them after a snapshot is written or a frame write fails.
     */
    public static volatile boolean recording = false;
    public static volatile boolean snapshotting = false;

    /**
     * Guarded by synchronizing on the list itself; readers iterate a copy from getListeners rather
     * than the list.
     */
    public static ArrayList<XCamera.CameraEventListener> listeners = new ArrayList<>();

    /**
     * Hooks found by reflection on the worker classes in onCreate. A later worker that declares
     * the same method replaces an earlier one's hook, and null means no hook.
     */
    public static Method onBindMethod = null;
    public static Method onUnbindMethod = null;
    public static Method onDataReceiveMethod = null;

    /**
     * Starts the service with the xufscamera action. If the device is not ready, that start runs a
     * device scan. If it is ready, the action only reacts to a plugged extra of false, which this
     * intent lacks.
     */
    public static void startApp(Context context) {
        Log.d("XUFSCameraService", "START-->");
        Intent startAppIntent = new Intent("com.example.xiot.device.xufscamera");
        startAppIntent.putExtra("startapp", false);
        startAppIntent.putExtra("floating", false);
        startServiceCompat(context, startAppIntent);
    }

    public UsbPermissionReceiver usbPermissionReceiver;
    public IntentFilter usbPermissionFilter;

    /**
     * Creates the USB permission receiver and its filter here so that onCreate can register them
     * and onDestroy can unregister them.
     */
    public XCDVR1Service() {
        new StateMessageHandler();
        new CommandReceiver();
        usbPermissionReceiver = new UsbPermissionReceiver();
        usbPermissionFilter = new IntentFilter("com.example.android.USB_PERMISSION");
    }

    /**
     * From Android O, a service started this way must call startForeground soon after, which
     * onCreate does with notification id 1; older versions use a plain start.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        Intent compatIntent = new Intent(AppUtils.resolveServiceIntent(context, intent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(compatIntent);
        } else {
            context.startService(compatIntent);
        }
    }

    /**
     * Loop flag for runCameraLoop. It is volatile so that a clear from onDestroy or from repeated
     * read failures is seen by the loop.
     */
    public volatile boolean running = false;

    /**
     * Builds the text "<E|W><longitude> <N|S><latitude> <speed>" from absolute values, with the
     * hemisphere letters taken from the signs, and sends it as command 32. For example, longitude
     * -3.7, latitude 40.4 and speed 52.6 give "W", "N" and a speed of "53". Returns false only if
     * the send throws.
     */
    public static boolean sendGpsFix(double longitude, double latitude, double speed) {
        double absLongitude = Math.abs(longitude);
        double absLatitude = Math.abs(latitude);

        String sLongitude = GpsHelper.toDegreesMinutesSeconds(absLongitude);
        String sLatitude = GpsHelper.toDegreesMinutesSeconds(absLatitude);

        String sSpeed;
        try {
            // DecimalFormat "0" rounds half-even, so 52.5 becomes 52 and 53.5 becomes 54. Any text
            // that does not parse as an int, such as the symbol printed for NaN, falls back to
            // "0".
            int kph = Integer.parseInt(new DecimalFormat("0").format(speed));
            sSpeed = String.valueOf(kph);
        } catch (Exception ex) {
            sSpeed = "0";
        }

        StringBuilder builder = new StringBuilder();
        if (longitude < 0.0d) {
            builder.append("W");
        } else {
            builder.append("E");
        }
        builder.append(sLongitude + " ");
        if (latitude < 0.0d) {
            builder.append("S");
        } else {
            builder.append("N");
        }
        String gpsstring = builder.append(sLatitude + " ").append(sSpeed).toString();
        Log.d("XUFSCameraService", "set gps data: " + gpsstring + " length: " + gpsstring.length());
        byte[] gpsdata = gpsstring.getBytes();
        try {
            XUFSCameraService.sendGPSData2(32, 0, gpsdata.length, gpsdata);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Converts the new fix's speed from m/s to km/h (m × 3600 × 0.001, so 10 m/s becomes 36.00),
     * rounds it to two decimals and forwards it to sendGpsFix. Any failure is swallowed, so a bad
     * fix only skips that update.
     */
    @Override
    public final void onLocationChanged(Location lastLocation, Location currentLocation, long newTime) {
        Log.d("XUFSCameraService", "onUpdateLocation");
        if (lastLocation != null) {
            Log.d("XUFSCameraService", "Update(old): " + lastLocation.getLongitude() + " " + lastLocation.getLatitude());
        }
        if (currentLocation != null) {
            Log.d("XUFSCameraService", "Update(new): " + currentLocation.getLongitude() + " " + currentLocation.getLatitude());

            try {
                double m = currentLocation.getSpeed();
                double kph = m * 3600 * 0.001;

                BigDecimal speed;
                try {
                    speed = new BigDecimal(kph);
                    speed = speed.setScale(2, RoundingMode.HALF_UP);
                    sendGpsFix(currentLocation.getLongitude(), currentLocation.getLatitude(), speed.doubleValue());
                } catch (Exception ex) {

                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Only satellite status events query the location manager's GPS status, and a
     * SecurityException from that query is ignored.
     */
    @Override
    public final void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                try {
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                    }
                } catch (SecurityException ex) {

                }
                break;
        }
    }

    /**
     * Returns a copy of the listener list taken under its lock, or null when the list is empty, so
     * callers can iterate without holding the lock while other threads add listeners.
     */
    public final Object[] getListeners() {
        Object[] clone = null;
        synchronized (listeners) {
            if (listeners.size() > 0) {
                clone = listeners.toArray();
            } else {
                clone = null;
            }
        }
        return clone;
    }

    /**
     * When enabling, inflates the overlay, restores its saved position (default 100,100), adds it
     * to the window manager, wires the buttons and drag listener, and connects the GL view to a
     * new VideoSink. The window is then sized by camera: camera 0 and camera 1 on a supported
     * model use 1280x720, and other camera 1 devices use 720x480. Disabling hides the window and
     * launches the main activity with reason 0, which ignores the plug-and-play preference.
     */
    @SuppressLint("NewApi")
    public final void enableFloatingMode(boolean enable) {
        Log.d("XUFSCameraService", "enableFloatingMode");
        if (enable) {
            FloatingWindow window = new FloatingWindow();
            floatingWindow = window;
            // The cast requires this service to be an XUFSCameraService at run time, otherwise it
            // throws ClassCastException.
            window.camera = (XUFSCameraService) this;
            window.prefs = getSharedPreferences("xufscamera", Context.MODE_PRIVATE);
            window.rootView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
            // TYPE_PHONE is the overlay type before Android O, and it is replaced by
            // TYPE_APPLICATION_OVERLAY below from O on. FLAG_NOT_FOCUSABLE leaves key input to
            // whatever is underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Top-left gravity makes x and y offsets from the screen's top-left corner, matching
            // how fwin.x and fwin.y are stored.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = window.prefs.getInt("fwin.x", 100);
            params.y = window.prefs.getInt("fwin.y", 100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            WindowManager manager = window.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            boolean added;
            try {
                // addView throws, for example when the app lacks permission to draw overlays. The
                // failure is logged and the views are then not wired.
                manager.addView(window.rootView, params);
                added = true;
            } catch (Exception ex) {
                Log.w("FloatingView", "Cann't add Window :(");
                added = false;
            }
            if (added) {
                View collapsedView = window.rootView.findViewById(R.id.collapse_view);
                View expandedView = window.rootView.findViewById(R.id.expanded_container);
                // The window opens expanded, with the collapsed icon hidden.
                collapsedView.setVisibility(View.INVISIBLE);
                expandedView.setVisibility(View.VISIBLE);
                (window.glView = (XGLView) window.rootView.findViewById(R.id.surfaceView)).setEGLContextClientVersion(2);
                // The GL view has just been set to OpenGL ES 2 before VideoSink takes it as its
                // render target; the renderer returned by addView is what renderFrame feeds
                // floating frames into.
                XGLView glView = window.glView;
                VideoSink.instance = new VideoSink(glView);
                FloatingWindow.resolutionListener = VideoSink.addView(0, 0, 100, 100);
                ((ImageView) window.rootView.findViewById(R.id.close_btn)).setOnClickListener(new BlankClickListener());
                ((ImageView) window.rootView.findViewById(R.id.play_btn)).setOnClickListener(new PlaySongClickListener(this));
                ((ImageView) window.rootView.findViewById(R.id.next_btn)).setOnClickListener(new NextSongClickListener(this));
                ((ImageView) window.rootView.findViewById(R.id.prev_btn)).setOnClickListener(new PreviousSongClickListener(this));
                ((ImageView) window.rootView.findViewById(R.id.close_button)).setOnClickListener(new HideWindowClickListener(window));
                ((ImageView) window.rootView.findViewById(R.id.open_button)).setOnClickListener(new ExpandWindowClickListener(window));
                window.rootView.findViewById(R.id.root_container).setOnTouchListener(
                        new FloatingWindowTouchListener(window, params, expandedView, collapsedView));
            }
            // glView stays null when addView failed, so the resume and resize are skipped; the
            // camera-based resolution below is still applied.
            GLSurfaceView surfaceView = window.glView;
            if (surfaceView != null) {
                surfaceView.onResume();
                FloatingWindow.resolutionListener.setSize(window.width, window.height);
            }
            // Camera 0 always gets 1280x720. Camera 1 gets 1280x720 only when
            // GpsHelper.isSupportedModel accepts the saved device.model, otherwise 720x480. Other
            // ids leave the size unchanged.
            if (cameraId == 0) {
                floatingWindow.setResolution(1280, 720);
            } else if (cameraId == 1) {
                if (GpsHelper.isSupportedModel(prefs.getString("device.model", "X-01"))) {
                    floatingWindow.setResolution(1280, 720);
                } else {
                    floatingWindow.setResolution(720, 480);
                }
            }
            // set last: the reading thread draws into the window as soon as this is true
            floatingMode = true;
        } else {
            // The main activity is launched with reason 0, so it opens regardless of
            // prefs.plugplay, provided a launch intent was found.
            floatingWindow.hideWindow();
            launchMainActivity(0);
            floatingMode = false;
        }
    }

    /**
     * Sends commands 9, 29 and 240, whose replies receiveData handles as status flags, firmware
     * string and SSID. Without a frame listener, command 9 is sent a second time.
     */
    public final void requestDeviceStatus() {
        Log.d("XUFSCameraService", "getDeviceStatus");
        long begin = System.currentTimeMillis();
        XUFSCameraService.sendCommand2(9, 0, 0, null);
        XUFSCameraService.sendCommand2(29, 0, 0, null);
        XUFSCameraService.sendCommand2(240, 0, 0, null);
        if (frameListener == null) {
            XUFSCameraService.sendCommand2(9, 0, 0, null);
        }
    }

    /**
     * Returns the tracker's last speed in km/h with two decimals, for example 12.5 m/s gives
     * 45.00. It returns 0.0 when there is no fix or the tracker throws, and the raw m/s value if
     * rounding throws, as BigDecimal does for NaN or infinity.
     */
    public final double getSpeedKmh() {
        double speed;
        try {
            Location lastLocation = locationTracker.getLastLocation();
            if (lastLocation == null) {
                return 0.0;
            }
            speed = lastLocation.getSpeed();
        } catch (Exception speedEx) {
            speedEx.printStackTrace();
            return 0.0;
        }
        double kph = 3600 * speed * 0.001;
        try {
            return new BigDecimal(kph).setScale(2, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception ex) {
            ex.printStackTrace();
            return speed;
        }
    }

    public final boolean hasListeners() {
        Object[] localListeners = getListeners();
        return localListeners != null && localListeners.length > 0;
    }

    /**
     * Detaches the old tracker's GPS updates before replacing it, so the old tracker stops
     * receiving fixes. The GPS status listener is added only if GPS is enabled at the time of the
     * call, and callers must still call startTracking afterwards.
     */
    public final void initLocationTracker() {
        Log.d("XUFSCameraService", "initLocationTracker");
        if (locationTracker != null) {
            locationTracker.gpsTracker.locationManager.removeUpdates(locationTracker.gpsTracker);
        }
        locationTracker = new FallbackLocationTracker(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException ex) { // GpsStatus is refused from target SDK 31
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the last location but reports the fixed position set below. Listeners are told through
     * onStatusRequested, which takes neither the action nor the status.
     */
    public final void broadcastStatus(String action, int status) {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            Location location = locationTracker.getLastLocation();
            if (location != null) {
                location.getLatitude();
                location.getLongitude();
                location.getAltitude();
                Float.valueOf(location.getSpeed()).doubleValue();
                Float.valueOf(location.getAccuracy()).doubleValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // fixed position reported instead of the tracked one
        Double[] position = new Double[3];
        position[0] = 22.58683;
        position[1] = 113.989028;
        position[2] = 700.0;
        Log.d("XUFSCameraService", "Location: " + Arrays.deepToString(position));
        String.format("action=%s&time=%d&location=%f,%f", action, Long.valueOf(currentTimeMillis), position[0], position[1]);
        Object[] localListeners = getListeners();
        if (localListeners != null) {
            for (int i = 0; i < localListeners.length; i++) {
                ((XCamera.CameraEventListener) localListeners[i]).onStatusRequested();
            }
        }
    }

    /**
     * Only the event reaches listeners; onFrameData takes no arguments, so the frame bytes, size
     * and speed passed in are not forwarded.
     */
    public final void notifyFrameData(byte[] frameData, int width, int height, int cameraId, double speed) {
        Object[] localListeners = getListeners();
        if (localListeners != null) {
            for (int i = 0; i < localListeners.length; i++) {
                ((XCamera.CameraEventListener) localListeners[i]).onFrameData();
            }
        }
    }

    /**
     * Listeners receive onCameraState without the status value; onDestroy and disconnects pass 0,
     * and status replies pass 1 or the raw flags.
     */
    public final void notifyCameraState(int status) {
        Object[] localListeners = getListeners();
        if (localListeners != null) {
            for (int i = 0; i < localListeners.length; i++) {
                ((XCamera.CameraEventListener) localListeners[i]).onCameraState();
            }
        }
    }

    /**
     * Replaced with a fresh single-count latch before each BrightnessTask is posted, and counted
     * down by the brightness reply (command 60).
     */
    public CountDownLatch brightnessLatch = new CountDownLatch(1);

    /**
     * Replies to the navigation app's device info request (KEY_TYPE 12116) through sendDeviceMeta;
     * other key types are ignored.
     */
    public BroadcastReceiver amapReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            int keyType = intent.getIntExtra("KEY_TYPE", 0);
            intent.getIntExtra("EXTRA_STATE", 0);
            if (keyType == 12116) {
                Log.d("XUFSCameraService", "------[AMAP] request device info");
                sendDeviceMeta(context);
            }
        }
    };

    /**
     * True registers the receiver and false unregisters it. Unregistering a receiver that was
     * never registered throws IllegalArgumentException, which is why onDestroy passes false only
     * under the same vendor check that onCreate used to register it.
     */
    public final void registerAmapReceiver(Context context, boolean amapRecv) {
        IntentFilter filter = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
        if (amapRecv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // the navigation app's broadcasts come from outside
            context.registerReceiver(amapReceiver, filter, Context.RECEIVER_EXPORTED);
        } else if (amapRecv) {
            context.registerReceiver(amapReceiver, filter);
        } else {
            context.unregisterReceiver(amapReceiver);
        }
    }

    /**
     * Blocking loop. It tries to open the camera up to 10 times, 500 ms apart (about 5 s at most),
     * pushes stored settings to the device, then reads until running is cleared or more than five
     * reads in a row fail, and finally closes the camera.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "SpellCheckingInspection"})
    public final void runCameraLoop() throws Exception {
        int openResult = 0;
        for (int i = 0; i < 10; i++) {
            openResult = XUFSCameraService.openCamera("xcamera", this.getBaseContext());
            Log.d("XUFSCameraService", "Open camera " + openResult);
            if (openResult == 1) {
                cameraOpened = true;
                running = true;
                break;
            } else {
                Thread.sleep(500);
            }
        }
        // Defaults are written once, so the values read back below always exist even on first run.
        if (cameraOpened) {
            cameraOpened = true;
            running = true;
            if (!prefs.contains("prefs.audio")) {
                prefs.edit().putBoolean("prefs.audio", true).commit();
            }
            if (!prefs.contains("prefs.time")) {
                prefs.edit().putBoolean("prefs.time", true).commit();
            }
            if (!prefs.contains("prefs.gps")) {
                prefs.edit().putBoolean("prefs.gps", true).commit();
            }
            if (!prefs.contains("prefs.record_time")) {
                prefs.edit().putString("prefs.record_time", "3").commit();
            }

            int audioOn = prefs.getBoolean("prefs.audio", true) ? 1 : 0;
            int timeOn = prefs.getBoolean("prefs.time", true) ? 1 : 0;
            int gpsOn = prefs.getBoolean("prefs.gps", true) ? 1 : 0;
            // record_time is stored as a string, so non-numeric text makes Integer.valueOf throw
            // and ends the method before any read.
            int recInterval = Integer.valueOf(prefs.getString("prefs.record_time", "3"));

            // Devices matched by isAmapVendor and the intl2 and intl3 channels always get command
            // 33 with 0, whatever the gps preference says.
            if (GpsHelper.isAmapVendor(getApplicationContext()) ||
                    AppUtils.getChannelName(getApplicationContext()).equals("intl2") ||
                    AppUtils.getChannelName(getApplicationContext()).equals("intl3")) {
                gpsOn = 0;
            }
            // Settings go out as commands 12 (record interval), 13 (audio), 14 (time) and 33
            // (gps); every value except the interval is sent as 1 or 0.
            XUFSCameraService.sendCommand2(12, recInterval, 0, null);
            XUFSCameraService.sendCommand2(13, audioOn, 0, null);
            XUFSCameraService.sendCommand2(14, timeOn, 0, null);
            XUFSCameraService.sendCommand2(33, gpsOn, 0, null);
            // Vendor 6 devices do not receive commands 11 and 24.
            if (!GpsHelper.isVendor6(this)) {
                XUFSCameraService.sendCommand2(11, 2, 0, null);
                XUFSCameraService.sendCommand2(24, 0, 0, null);
            }
            setDeviceTime();
            // periodicTask launches the main activity with reason 1, which only happens when
            // prefs.plugplay is true.
            handler.post(periodicTask);
        } else {
            cameraOpened = false;
            running = false;
            Log.d("XUFSCameraService", "Open camera failed!");
        }

        // Counts consecutive failed reads, and a success resets it to 0, so the sixth failure in a
        // row stops the loop and closes any floating window.
        int errCount = 0;
        while (running) {
            long start = System.currentTimeMillis();
            int result = XUFSCameraService.readCamera(1);
            if (result != 1) {
                errCount++;
                Log.d("XUFSCameraService", "Read camera failed!");
                if (errCount > 5) {
                    Log.d("XUFSCameraService", "Maybe camera unpluged!");
                    running = false;
                    if (floatingWindow != null) {
                        floatingWindow.closeWindow();
                    }
                }
            } else {
                long diff = System.currentTimeMillis() / 1000 - lastCounterTime;
                if (diff >= 7200) { // two hours
                    Log.e("XUFSCameraService", "Counter: 2 hrs");
                    handler.sendEmptyMessage(2);
                    lastCounterTime = System.currentTimeMillis() / 1000;
                }
                errCount = 0;
            }
            Random random = new Random();
            int sleepTime = random.nextInt() % 2;
            // Sleep between reads in ms: 10 while previewing (1 on vendor 6 when framePaused), and
            // otherwise 5, or 150 on the mapgoo channel, or 1 in hp mode.
            long interval = 5;
            if (previewActive) {
                interval = 10;
                if (GpsHelper.isVendor6(this)) {
                    if (framePaused) {
                        interval = 1;
                        Log.d("XUFSCameraService", "[APP] HP mode(P)");
                    }
                }
            } else {
                if (!hpMode) {
                    if (AppUtils.getChannelName(instance).equals("mapgoo")) {
                        interval = 150;
                    }
                } else {
                    interval = 1;
                    Log.d("XUFSCameraService", "[APP] HP mode");
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {

            }
        }
        // Closing happens only if the open succeeded, and the flag is cleared so a later loop
        // starts from a closed state.
        if (cameraOpened) {
            XUFSCameraService.closeCamera();
            cameraOpened = false;
        }
    }

    /**
     * Listeners already present, judged by equals, are not added a second time.
     */
    public final void addListener(XCamera.CameraEventListener listener) {
        boolean exists = false;
        Object[] localListeners = getListeners();
        if (localListeners != null) {
            for (int i = 0; i < localListeners.length; i++) {
                if (((XCamera.CameraEventListener) localListeners[i]).equals(listener)) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A binder returned by a worker's onBind hook takes precedence; otherwise the LocalBinder is
     * returned, which gives clients direct access to this service.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        Log.d("XUFSCameraService", "onBind: " + intent.toString());
        IBinder result = invokeOnBind(intent, this);
        if (result != null) {
            return result;
        } else {
            return binder;
        }
    }

    /**
     * When the read loop is not running, the XUFSCameraService component is started with a plain
     * startService call before the hook runs.
     */
    public final IBinder invokeOnBind(Intent intent, XCDVR1Service service) {
        if (!running) {
            startService(new Intent(this, XUFSCameraService.class));
        }
        if (onBindMethod != null) {
            return (IBinder) XmlUtils.invokeMethod(onBindMethod, intent, service);
        }
        return null;
    }

    /**
     * Every path returns true, which asks the system to call onRebind for later binds. Unless the
     * hook reports that the client is still in use, the frame listener is dropped so frames stop
     * going to it.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        Log.d("XUFSCameraService", "onUnbind: " + intent.toString());
        boolean isContinueUsed = false;
        if (onUnbindMethod != null) {
            isContinueUsed = (Boolean) XmlUtils.invokeMethod(onUnbindMethod, intent, this);
            if (isContinueUsed) {
                return true;
            }
        }
        frameListener = null;
        return true;
    }

    /**
     * Rebinding only reruns the start check and the hook; the system hands out the binder returned
     * by the first onBind again.
     */
    @Override
    public final void onRebind(Intent intent) {
        Log.d("XUFSCameraService", "onRebind: " + intent.toString());
        invokeOnBind(intent, this);
    }


    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d("XUFSCameraService", "onCreate");
        // Set first because calls later in this method, such as GpsHelper.isAmapVendor(instance),
        // read it.
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("XUFSCameraService", "[startForeground]");
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The channel and notification are static, so they are built only once per process and
            // later service instances reuse them.
            if (notification == null && notificationManager != null) {
                String channelId = "xcdvr-ch1";
                notificationChannel = new NotificationChannel(channelId, "xcdvr.ch1",
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(this, channelId)
                        .setSmallIcon(R.drawable.status_xcdvr_icon)
                        .setNumber(0)
                        .setBadgeIconType(Notification.BADGE_ICON_NONE)
                        .build();
            }
            // After startForegroundService, the system requires this call within its time limit or
            // stops the app. It uses id 1, the same id that showRecordingNotification replaces.
            startForeground(1, notification);
        }
        deviceFinder = new RootScanner(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the camera count saved by the last status reply (default 1) until the device
        // answers again.
        deviceStatus.cameraCount = prefs.getInt("xufscamera.count", 1);

        // System time broadcasts make timeChangeReceiver resync the device clock.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(timeChangeReceiver, filter);
        // From Android 13, a receiver registered at run time must state whether it is exported;
        // this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, usbPermissionFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, usbPermissionFilter);
        }

        // initLocationTracker only creates the tracker, so tracking is started separately right
        // after it.
        initLocationTracker();
        Log.d("XUFSCameraService", "startLocationTracker");
        locationTracker.startTracking(this);

        recorder = new RecorderState();

        // SoundPool.Builder exists from Lollipop on; older versions use the constructor with up to
        // 5 streams on the notification stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPlayer.soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
        } else {
            SoundPlayer.soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
        }

        try {
            SoundPlayer.soundId = SoundPlayer.soundPool.load(this, R.raw.shutter, 1);
            // The voice prompt is the Chinese one when the locale language is zh and the English
            // one otherwise; a load failure is only logged.
            boolean isCn = AppUtils.getLocale(this).getLanguage().equals("zh");
            if (isCn) {
                SoundPlayer.voiceId = SoundPlayer.soundPool.load(this, R.raw.voice_rest, 1);
            } else {
                SoundPlayer.voiceId = SoundPlayer.soundPool.load(this, R.raw.voice_rest_en, 1);
            }
            Log.d("ContentValues", "sound id: " + SoundPlayer.soundId);
            Log.d("ContentValues", "voice id: " + SoundPlayer.voiceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each class named in xcdvr_workers must have a static getInstance(Context) that returns a
        // CameraEventListener, which is added as a listener. Its optional onDataReceive, onBind
        // and onUnbind methods become the service hooks. A missing class or method only logs and
        // skips that entry.
        String[] arrays = getResources().getStringArray(R.array.xcdvr_workers);
        Log.e("XUFSCameraService", "Workers: " + arrays.length);
        for (int i = 0; i < arrays.length; i++) {

            try {
                Class<?> clazz = Class.forName(arrays[i]);
                Method getInstance = clazz.getMethod("getInstance", Context.class);
                addListener((XCamera.CameraEventListener) getInstance.invoke(null, this));
                Method onDataReceive = XmlUtils.findMethod(clazz, "onDataReceive",
                        Context.class, int.class, int.class, byte[].class, int.class);
                if (onDataReceive != null) {
                    onDataReceiveMethod = onDataReceive;
                }
                Method _onBind = XmlUtils.findMethod(clazz, "onBind", Intent.class, XUFSCameraService.class);
                if (_onBind != null) {
                    onBindMethod = _onBind;
                }
                Method _onUnbind = XmlUtils.findMethod(clazz, "onUnbind", Intent.class, XUFSCameraService.class);
                if (_onUnbind != null) {
                    onUnbindMethod = _onUnbind;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        hasListeners();
        // Launch intent used by launchMainActivity and the notification; while it is null,
        // launchMainActivity does nothing.
        mainIntent = ActivityFinder.findLaunchIntent(this);

        // Devices matched by isAmapVendor listen for the navigation app's requests and send it
        // their navigation configuration 100 ms later.
        if (GpsHelper.isAmapVendor(instance)) {
            registerAmapReceiver(this, true);
            XCDVR1Service service = instance;
            Log.d("XUFSCameraService", "------[AMAP] send AR navigation config");
            handler.postDelayed(new NaviBroadcastSender(service), 100);
        }
        Log.d("XUFSCameraService", "XService create... :)");
    }

    /**
     * Clears running first, so runCameraLoop leaves its loop and closes the camera. It then undoes
     * onCreate's registrations and tells the frame listener and event listeners that the device is
     * gone.
     */
    @Override
    public final void onDestroy() {
        running = false;
        unregisterReceiver(timeChangeReceiver);
        unregisterReceiver(usbPermissionReceiver);
        // Uses the manager from the last initLocationTracker call, which onCreate always makes.
        locationManager.removeUpdates(locationTracker.gpsTracker);
        try {
            locationManager.removeGpsStatusListener(this);
        } catch (UnsupportedOperationException ex) { // GpsStatus is refused from target SDK 31
            ex.printStackTrace();
        }
        deviceStatus.ready = false;
        if (frameListener != null) {
            frameListener.onStatusChanged();
        }
        notifyCameraState(0);
        Log.d("XUFSCameraService", "XService stop...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        try {
            // Any error while stopping the scanner is ignored so that the rest of the teardown
            // still runs.
            deviceFinder.stopScanner();
        } catch (Exception ex) {

        }
        if (GpsHelper.isAmapVendor(instance)) {
            registerAmapReceiver(this, false);
        }
        super.onDestroy();
    }

    /**
     * Takes one of three paths: a location permission grant restarts tracking; a ready device with
     * a delivered frame gets the command extra or action dispatched; any other start begins a
     * device scan. START_STICKY asks the system to recreate the service after it is killed, with a
     * null intent, which every path here accepts.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("XUFSCameraService", "XService start... :)" + (intent != null ? intent.getAction() : null));
        if (intent != null && "com.example.android.intent.xcdvr.LP_GRANTED".equals(intent.getAction())) {
            initLocationTracker();
            locationTracker.startTracking(this);
        } else if (deviceStatus.ready && deviceStatus.previewReady) {
            Log.d("XUFSCameraService", "onHandleIntent");
            if (intent != null) {
                String action = intent.getAction();
                String subCommand = intent.getStringExtra("command");
                Log.d("XUFSCameraService", "action: " + action);
                if ("settime".equals(subCommand)) {
                    setDeviceTime();
                } else if ("getstatus".equals(subCommand)) {
                    Log.d("XUFSCameraService", "status:" + deviceStatus.ready);
                    // ready is already true inside this branch, so status is always true here.
                    boolean status = true;
                    status &= deviceStatus.ready;
                    GpsHelper.checkSkinVendor(instance);
                    Context context = instance;
                    Intent serviceIntent = new Intent("android.nwd.action.remote.SENDCONNECTSTATUS");
                    serviceIntent.putExtra("STATUS", status);
                    context.sendBroadcast(serviceIntent);
                    Log.d("XTEST", "[sendStatus]");
                    broadcastStatus(subCommand, status ? 1 : 0);
                } else if ("takepicture2".equals(subCommand)) {
                    String path = intent.getStringExtra("PATH");
                    String filename = intent.getStringExtra("FILENAME");
                    String targetFile = null;
                    try {
                        // A missing PATH or FILENAME makes the File constructor throw
                        // NullPointerException, which leaves targetFile null so the request is
                        // only logged.
                        File targetFileFull = new File(new File(path), filename);
                        targetFile = targetFileFull.getAbsolutePath();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Log.d("XUFSCameraService", "takePicture2File " + targetFile);
                    if (targetFile == null) {
                        Log.d("XUFSCameraService", "Invalid filename " + targetFile);
                    } else {
                        // Handled 100 ms later as handler message 11, which queues the snapshot
                        // for renderFrame.
                        Message msg = new Message();
                        msg.what = 11;
                        msg.obj = targetFile;
                        handler.sendMessageDelayed(msg, 100);
                    }
                } else if ("startrecord2".equals(subCommand)) {
                    String path = intent.getStringExtra("PATH");
                    String filename = intent.getStringExtra("FILENAME");
                    int seconds = intent.getIntExtra("TIME", 15);
                    String targetFile = null;
                    try {
                        File targetFileFull = new File(new File(path), filename);
                        targetFile = targetFileFull.getAbsolutePath();
                        Log.d("XUFSCameraService", "startRecord2File: " + targetFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (targetFile == null) {
                        Log.d("XUFSCameraService", "Invalid filename " + targetFile);
                    } else {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.arg1 = seconds;
                        msg.obj = targetFile;
                        // The toast and tone give immediate feedback, while the writer opens only
                        // when message 12 runs 100 ms later.
                        showToast(R.string.alert_video_capture_started);
                        ToneHolder.toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                        if (GpsHelper.isMeibanVendor(instance)) {
                            Log.e("XUFSCameraService","dealy: "+seconds / 2 * 1000);
                            // On Meiban vendors a StartAsyncRunnable is posted halfway through the
                            // clip; with integer division, a 15 s clip posts it after 7 × 1000 =
                            // 7000 ms.
                            handler.postDelayed(new StartAsyncRunnable(), seconds / 2 * 1000);
                        }
                        handler.sendMessageDelayed(msg, 100);
                    }
                } else if ("android.intent.action.TAKE_PICTURE".equals(action)) {
                    // Message 11 is sent with no obj, so the queued snapshot request carries a
                    // null path.
                    handler.sendEmptyMessageDelayed(11, 100);
                } else if ("startrecord".equals(subCommand)) {
                    // ready is already true in this branch; commands 1 and 2 start and stop the
                    // device's own recording.
                    if (deviceStatus.ready) {
                        XUFSCameraService.sendCommand2(1, 0, 0, null);
                    }
                } else if ("stoprecord".equals(subCommand)) {
                    if (deviceStatus.ready) {
                        XUFSCameraService.sendCommand2(2, 0, 0, null);
                    }
                } else if ("com.example.android.intent.xcdvr.LP_GRANTED".equals(action)) {
                    initLocationTracker();
                    locationTracker.startTracking(this);
                } else if ("getframe".equals(subCommand)) {
                    if (!deviceStatus.ready) {
                        broadcastStatus(subCommand, 0);
                    } else {
                        // A missing or non-positive timestamp is answered at once with status 0.
                        long frameTime = intent.getLongExtra("timestamp", 0);
                        if (frameTime <= 0) {
                            broadcastStatus(subCommand, 0);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(frameTime);

                            // Encodes the timestamp's local time as eight bytes: year minus 2000,
                            // month, day, hour, minute and second, followed by the fixed values 10
                            // and 1. Calendar months start at 0, so March (value 2) is sent as 3.
                            byte yy = (byte) (calendar.get(Calendar.YEAR) - 2000);
                            byte mm = (byte) (calendar.get(Calendar.MONTH) + 1);
                            byte dd = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
                            byte hh = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
                            byte mi = (byte) (calendar.get(Calendar.MINUTE));
                            byte ss = (byte) (calendar.get(Calendar.SECOND));
                            byte ms = (byte) 10;
                            byte f2 = 1;

                            byte[] argData = new byte[]{yy, mm, dd, hh, mi, ss, ms, f2};

                            Log.d("XCDVR", "[SVC->CAM] send frame command" + ", arg: " +
                                    String.format(Locale.ENGLISH, "%02d-%02d-%02d %02d:%02d:%02d.%02d", yy, mm, dd, hh, mi, ss, ms));

                            // The reply arrives in receiveData as command 58, where param 0 or -1
                            // is reported through broadcastStatus with status 0.
                            XUFSCameraService.sendCommand2(58, 0, argData.length, argData);
                        }
                    }
                } else if ("sethp".equals(subCommand)) {
                    hpMode = intent.getBooleanExtra("extra", false);
                    Log.e("XUFSCameraService", "|PPPP| -> " + hpMode);
                } else if ("com.example.xiot.device.xufscamera".equals(action)) {
                    // A missing extra counts as plugged, so only an explicit false resets the
                    // device state.
                    boolean plugged = intent.getBooleanExtra("xiot.device.ufscamera.plugged", true);
                    if (!plugged) {
                        Log.d("XUFSCameraService", "disconnected");
                        try {
                            deviceFinder.stopScanner();
                        } catch (InterruptedException | TimeoutException e) {
                            e.printStackTrace();
                        }
                        // Clearing ready and previewReady makes the next start command run a
                        // device scan instead of dispatching commands.
                        deviceStatus.ready = false;
                        deviceStatus.recording = false;
                        deviceStatus.brightness = 0;
                        deviceStatus.previewReady = false;
                        Log.d("XUFSCameraService", "Skip  hide notification icon :|");
                        notificationManager.cancel(1);
                        if (frameListener != null) {
                            frameListener.onStatusChanged();
                        }
                        notifyCameraState(0);
                    }
                } else {
                    // Any other command closes the floating window only when the floating extra is
                    // explicitly false.
                    boolean floating = intent.getBooleanExtra("floating", true);
                    if (!floating) {
                        if (floatingWindow != null) { // close
                            floatingWindow.closeWindow();
                        }
                    }
                }
            }
        } else {
            Log.d("XUFSCameraService", "tryFindDeviceAndRunning");
            RootScanner finder = this.deviceFinder;
            // Locking the scanner keeps two concurrent starts from creating two executors or
            // swapping the current task between each other's steps.
            synchronized (finder) {
                if (finder.executor == null) {
                    finder.executor = Executors.newSingleThreadExecutor();
                }
                // stop a scan that is still pending before starting a new one
                RootScanner.DeviceScanTask previousTask = finder.scannerTask;
                if (previousTask != null) {
                    previousTask.stopLatch.countDown();
                }
                // The task is an inner instance bound to this scanner. The single-thread executor
                // runs tasks one after another, so the new scan begins once the old one returns.
                RootScanner.DeviceScanTask task = finder.scannerTask = finder.new DeviceScanTask();
                finder.executor.execute(task);
                CountDownLatch doneLatch = finder.scannerTask.scannedLatch;
            }
        }
        return START_STICKY;
    }

    public Thread worker;

    /**
     * Lock-free queue: handler message 11 adds requests, and renderFrame polls one per copied
     * frame.
     */
    public static final class SnapshotQueue {
        public static ConcurrentLinkedQueue<SnapshotRequest> snapshotQueue = new ConcurrentLinkedQueue<>();
    }


    /**
     * Single frame consumer: onStatusChanged after status changes, onFrame for drawn and thumbnail
     * frames, and getController for file list replies (command 5).
     */
    public interface FrameListener {
        void onStatusChanged();
        void onFrame(VideoRenderer.I420Frame frame);
        XufsCameraController getController();
    }

    public static final class DeviceStatus {
        public boolean ready = true;
        public boolean wifiConnected = false;
        public int cameraCount = 1;
        /**
         * 0 none, 1 horizontal, 2 vertical, 3 both, taken from status bits 8192 and 16384.
         */
        public int flipMode = 0;
        public boolean recording;
        public boolean cardPresent;
        public boolean micOn;
        public boolean locked;
        public int brightness = 0;
        /**
         * Set by the first renderFrame call and cleared on a disconnect; onStartCommand dispatches
         * commands only while it is true.
         */
        public boolean previewReady = false;
    }

    public final class SnapshotRequest {
        public String path;
    }

    public final class RecorderState {
        public boolean active;
        public VideoWriter writer;
    }

    @Keep
    public void playFrame(byte[] frameData, int sampleRate) {
        Log.d("XUFSCameraService", "[playFrame] " + frameData.length + " " + sampleRate);
        if (frameListener != null) {
            int rate = sampleRate == 16000 ? 16000 : 32000;
            XufsCameraController.CameraHost handle = XufsCameraController.activeCamera;
            if (handle != null) {
                XCamera.FrameCallback audioSink = ((XCamera) handle).frameCallback;
                if (audioSink != null) {
                    audioSink.onFrame(frameData, rate);
                }
            }
        }
    }


    /**
     * Replaces the id 1 notification with one whose icon and title show the recording state and
     * whose tap opens the launch activity. The ongoing and no-clear flags stop users from swiping
     * it away.
     */
    public final void showRecordingNotification(boolean isRecording) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "xcdvr-ch1";
            builder = new Notification.Builder(instance, channelId)
                    .setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setNumber(0);
        } else {
            builder = new Notification.Builder(instance);
        }
        builder.setSmallIcon(isRecording ? R.drawable.status_xcdvr_icon : R.drawable.status_xcdvr_icon_anim0);
        if (isRecording) {
            builder.setContentTitle(instance.getString(R.string.xcdvr_status_recording));
        } else {
            builder.setContentTitle(instance.getString(R.string.xcdvr_status_not_recording));
        }

        Intent newIntent = ActivityFinder.findLaunchIntent(instance);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1, notification);
    }

    /**
     * Sends the navigation app an explicit broadcast describing the camera. An unknown model
     * ("X-01" or null) is reported as H06. The camera name drops every H, so H06 gives xcdvr0h06
     * and WCM gives xcdvr0hWCM.
     */
    @SuppressLint("WrongConstant")
    public final void sendDeviceMeta(Context context) {
        Log.d("XUFSCameraService", "------[AMAP] send device meta");
        String productModel = deviceModel;
        if (productModel == null || productModel.equals("X-01")) {
            productModel = "H06";
        }
        String cameraModel = "xcdvr0h" + productModel.replace("H", "");

        Intent intent = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12116);
        intent.putExtra("productName", "GSJ");
        intent.putExtra("productModel", productModel);
        intent.putExtra("cameraName", cameraModel);
        intent.putExtra("cameraConnect", "usb");
        intent.putExtra("cameraDisplay", "1280x720");
        intent.putExtra("imu", "");
        intent.putExtra("apkName", "com.example.android.apps.xcdvr1");
        intent.putExtra("serviceAction", "com.example.xiot.device.xgdarcamera");
        intent.putExtra("common", true);
        intent.setComponent(new ComponentName("com.autonavi.amapauto",
                "com.autonavi.amapauto.adapter.internal.AmapAutoBroadcastReceiver"));
        // Lets the broadcast reach the receiver even if its app has not run since install or a
        // force stop.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // deliver to background receivers as well
            intent.addFlags(0x01000000);
        }
        // A send failure is shown as a toast built from the exception message instead of being
        // thrown to the caller.
        try {
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            String toast = "***Error***" + ex.getMessage();
            handler.post(new service.ToastRunnable(toast));
        }
    }

    public Intent mainIntent;

    /**
     * Native callback for device replies, keyed by command number: 9 status flags, 240 SSID, 29
     * firmware, 58 frame lookup, 23 media length, 60 brightness and 5 file list. After the switch,
     * the worker onDataReceive hook receives every reply except those where case 29 has null data
     * or case 23 has param 0, which return early.
     */
    @Keep
    public void receiveData(int cmd, int param, byte[] data, int cam) {
        Log.d("XUFSCameraService", "[receiveData] action: " + cmd);
        if (data != null) {
            Log.d("XUFSCameraService", "[receiveData] size: " + data.length);
        } else {
            Log.d("XUFSCameraService", "[receiveData] data = null");
        }
        switch (cmd) {
            case 9:
                Log.d("XUFSCameraService", "[receiveData] STATUS");
                Log.d("XUFSCameraService", "param: " + param);
                // The char cast keeps the low 16 bits of param. Bits 1, 2, 4 and 32 set card,
                // recording, locked and mic; 8 and 16 are only logged; 64 means two cameras; 128
                // adds a notifyCameraState call; 2048 is WiFi; 8192 and 16384 are flips. For
                // example, 67 means card, recording and two cameras.
                char flags = (char) param;
                if ((flags & 1) > 0) {
                    deviceStatus.cardPresent = true;
                } else {
                    deviceStatus.cardPresent = false;
                }
                Log.d("XUFSCameraService", "card: " + deviceStatus.cardPresent);

                if ((flags & 2) > 0) {
                    deviceStatus.recording = true;
                } else {
                    deviceStatus.recording = false;
                }
                if (deviceStatus.recording) {
                    showRecordingNotification(true);
                } else {
                    showRecordingNotification(false);
                }
                Log.d("XUFSCameraService", "recording: " + deviceStatus.recording);
                // Recording forces cardPresent to true even when bit 1 was clear.
                if (deviceStatus.recording) {
                    deviceStatus.cardPresent = true;
                }
                Log.d("XUFSCameraService", "card2: " + deviceStatus.cardPresent);
                if ((flags & 4) > 0) {
                    Log.d("XUFSCameraService", "...");
                    deviceStatus.locked = true;
                } else {
                    deviceStatus.locked = false;
                }
                if ((flags & 8) > 0) {
                    Log.d("XUFSCameraService", "card error...");
                }
                if ((flags & 16) > 0) {
                    Log.d("XUFSCameraService", "card full...");
                }
                if ((flags & 32) > 0) {
                    deviceStatus.micOn = true;
                } else {
                    deviceStatus.micOn = false;
                }
                if ((flags & 64) > 0) {
                    deviceStatus.cameraCount = 2;
                    Log.d("XUFSCameraService", "cameraCount: " + deviceStatus.cameraCount);
                } else {
                    deviceStatus.cameraCount = 1;
                }
                // Persisted so that onCreate can restore the count before the next status reply.
                prefs.edit().putInt("xufscamera.count", deviceStatus.cameraCount).apply();

                if ((flags & 128) > 0) {
                    notifyCameraState(flags);
                }

                if ((flags & 2048) > 0) {
                    Log.d("XUFSCameraService", "WiFi connected");
                    deviceStatus.wifiConnected = true;
                } else {
                    Log.d("XUFSCameraService", "WiFi disconnected");
                    deviceStatus.wifiConnected = false;
                }

                int flipH = flags & 8192;
                int flipV = flags & 16384;
                Log.d("XUFSCameraService", "Flip: " + flipH + "-" + flipV);
                // For example, flags with 8192 and 16384 both set give flipMode 3, and only 16384
                // gives 2.
                if (flipH == 0 && flipV == 0) {
                    deviceStatus.flipMode = 0; // none
                } else if (flipH > 0 && flipV == 0) {
                    deviceStatus.flipMode = 1; // h
                } else if (flipH == 0 && flipV > 0) {
                    deviceStatus.flipMode = 2; // v
                } else {
                    deviceStatus.flipMode = 3; // hv
                }
                long dateTaken = System.currentTimeMillis();
                // Every status reply marks the device ready. Without a frame listener, a
                // brightness read is scheduled with a fresh latch, which reply 60 counts down.
                deviceStatus.ready = true;
                if (frameListener != null) {
                    frameListener.onStatusChanged();
                } else {
                    brightnessLatch = new CountDownLatch(1);
                    handler.post(new BrightnessTask(this));
                }
                notifyCameraState(1);
                break;
            case 240:
                try {
                    // Null data throws inside the try and leaves the previous SSID unchanged.
                    wifiSsid = new String(data);
                    Log.d("XUFSCameraService", "[receiveData] SSID: " + wifiSsid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 29:
                if (data == null) {
                    return;
                }
                Log.e("XUFSCameraService", "[receiveData] Firmware: " + new String(data));
                try {
                    // At most the first 17 bytes form the firmware item. WCM, WCA, WCQ and WCF
                    // items take everything from index 4 as the firmware, skipping one character;
                    // other items take index 3 up to the last character, which is dropped. For
                    // example, ABC1.2.3X gives model ABC and firmware 1.2.3. An item that is too
                    // short throws, and the whole reply is ignored.
                    int step = data.length > 17 ? 17 : data.length;
                    String fwItem = new String(data, 0, step);
                    if (fwItem.startsWith("WCM") || fwItem.startsWith("WCA") || fwItem.startsWith("WCQ") || fwItem.startsWith("WCF")) {
                        deviceModel = fwItem.substring(0, 3);
                        deviceFirmware = fwItem.substring(4);
                    } else {
                        deviceModel = fwItem.substring(0, 3);
                        deviceFirmware = fwItem.substring(3, fwItem.length() - 1);
                    }
                    prefs.edit().putString("device.model", deviceModel).commit();
                    prefs.edit().putString("device.firmware", deviceFirmware).commit();
                    if (GpsHelper.isAmapVendor(instance)) {
                        try {
                            sendDeviceMeta(instance);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ToneHolder.toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 200);
                        }
                    }
                } catch (Exception ex) {

                }
                break;
            case 33:
                Log.d("XUFSCameraService", "[receiveData] audio bitrate: " + param);
                break;
            case 58:
                // Param 0 and -1 both report status 0; other values only reach the hook.
                if (param == 0) {
                    Log.d("XUFSCameraService", "->> No frame found!");
                    broadcastStatus("getframe", 0);
                } else if (param == -1) {
                    Log.d("XUFSCameraService", "->> Get frame failed!");
                    broadcastStatus("getframe", 0);
                }
                break;
            case 57:
                Log.d("XUFSCameraService", "->> [T]");
                break;
            case 23:
                if (param == 0) {
                    Log.w("XUFSCameraService", "Invalid data!");
                    return;
                }
                try {
                    Log.e("XUFSCameraService", "[receiveData] MediaLength: " + param);
                    XufsCameraController.SessionListener listener = sessionListener;
                    if (listener != null) {
                        XMediaPlayer player = (XMediaPlayer) listener;
                        Log.d("XMediaPlayer", "onInfo duration: " + param);
                        // param is in seconds and the player keeps milliseconds, so 90 becomes
                        // 90000; message 2 then tells the player's handler.
                        player.duration = param * 1000;
                        player.handler.sendEmptyMessage(2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 60:
                Log.d("XUFSCameraService", "[receiveData] brightness: " + param);
                deviceStatus.brightness = param;
                brightnessLatch.countDown();
                break;
            case 8888:
                Log.d("XUFSCameraService", "Device unplugged!");
                break;
            case 5:
                Log.d("XUFSCameraService", "[receiveData] FILES");
                Log.d("XUFSCameraService", "processFiles " + frameListener);
                // The file list is handed to the controller's callback only when both the frame
                // listener and that callback exist.
                if (frameListener != null) {
                    Log.d("XUFSCameraService", "onFilesData 1");
                    XufsCameraController controller =
                            frameListener.getController();
                    if (controller.frameCallback != null) {
                        Log.d("XUFSCamera", "onFilesData 2");
                        controller.frameCallback.onFilesReceived(data);
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every reply that was not ended early in the switch, after the service has
        // updated its own state.
        if(onDataReceiveMethod != null) {
            XmlUtils.invokeMethod(onDataReceiveMethod, this, cmd, param, data, cam);
        }
    }

    /**
     * Native per-frame callback. The first frame marks preview ready and requests device status,
     * and thumbnails (type 3) go only to the frame listener. Camera 0 frames are copied when a
     * listener, snapshot or recording needs them. Frames other than type 2 are drawn by the frame
     * listener and the floating window. Finally, camera 0 frames are reported to listeners with
     * the current speed.
     */
    @Keep
    public void renderFrame(VideoRenderer.I420Frame frame) {
        System.currentTimeMillis();
        DeviceStatus status = deviceStatus;
        if (!status.previewReady) {
            status.previewReady = true;
            requestDeviceStatus();
        }
        if (frame != null && frame.frameType == 3) {
            Log.d("XUFSCameraService", "got thumbnail " + frame.width);
            if (frameListener != null) {
                frameListener.onFrame(frame);
            }
            return;
        }
        int width = frame.width;
        if (!framePaused && (hasListeners() || snapshotting || recording) && frame.cameraId == 0) {
            System.currentTimeMillis();
            int halfWidth = frame.width / 2;
            int ySize = frame.yuvPlanes[0].remaining();
            int uSize = frame.yuvPlanes[1].remaining();
            int vSize = frame.yuvPlanes[2].remaining();
            ByteBuffer yPlane = frame.yuvPlanes[0];
            byte[] buffer = frameBuffer;
            // copy planes as Y, V, U
            yPlane.get(buffer, 0, ySize);
            // Writing V before U turns I420 plane order into YV12 order, which is the format the
            // JPEG call is given. For 1280x720, Y fills 921,600 bytes and V and U fill 230,400
            // each.
            frame.yuvPlanes[2].get(buffer, ySize, vSize);
            frame.yuvPlanes[1].get(buffer, ySize + vSize, uSize);
            latestFrame = buffer;
            // At most one snapshot is written per copied frame, and snapshotting is cleared after
            // each one.
            SnapshotRequest request = SnapshotQueue.snapshotQueue.poll();
            if (request != null) {
                XUFSCameraService.nativeCompressToJpegFile(latestFrame, frame.width, frame.height, 90, ImageFormat.YV12, request.path);
                snapshotting = false;
            }
            // A failed frame write ends recording, and both flags are cleared so that a new
            // startrecord2 can open another writer.
            if (recording && !recorder.writer.writeFrame(latestFrame, frame.width, frame.height)) {
                recorder.active = false;
                recording = false;
            }
        }
        // Type 2 frames are neither drawn nor passed to the frame listener.
        if (frame.frameType != 2) {
            if (frameListener != null) {
                frameListener.onFrame(frame);
            }
            if (floatingMode) {
                Log.d("XUFSCameraService", "---------->");
                int frameCameraId = frame.cameraId;
                Log.e("XUFSCameraService", "getCamera: " + cameraId);
                // Frames from the selected camera are drawn, and on a supported model frames from
                // any camera are drawn.
                if (frameCameraId == cameraId || GpsHelper.isSupportedModel(prefs.getString("device.model", "X-01"))) {
                    FloatingWindow window = floatingWindow;
                    int frameWidth = frame.width;
                    // A size change resizes the window first, and the frame is drawn only if the
                    // sizes match afterwards.
                    if (frameWidth != window.width || frame.height != window.height) {
                        window.setResolution(frameWidth, frame.height);
                    }
                    if (frame.width == window.width && frame.height == window.height) {
                        FloatingWindow.resolutionListener.renderFrame(frame);
                    }
                }
            }
        }
        // Listeners get the frame only when the selected camera is 0 and the frame is 1280 wide;
        // the speed is read from the location tracker for each such frame.
        if (latestFrame != null && hasListeners() && frame.cameraId == 0) {
            byte[] frameData = latestFrame;
            int frameWidth = frame.width;
            int frameHeight = frame.height;
            if (cameraId == 0 && frameWidth == 1280) {
                double speed = getSpeedKmh();
                notifyFrameData(frameData, frameWidth, frameHeight, cameraId, speed);
            }
        }
    }

    /**
     * Posting to the handler shows the toast on the handler's thread, whichever thread calls this.
     */
    public final void showToast(int resId) {
        handler.post(new ToastRunnable(resId));
    }

    /**
     * Sends the local time as six bytes (year minus 2000, month counted from 1, day, hour, minute,
     * second) as command 19; every initial array value is overwritten. Returns false only if the
     * send throws.
     */
    public final boolean setDeviceTime() {
        Log.d("XUFSCameraService", "Set date time.");
        byte[] datetime = new byte[]{0x11, 0x06, 0x01, 0x08, 0x09, 0x0A};
        Calendar calendar = Calendar.getInstance();
        datetime[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        datetime[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        datetime[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        datetime[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        datetime[4] = (byte) calendar.get(Calendar.MINUTE);
        datetime[5] = (byte) calendar.get(Calendar.SECOND);
        Log.d("XUFSCameraService", String.format("set date time= %04d_%02d_%02d  %02d:%02d:%02d", datetime[0], datetime[1], datetime[2], datetime[3], datetime[4], datetime[5]));
        try {
            XUFSCameraService.sendCommand2(19, 0, datetime.length, datetime);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Binder handed to local clients when no worker hook supplies one; getOwner gives them the
     * service itself.
     */
    public final class LocalBinder extends Binder {
        public XCDVR1Service getOwner() {
            return XCDVR1Service.this;
        }
    }

    public final LocalBinder binder = new LocalBinder();

    // The controller reports each frame it has drawn; the service keeps no per-frame state.
    public final void notifyFrameRendered() {
    }

    public final void startPreview() {
        Log.d("XUFSCameraService", "startPreview");
        previewActive = true;
    }

    /**
     * Ignored in floating mode, so the read loop keeps its preview timing while the floating
     * window shows frames.
     */
    public final void stopPreview() {
        if (floatingMode) {
            Log.d("XUFSCameraService", "inFloating: " + floatingMode);
            return;
        }
        previewActive = false;
    }

    /**
     * Resyncs the device clock on time, timezone and date change broadcasts; other actions, such
     * as locale changes, are ignored.
     */
    public BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : "";
            switch (action) {
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    Log.i("XUFSCameraService", "Time changed.");
                    setDeviceTime();
            }
        }
    };

    /**
     * Posted once the camera opens; launchMainActivity(1) opens the app only when plug-and-play is
     * enabled.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public final void run() {
            XCDVR1Service.this.launchMainActivity(1);
        }
    };

    /**
     * Reason 0 launches whenever a launch intent exists, while positive reasons also need
     * prefs.plugplay. The reason travels as the xcdvr.state extra. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a service context.
     */
    public final void launchMainActivity(int reason) {
        boolean plugPlay = prefs.getBoolean("prefs.plugplay", false);
        if (reason > 0 && !plugPlay) {
            return;
        }
        if (mainIntent == null) {
            return;
        }
        Log.d("XUFSCameraService", "mainIntent: " + mainIntent.toString());
        mainIntent.putExtra("xcdvr.state", reason);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            startActivity(mainIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
