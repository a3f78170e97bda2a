/*
 * One long Robolectric test of the live page fed by the camera service, configured through
 * xufscamera.* system properties before the app starts. It waits until the connection indicator
 * shows and the picture-in-picture renderer has a frame, then checks frame sizes and the status,
 * recording, audio, connection and switch indicators. A card folder is then created and a
 * startrecord command is sent to the service, after which the recording indicator, its blink and
 * the lock indicator must follow. Cleanup removes all three properties so they do not leak into
 * other tests.
 */
package app.files;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.widget.xsidemenu.XSideMenuItem;
import com.calrodor.android.xiot.devices.XCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import start.Start;

/** Job 5: the camera's frames reach the preview renderers and its status drives the live view's indicators. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unplug() {
        // The three properties set by the test; each is cleared because properties outlive a
        // single test.
        for (String setting : new String[] {"card", "wifi", "cameras"}) {
            System.clearProperty("xufscamera." + setting);
        }
    }

    @Test
    public void framesAndStatusReachTheLiveView() {
        Application app = RuntimeEnvironment.getApplication();
        // The card folder is only a path at first, so the status shows status_no_card until it is
        // created.
        File card = new File(tmp.getRoot(), "card");
        System.setProperty("xufscamera.card", card.getPath());
        System.setProperty("xufscamera.wifi", "DashcamAP");
        // Two cameras feed both renderers and make the switch icon visible.
        System.setProperty("xufscamera.cameras", "2");
        // commit writes synchronously before launch, so the page starts with audio off and the
        // audio icon hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs.audio", false).commit();
        Activity main = Start.launch(5);
        LiveFragment live = (LiveFragment) Start.visibleFragment(main);
        // Waits up to 10 s for both the connection indicator and a first picture-in-picture frame.
        Start.runUntil(main, 10, () -> live.deviceConn.getVisibility() == View.VISIBLE && XCamera.pipPreview.lastFrame != null);

        assertEquals(1280, XCamera.mainPreview.lastFrame.width);
        assertEquals(480, XCamera.pipPreview.lastFrame.height);
        assertEquals(View.VISIBLE, live.statusText.getVisibility());
        assertEquals(app.getString(R.string.status_no_card), live.statusText.getText().toString());
        assertEquals(View.INVISIBLE, live.recordingIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.audioIcon.getVisibility());
        assertEquals(View.INVISIBLE, live.noDeviceView.getVisibility());
        // The device text is built from the wifi name given above.
        assertEquals("WiFi: DashcamAP", live.deviceText.getText().toString());
        assertEquals(View.VISIBLE, live.deviceConn.getVisibility());
        assertEquals(View.VISIBLE, live.rightMenu.switchIcon.getVisibility());

        card.mkdir();   // a card goes in; recording and lock are asked for
        // An explicit intent to the app's own package, carrying the command as an extra.
        app.startService(new Intent("com.example.xiot.device.xufscamera").setPackage(app.getPackageName()).putExtra("command", "startrecord"));
        Start.runUntil(main, 10, () -> live.recordingIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, live.statusText.getVisibility());
        assertEquals(View.VISIBLE, live.recordingIcon.getVisibility());
        // The recording icon blinks through an animation that must be running.
        assertTrue(live.recordBlink.isRunning());
        // Calls the page's selection handler directly with the lock item instead of clicking it.
        live.onMenuItemSelected((XSideMenuItem) live.menuController.popup.getContentView().findViewById(R.id.lock));
        Start.runUntil(main, 10, () -> live.lockIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, live.lockIcon.getVisibility());
    }
}
