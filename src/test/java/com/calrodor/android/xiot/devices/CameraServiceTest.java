/*
 * Tests the camera service from end to end, along with its helpers. Launching the app opens the
 * camera, sends stored preferences to it, records to the card and posts a notification. The system
 * receiver starts the service on boot, on ACC on and on a matching USB attach. A detach closes the
 * camera and shows the no-device view, and a missing card folder shows the no-card status. Smaller
 * tests cover status bit decoding, calls with no controller, I420-to-NV21 conversion and the flush
 * of pending tasks. The card path and the attached state are JVM-wide system properties, set per
 * test and cleared afterwards.
 */
package com.calrodor.android.xiot.devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.media.VideoRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.files.LiveFragment;
import app.util.AppUtils;
import service.FlushQueueRunnable;
import start.Start;

/** Job 3 (the camera service) and the rules it rests on; the camera is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    File card;

    @Before
    public void insertCard() {
        // The folder is created here, inside the temporary root, so that noCardWithoutItsFolder
        // can delete it while the property still points at it.
        card = new File(tmp.getRoot(), "card");
        card.mkdir();
        System.setProperty("xufscamera.card", card.getPath());
    }

    @After
    public void unplug() {
        System.clearProperty("xufscamera.card");
        // Only the detach test sets this property; clearing it keeps its value out of later tests.
        System.clearProperty("xufscamera.attached");
    }

    static Intent usb(String action, int vendor, int product) {
        // Only vendor and product vary between calls; the device is carried in EXTRA_DEVICE for
        // the receiver to read.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    static Notification notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads notification id 1, which is null when nothing is posted or after it has been
        // cancelled, as the detach test expects.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void appStartsServiceWhichOpensCameraSendsSettingsAndPostsRecordingNotification() {
        // Audio is turned off before launch, so the camera's microphone bit being off shows that
        // stored preferences are sent when it connects.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs.audio", false).commit();
        File clip = new File(card, "FRONT/MOVI0001.avi");
        // The notification and the first clip bytes arrive separately, so the wait covers both.
        Start.runUntil(Start.launch(5), 10, () -> notification() != null && clip.length() > 0);
        assertTrue(XCDVR1Service.cameraOpened);
        assertEquals(1280, XCamera.mainPreview.lastFrame.width);
        assertTrue(XCDVR1Service.deviceStatus.recording);
        assertFalse(XCDVR1Service.deviceStatus.micOn);   // the microphone bit: prefs.audio reached the camera
        assertEquals(app.getString(R.string.xcdvr_status_recording), notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(clip.length() > 0);
    }

    @Test
    public void systemReceiverStartsServiceOnBootAccOnAndCameraAttach() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("xy.android.acc.on"));
        app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, 0x1234, 0x8301));
        app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, 0x1B3F, 0x8301));
        ShadowLooper.idleMainLooper();
        // There are four broadcasts but only three starts: the attach with vendor 0x1234 starts
        // nothing, so after three intents the next lookup is null. Each start must carry
        // floating=false, because the default of true passed here would fail the assert.
        for (int i = 0; i < 3; i++) {
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(XUFSCameraService.class.getName(), start.getComponent().getClassName());
            assertFalse(start.getBooleanExtra("floating", true));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void detachTellsServiceCameraIsGone() {
        Activity main = Start.runUntil(Start.launch(5), 10, () -> notification() != null);
        // The property is set before the broadcast, so the camera is already gone when the service
        // handles the detach.
        System.setProperty("xufscamera.attached", "false");
        app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_DETACHED, 0x1B3F, 0x8301));
        LiveFragment live = (LiveFragment) Start.visibleFragment(main);
        Start.runUntil(main, 10, () -> !XCDVR1Service.cameraOpened && live.noDeviceView.getVisibility() == View.VISIBLE);
        assertFalse(XCDVR1Service.deviceStatus.ready);
        assertFalse(XCDVR1Service.cameraOpened);
        assertNull(notification());
        assertEquals(View.VISIBLE, live.noDeviceView.getVisibility());
    }

    @Test
    public void noCardWithoutItsFolder() {
        // The card property still names the deleted folder, which is reported as no card: not
        // recording, with the no-card status text shown.
        card.delete();
        Activity main = Start.launch(5);
        LiveFragment live = (LiveFragment) Start.visibleFragment(main);
        Start.runUntil(main, 10, () -> live.statusText.getVisibility() == View.VISIBLE);
        assertFalse(XCDVR1Service.deviceStatus.cardPresent);
        assertFalse(XCDVR1Service.deviceStatus.recording);
        assertEquals(app.getString(R.string.xcdvr_status_not_recording), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(View.VISIBLE, live.statusText.getVisibility());
        assertEquals(app.getString(R.string.status_no_card), live.statusText.getText().toString());
    }

    @Test
    public void statusBitsDecodeToTheSevenFlags() {
        // The service is created but not started, and receiveData is called directly with code 9
        // and a bit mask. The XCamera's device listener is wired in through the static
        // frameListener, which is reset at the end so later tests don't receive it.
        XUFSCameraService service = Robolectric.buildService(XUFSCameraService.class).create().get();
        XCamera camera = new XCamera(app);
        boolean[] flags = new boolean[7];
        camera.stateCallback = (a, b, c, d, e, f, g) -> System.arraycopy(new boolean[] {a, b, c, d, e, f, g}, 0, flags, 0, 7);
        XCDVR1Service.frameListener = camera.device.frameListener;
        // This mask sets all seven flags, and the same mask also gives a camera count of 2.
        service.receiveData(9, 1 | 2 | 4 | 32 | 64 | 2048, null, 0);
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true}, flags);
        assertEquals(2, XCDVR1Service.deviceStatus.cameraCount);
        service.receiveData(9, 8 | 16, null, 0);    // card error and card full are only logged
        // With only 8 and 16 set, the first flag is the only one that stays true.
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false}, flags);
        service.receiveData(9, 2, null, 0);         // recording implies a card
        assertTrue(flags[1] && flags[2]);
        XCDVR1Service.frameListener = null;
    }

    @Test
    public void callsWithoutControllerOrServiceDoNotThrow() {
        // Without a context there is no controller, so these calls do nothing and cameraId stays
        // 0.
        XCamera camera = new XCamera();            // no context: no controller
        camera.switchCamera();
        camera.playFile(1, 0, 1);
        assertEquals(0, camera.cameraId);
        XufsCameraController controller = new XufsCameraController(app);
        controller.playFile(1, 0, 1);      // before the service connects: the connection starts the preview
        assertTrue(controller.startPending);
    }

    @Test
    public void i420ToNv21DropsTheRowPaddingOfEveryPlane() {
        // Worked example: a 4×2 frame with a Y stride of 6 has 2 padding bytes per row, so Y gives
        // 1,2,3,4,5,6,7,8. The 2×1 chroma rows drop their last padding byte, giving U 20,21 and V
        // 30,31, and NV21 interleaves them V first: 30,20,31,21. Only the first 12 bytes are
        // compared.
        VideoRenderer.I420Frame f = new VideoRenderer.I420Frame();
        f.width = 4;
        f.height = 2;
        f.yuvStrides = new int[] {6, 3, 3};
        f.yuvPlanes = new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0}),
                ByteBuffer.wrap(new byte[] {20, 21, 0}), ByteBuffer.wrap(new byte[] {30, 31, 0})};
        byte[] nv21 = AppUtils.i420ToNv21(f);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21}, Arrays.copyOf(nv21, 12));
    }

    @Test
    public void flushRunsTheOtherTasksAndClearsTheListWhenOneThrows() {
        XufsCameraController device = new XufsCameraController(app);
        List<String> ran = new ArrayList<>();
        device.pendingList.add(() -> ran.add("first"));
        device.pendingList.add(() -> { throw new IllegalStateException("not bound"); });
        device.pendingList.add(() -> ran.add("third"));
        // run() does not pass on the second task's exception: the third task still runs and the
        // list is empty afterwards.
        new FlushQueueRunnable(device).run();
        assertEquals(Arrays.asList("first", "third"), ran);
        assertTrue(device.pendingList.isEmpty());
    }
}
