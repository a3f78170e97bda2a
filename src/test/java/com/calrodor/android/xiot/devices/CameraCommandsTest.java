/*
 * Tests the camera service's commands, sent as intents with a "command" extra once the app is
 * running and the camera is recording. Before each test a temporary card folder is set, the app is
 * launched, and a listener that counts status requests is added to the service. send() starts the
 * service with an intent and runs the app until a condition holds. The counter is how these tests
 * see errors: the asserts expect it to rise for frame requests the camera cannot serve and to stay
 * the same for one it can.
 */
package com.calrodor.android.xiot.devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import location.FallbackLocationTracker;
import start.Start;

/** Job 4: the service's commands by intent, once the camera is connected, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    Activity main;
    /**
     * Atomic because the counter is raised from the service's worker threads and read on the test
     * thread.
     */
    AtomicInteger statuses = new AtomicInteger();   // statuses handed to the service's workers

    @Before
    public void launch() throws Exception {
        System.setProperty("xufscamera.card", tmp.newFolder("card").getPath());
        // No command is sent before the camera reports recording, waiting up to 10 s.
        main = Start.runUntil(Start.launch(5), 10, () -> XCDVR1Service.deviceStatus.recording);
        XCDVR1Service.instance.addListener(new XCamera.CameraEventListener() {
            public void onStatusRequested() { statuses.incrementAndGet(); }
            public void onFrameData() { }
            public void onCameraState() { }
        });
    }

    @After
    public void unplug() {
        // The listener list is static, so without clearing it this test's counter would stay
        // registered in later tests.
        XCDVR1Service.listeners.clear();
        System.clearProperty("xufscamera.card");
    }

    Intent command(String command) {
        // setPackage limits the implicit action to this app, so the intent reaches the app's own
        // service.
        return new Intent("com.example.xiot.device.xufscamera").setPackage(app.getPackageName()).putExtra("command", command);
    }

    /** Sends the intent to the service and runs the app until the condition holds (10 s at most). */
    void send(Intent intent, BooleanSupplier done) {
        app.startService(intent);
        // The result is ignored: a condition that never holds just runs the full 10 s and leaves
        // the asserts to fail.
        Start.runUntil(main, 10, done);
    }

    @Test
    public void commandsByIntent() throws Exception {
        send(command("stoprecord"), () -> !XCDVR1Service.deviceStatus.recording);
        assertFalse(XCDVR1Service.deviceStatus.recording);
        send(command("startrecord"), () -> XCDVR1Service.deviceStatus.recording);
        assertTrue(XCDVR1Service.deviceStatus.recording);

        File file = new File(tmp.getRoot(), "shot.jpg");
        send(command("takepicture2").putExtra("PATH", tmp.getRoot().getPath()).putExtra("FILENAME", "shot.jpg"),
                () -> file.exists() && !XCDVR1Service.snapshotting);
        BufferedImage shot = ImageIO.read(file);
        assertEquals(1280, shot.getWidth());
        assertEquals(720, shot.getHeight());

        File clip = new File(tmp.getRoot(), "clip.mp4");
        send(command("startrecord2").putExtra("PATH", tmp.getRoot().getPath()).putExtra("FILENAME", "clip.mp4")
                .putExtra("TIME", 1), () -> clip.length() > 0 && !XCDVR1Service.recording);   // ends after TIME
        assertEquals("Video capture started", ShadowToast.getTextOfLatestToast());
        DataInputStream frames = new DataInputStream(new FileInputStream(clip));
        // The clip holds a big-endian 4-byte length followed by that many JPEG bytes for each
        // frame, read here with DataInputStream.
        byte[] jpeg = new byte[frames.readInt()];
        frames.readFully(jpeg);
        assertEquals(1280, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
        // More than three times one length-prefixed frame means several frames were written during
        // the one-second TIME.
        assertTrue(clip.length() > 3 * (jpeg.length + 4));   // the frames of that second
        assertFalse(XCDVR1Service.recording);

        // getstatus both broadcasts the connection status and calls the listener once, raising the
        // counter from 0 to 1.
        send(command("getstatus"), () -> statuses.get() == 1);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent status = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.nwd.action.remote.SENDCONNECTSTATUS", status.getAction());
        assertTrue(status.getBooleanExtra("STATUS", false));
        assertEquals(1, statuses.get());

        // the camera answers in order: a frame it has (no error status), then one it has not (an error status)
        app.startService(command("getframe").putExtra("timestamp", System.currentTimeMillis() - 2000));
        // The counter started at 1 and only reaches 2, and the extra second of running shows no
        // further status came, so only one of the two requests raised it.
        send(command("getframe").putExtra("timestamp", 946684800000L), () -> statuses.get() == 2);
        Start.run(main, 1);
        assertEquals(2, statuses.get());

        send(command("sethp").putExtra("extra", true), () -> XCDVR1Service.instance.hpMode);
        assertTrue(XCDVR1Service.instance.hpMode);

        FallbackLocationTracker tracker = XCDVR1Service.locationTracker;
        // The LP_GRANTED action is sent directly to XUFSCameraService; the static tracker being a
        // different object shows a new one was made.
        send(new Intent(app, XUFSCameraService.class).setAction("com.example.android.intent.xcdvr.LP_GRANTED"),
                () -> tracker != XCDVR1Service.locationTracker);
        assertNotSame(tracker, XCDVR1Service.locationTracker);
    }

    @Test
    public void errorPaths() {
        // Without PATH nothing is written to the working directory; the condition that is always
        // false runs the full 10 s so that a late write would still be caught.
        send(command("takepicture2").putExtra("FILENAME", "nopath.jpg"), () -> false);
        assertFalse(new File("nopath.jpg").exists());
        // A getframe with no timestamp counts as an error and raises the counter.
        send(command("getframe"), () -> statuses.get() == 1);
        assertEquals(1, statuses.get());
        send(command("getframe").putExtra("timestamp", 946684800000L), () -> statuses.get() == 2);   // 2000-01-01: no video
        assertEquals(2, statuses.get());
        // With the card property cleared partway through, even a current timestamp fails.
        System.clearProperty("xufscamera.card");
        send(command("getframe").putExtra("timestamp", System.currentTimeMillis()), () -> statuses.get() == 3);   // no card
        assertEquals(3, statuses.get());
    }
}
