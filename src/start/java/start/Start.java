package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calrodor.android.apps.xcdvr2.Splash;
import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The start command: runs the app under Robolectric, its host. It launches Splash with the launcher's
 * intent, plays the system's part for each activity and service the app starts, runs the main looper, then
 * prints the top activity, the visible fragment and the camera's frames and saves a screenshot to target/screen.png.
 * Run with: mvn -q test -Dtest=Start (seconds to run: -Dstart.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The camera service. Robolectric hands a bind the binder registered when bindService is called, and the app binds
     * as it starts the service, so the service is built (not created) before the launch and its binder registered; it
     * is created when the app starts it.
     */
    public static ServiceController<XUFSCameraService> camera;
    static boolean created;
    static int startId;
    static int binds;

    /** Starts the launcher activity and runs the app for the given seconds; returns the top activity. */
    public static Activity launch(long seconds) {
        if (camera != null && camera.get().worker != null) { // a new process: the last run's camera thread ends
            camera.get().running = false;
            try {
                // Waits at most 2 s; a worker still alive after that is left running.
                camera.get().worker.join(2000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        XCDVR1Service.instance = null; // and the service's statics start afresh (Robolectric keeps them)
        XCDVR1Service.deviceStatus = new XCDVR1Service.DeviceStatus();
        // startId numbers start requests from 1 within each run; binds counts the bind echoes
        // already skipped.
        startId = 0;
        binds = 0;
        buildCamera();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return run(Robolectric.buildActivity(Splash.class, launcher).setup().get(), seconds);
    }

    /**
     * Runs the main looper for the given seconds in real time (the camera's threads run in real time), playing the
     * system's part for the services and activities the app starts; returns the top activity.
     */
    public static Activity run(Activity top, long seconds) {
        return runUntil(top, seconds, () -> false);
    }

    /** Runs the app as run does until the condition holds, for at most the given seconds; returns the top activity. */
    public static Activity runUntil(Activity top, long seconds, BooleanSupplier done) {
        // One step is 100 ms, so 5 seconds give 50 steps. The condition is checked before each
        // step, so one that already holds runs no step.
        for (long step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) {
            // The thread really sleeps so the camera's threads get real time, and the looper's
            // clock then moves by the same 100 ms.
            LockSupport.parkNanos(100_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // At most one started activity is followed per step.
            top = follow(top);
            serve();
        }
        return top;
    }

    /**
     * Plays the system's part for the camera service: creates it when it is first started, delivers each start intent
     * and destroys it when stopped. Robolectric lists a bind among the started services too: it repeats the start the
     * app made just before it, and is skipped.
     */
    public static void serve() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Every connection made so far, whether still bound or since unbound, may have left one
        // echo in the started list.
        int bound = app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
        // last is the intent taken just before this one; two intents match when their URI forms
        // are equal.
        for (Intent intent, last = null; (intent = app.getNextStartedService()) != null; last = intent) {
            // No more echoes are skipped than there are connections, so a repeated start beyond
            // that still reaches the service.
            if (binds < bound && last != null && intent.toUri(0).equals(last.toUri(0))) {
                binds++;
            } else if (isCamera(intent)) {
                if (!created) {
                    camera.create();
                    created = true;
                }
                // Start ids keep counting across a destroy and rebuild; only launch resets them.
                camera.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Any stop request, whichever service it names, destroys the camera once it exists. A new
        // unbuilt controller takes its place, so the next start creates a fresh service.
        if (created && app.getNextStoppedService() != null) {
            camera.destroy();
            buildCamera();
        }
    }

    static void buildCamera() {
        Application app = RuntimeEnvironment.getApplication();
        camera = Robolectric.buildService(XUFSCameraService.class);
        created = false;
        // Binds after a rebuild get the new service's binder, not the destroyed one's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XUFSCameraService.class), camera.get().binder);
    }

    static boolean isCamera(Intent intent) {
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // An intent that no installed service resolves gives null and is not the camera.
        return service != null && service.serviceInfo.name.equals(XUFSCameraService.class.getName());
    }

    /** Plays the system's part for an activity start the app asked for. */
    static Activity follow(Activity top) {
        Intent next = shadowOf(top).getNextStartedActivity();
        // An implicit intent (one with no component) is consumed here but not followed, and the
        // current top stays.
        if (next == null || next.getComponent() == null) {
            return top;
        }
        try {
            // A component that is not an Activity subclass makes asSubclass throw
            // ClassCastException.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The new activity becomes top; nothing is done here to the one it replaces.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment the activity shows, or null. */
    @SuppressWarnings("deprecation")
    public static Fragment visibleFragment(Activity activity) {
        // If several fragments are visible, the first in the manager's list wins.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        // start.seconds defaults to 5.
        Activity top = launch(Long.getLong("start.seconds", 5));
        Fragment fragment = visibleFragment(top);
        System.out.println("Top activity: " + top.getClass().getName());
        System.out.println("Visible fragment: " + (fragment == null ? "none" : fragment.getClass().getName()));
        VideoRenderer.I420Frame frame = XCamera.mainPreview == null ? null : XCamera.mainPreview.lastFrame;
        System.out.println("Camera: " + (frame == null ? "no frames" : "frames " + frame.width + "x" + frame.height)
                + ", card " + XCDVR1Service.deviceStatus.cardPresent + ", recording " + XCDVR1Service.deviceStatus.recording);
        View decor = top.getWindow().getDecorView();
        // A decor not yet laid out has width or height 0, which createBitmap rejects; the bitmap
        // is at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist for
        // the stream to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
