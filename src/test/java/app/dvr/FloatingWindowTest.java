/*
 * Drives the floating window and the overlay bar under Robolectric, checking what each adds to and
 * removes from the window manager. Two tests launch the app through Start and tap its fs item,
 * once with overlay permission and once without. The other tests build XUFSCameraService or
 * FloatingViewService directly and call them. Helpers read a WindowManager's added views, send
 * synthetic touches, poll while work from the camera's thread runs on the main looper, and build
 * I420 frames.
 */
package app.dvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.apps.xcdvr2.FloatingViewService;
import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.Start;

/** Job 14: the floating window and FloatingViewService's overlay bar. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    @After
    public void reset() {
        // The window, the mode and the camera id are statics that would outlive a test. Clearing
        // the property undoes the unplugged camera that the first test sets.
        XCDVR1Service.floatingMode = false;
        XCDVR1Service.floatingWindow = null;
        XCDVR1Service.cameraId = 0;
        System.clearProperty("xufscamera.attached");
    }

    static XUFSCameraService service() {
        // create runs onCreate but sends no start command, so tests call the service's methods
        // themselves.
        return Robolectric.buildService(XUFSCameraService.class).create().get();
    }

    static List<View> overlays(WindowManager wm) {
        // The views added to this WindowManager and not yet removed, which tells whether a window
        // is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event goes straight to the
        // view, bypassing the window.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void drag(View v, float dx, float dy) {
        // Each drag starts at 200,200, so only dx and dy matter, and drag(v, 0, 0) is a plain tap.
        touch(v, MotionEvent.ACTION_DOWN, 200, 200);
        touch(v, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy);
        touch(v, MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
    }

    /** Waits up to 2 s for the camera's reading thread, running posted work meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 40 passes of 50 ms make the 2 s. On timeout it returns quietly, and the assertion after
        // it fails.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static VideoRenderer.I420Frame frame(int w, int h, int cameraId) {
        VideoRenderer.I420Frame f = new VideoRenderer.I420Frame();
        f.width = w;
        f.height = h;
        f.cameraId = cameraId;
        // Y is full size, U and V a quarter each, with halved strides. A 640x360 frame gets planes
        // of 230400, 57600 and 57600 bytes and strides of 640, 320 and 320.
        f.yuvPlanes = new ByteBuffer[] {ByteBuffer.allocate(w * h), ByteBuffer.allocate(w * h / 4), ByteBuffer.allocate(w * h / 4)};
        f.yuvStrides = new int[] {w, w / 2, w / 2};
        return f;
    }

    @Test
    public void fsItemGivesWayToTheFloatingWindow() throws Exception {
        // Permission is granted before the launch, so the fs item opens the floating window
        // instead of the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        Activity main = Start.launch(5);
        main.findViewById(R.id.menu_icon_fs).performClick();
        assertTrue(main.isFinishing());
        assertTrue(XCDVR1Service.floatingMode);
        FloatingWindow window = XCDVR1Service.floatingWindow;
        View root = window.rootView;
        assertTrue(overlays(window.windowManager).contains(root));

        await(() -> FloatingWindow.resolutionListener.lastFrame != null);   // the camera's frames are drawn
        assertEquals(1280, FloatingWindow.resolutionListener.lastFrame.width);
        assertEquals(720, FloatingWindow.resolutionListener.height);

        // Each media button only shows a toast, checked through the latest toast's text.
        root.findViewById(R.id.play_btn).performClick();
        assertEquals("Playing the song.", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.next_btn).performClick();
        assertEquals("Playing next song.", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.prev_btn).performClick();
        assertEquals("Playing previous song.", ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        // Earlier starts are cleared so that the next started activity read below is the one the
        // close button asked for.
        shadowOf(app).clearNextStartedActivities();
        root.findViewById(R.id.close_button).performClick();
        // Close hides the window, leaves floating mode and starts MainActivity or a subclass of
        // it.
        assertEquals(View.INVISIBLE, root.getVisibility());
        assertFalse(XCDVR1Service.floatingMode);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(MainActivity.class.isAssignableFrom(Class.forName(back.getComponent().getClassName())));

        // A second window opens through the running service instance; its root is kept to check
        // later that it goes away.
        XCDVR1Service.instance.enableFloatingMode(true);
        window = XCDVR1Service.floatingWindow;
        View second = window.rootView;
        System.setProperty("xufscamera.attached", "false");   // unplugged: the window goes
        // The wait reads the current floatingWindow on each pass; the check after it uses the
        // second window's own manager.
        await(() -> !overlays(XCDVR1Service.floatingWindow.windowManager).contains(second));
        assertFalse(overlays(window.windowManager).contains(second));
    }

    @Test
    public void tapCollapsesDragMovesAndPositionIsKept() {
        XUFSCameraService svc = service();
        svc.enableFloatingMode(true);
        FloatingWindow window = XCDVR1Service.floatingWindow;
        View root = window.rootView;
        View collapsed = root.findViewById(R.id.collapse_view);
        View expanded = root.findViewById(R.id.expanded_container);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        // The window starts at x 100, and the asserts below put y at 100 as well.
        assertEquals(100, lp.x);

        // Dragging by -40,-25 moves it to 60,75 and saves that in prefs, while the panel stays
        // expanded.
        drag(root, -40, -25);                      // a drag left and up is no tap
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(60, lp.x);
        assertEquals(75, lp.y);
        assertEquals(60, window.prefs.getInt("fwin.x", 0));
        assertEquals(75, window.prefs.getInt("fwin.y", 0));

        // Under 10 px the gesture counts as a tap, yet the 9,-9 still moves the window to 69,66,
        // as the reopen below shows.
        drag(root, 9, -9);                         // under 10 px: a tap collapses
        assertEquals(View.GONE, expanded.getVisibility());
        assertEquals(View.VISIBLE, collapsed.getVisibility());
        drag(root, 0, 0);                          // a tap on the collapsed bar leaves it collapsed
        assertEquals(View.GONE, expanded.getVisibility());
        root.findViewById(R.id.open_button).performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(View.GONE, collapsed.getVisibility());

        // The new window reads fwin.x and fwin.y: 100 - 40 + 9 is 69, and 100 - 25 - 9 is 66.
        svc.enableFloatingMode(true);             // the next window opens where the last was left
        lp = (WindowManager.LayoutParams) XCDVR1Service.floatingWindow.rootView.getLayoutParams();
        assertEquals(69, lp.x);
        assertEquals(66, lp.y);
    }

    @Test
    public void resolutionFollowsCameraAndModel() {
        XUFSCameraService svc = service();
        // Both are set before enableFloatingMode because the window takes its size and camera
        // filter when it is built. commit writes the pref at once.
        XCDVR1Service.cameraId = 1;
        XCDVR1Service.prefs.edit().putString("device.model", "X-01").commit();
        svc.enableFloatingMode(true);
        assertEquals(720, FloatingWindow.resolutionListener.width);
        assertEquals(480, FloatingWindow.resolutionListener.height);
        // With camera 1 chosen, a frame tagged camera 0 is dropped and one tagged 1 is kept, and
        // its width replaces the model's 720.
        svc.renderFrame(frame(1280, 720, 0));     // the other camera's frame is not drawn
        assertNull(FloatingWindow.resolutionListener.lastFrame);
        VideoRenderer.I420Frame own = frame(640, 360, 1);
        svc.renderFrame(own);
        assertSame(own, FloatingWindow.resolutionListener.lastFrame);
        assertEquals(640, FloatingWindow.resolutionListener.width);

        XCDVR1Service.prefs.edit().putString("device.model", "H11").commit();
        svc.enableFloatingMode(true);             // one-channel models: 1280x720, either camera drawn
        assertEquals(1280, FloatingWindow.resolutionListener.width);
        // cameraId is still 1 here, so a camera 0 frame being drawn shows this model ignores the
        // camera filter.
        VideoRenderer.I420Frame other = frame(1280, 720, 0);
        svc.renderFrame(other);
        assertSame(other, FloatingWindow.resolutionListener.lastFrame);
    }

    @Test
    public void withoutOverlayPermissionTheFsItemAsksForIt() {
        // No overlay permission is granted in this test. The activity stays, floating mode stays
        // off, and the permission screen is the next started activity.
        Activity main = Start.launch(5);
        main.findViewById(R.id.menu_icon_fs).performClick();
        assertFalse(main.isFinishing());
        assertFalse(XCDVR1Service.floatingMode);
        assertNull(XCDVR1Service.floatingWindow);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void overlayBarOnlyWithPermission() {
        // The created bar gets its start commands by hand. The first, sent without permission,
        // adds nothing.
        FloatingViewService bar = Robolectric.buildService(FloatingViewService.class).create().get();
        WindowManager wm = (WindowManager) bar.getSystemService(android.content.Context.WINDOW_SERVICE);
        bar.onStartCommand(new Intent(), 0, 1);
        assertTrue(overlays(wm).isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, the next start adds exactly one overlay view, of the
        // application overlay type.
        bar.onStartCommand(new Intent(), 0, 2);
        assertEquals(1, overlays(wm).size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlays(wm).get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
    }

    @Test
    public void overlayBarIsAddedOnceAndGoesWithTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingViewService> bar = Robolectric.buildService(FloatingViewService.class).create();
        WindowManager wm = (WindowManager) bar.get().getSystemService(android.content.Context.WINDOW_SERVICE);
        // Two starts still leave a single view, and destroy removes it.
        bar.startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, overlays(wm).size());
        bar.destroy();
        assertTrue(overlays(wm).isEmpty());
    }
}
