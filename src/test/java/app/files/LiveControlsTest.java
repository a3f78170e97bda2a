/*
 * Robolectric tests that drive the live page's side menu and right menu and check what reaches the
 * preferences, the page's icons and the camera service. The launch helper optionally points the
 * camera at a temporary card folder, starts the app through Start, and keeps the visible
 * LiveFragment and the default preferences for the assertions. The click helper looks an id up in
 * the side menu's popup first and then in the right menu, and run advances time through Start and
 * keeps the activity it returns. Cleanup after each test removes the card property, so a test
 * without a card never sees the previous one's.
 */
package app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dvr.RecordStore;
import app.dvr.SoundPlayer;
import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.apps.xcdvr2.SettingsFragment2;
import com.calrodor.android.widget.xsidemenu.XRightMenu2;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import sidemenu.SideMenu;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import start.Start;

/** Jobs 6 and 7: the live view's side menu and right menu, run from the start command with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {

    /**
     * A new empty folder for each test, deleted afterwards; its root is the card path given to the
     * camera.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    Activity activity;
    LiveFragment live;
    SharedPreferences prefs;

    @After
    public void clearCamera() {
        // System properties live for the whole JVM, so without this a card set by one test would
        // still be there in the next.
        System.clearProperty("xufscamera.card");
    }

    void launch(boolean card) {
        // With no card the property stays unset, which the no-card test relies on for its
        // status_no_card toasts.
        if (card) {
            System.setProperty("xufscamera.card", folder.getRoot().getPath());
        }
        // Replaces any earlier activity; the fragment and preferences below are taken from this
        // one.
        activity = Start.launch(5);
        live = (LiveFragment) Start.visibleFragment(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    void run(long seconds) {
        // The activity Start.run returns is kept, so later helpers use whatever it hands back.
        activity = Start.run(activity, seconds);
    }

    void tapLiveView() {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart and sharing the down time t, so the view sees
        // a single tap.
        live.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        live.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    void click(int id) {
        // An id missing from the popup falls back to the right menu; missing from both,
        // performClick throws and the test fails.
        View item = live.menuController.popup.getContentView().findViewById(id);
        (item != null ? item : live.rightMenu.findViewById(id)).performClick();
    }

    void back() {
        // run(1) lets the back navigation settle, and assertSame checks the same LiveFragment came
        // back, so fields read through live stay valid.
        activity.onBackPressed();
        run(1);
        assertSame(live, Start.visibleFragment(activity));
    }

    File picture() {
        // The file the shutter command is expected to write as the first picture under the card
        // root.
        return new File(folder.getRoot(), "FRONT/PICT0001.jpg");
    }

    @Test
    public void sideMenuItemsDriveTheCamera() {
        launch(true);
        SideMenu menu = live.menuController;
        tapLiveView();
        assertTrue(menu.showing);

        // After switching off, the mic item's state reads 1 while the audio icon is hidden.
        click(R.id.mic);  // mic on -> off: command 13, the status reply turns the icons
        run(1);
        assertFalse(prefs.getBoolean("prefs.audio", true));
        assertEquals(View.INVISIBLE, live.audioIcon.getVisibility());
        assertEquals(1, menu.micItem.getState());
        click(R.id.mic);
        run(1);
        assertTrue(prefs.getBoolean("prefs.audio", false));
        assertEquals(View.VISIBLE, live.audioIcon.getVisibility());
        assertFalse(menu.micItem.enabled);

        // The default passed to getBoolean below is !start, so the assertion fails unless the key
        // was actually written.
        for (int i = 0; i < 2; i++) { // start (command 1) and stop (command 2), whichever comes first
            boolean start = !live.camera.device.recording;
            click(R.id.record);
            run(1);
            assertEquals(start, prefs.getBoolean("prefs.recording", !start));
            assertEquals(start ? View.VISIBLE : View.INVISIBLE, live.recordingIcon.getVisibility());
            // The shadow reports the resource the drawable was built from: while recording the
            // item offers the camera-off icon, otherwise the plain one.
            assertEquals(start ? R.drawable.menu_ic_videocam_off_white : R.drawable.menu_ic_videocam_white,
                    shadowOf(menu.recordItem.icon.getDrawable()).getCreatedFromResId());
            if (start) {
                click(R.id.lock); // command 4 locks the clip being recorded
                run(1);
                assertEquals(View.VISIBLE, live.lockIcon.getVisibility());
            }
        }

        // Gives the store a list so the assertion below can show that the shutter clears it.
        RecordStore.setSlot(1, 0, new ArrayList<>());
        click(R.id.camera); // command 3, shutter, HUD for 3 s, image caches cleared
        // The dialog is already showing right after the click, before any time has passed, and its
        // message view is hidden.
        assertTrue(live.progressDialog.isShowing());
        assertEquals(View.GONE, live.progressDialog.findViewById(R.id.message).getVisibility());
        assertTrue(shadowOf(SoundPlayer.soundPool).wasResourcePlayed(R.raw.shutter));
        assertNull(RecordStore.slotsB[0].items);
        // Three seconds later the HUD is gone and the field is set back to null.
        run(3);
        assertNull(live.progressDialog);
        assertTrue(picture().isFile());

        // Each page is opened and then left with back, which also checks that the live page comes
        // back.
        click(R.id.settings);
        run(1);
        assertTrue(Start.visibleFragment(activity) instanceof SettingsFragment2);
        back();
        click(R.id.playback);
        run(1);
        assertTrue(Start.visibleFragment(activity) instanceof FilesFragment);
        back();
        click(R.id.snapshot);
        run(1);
        assertTrue(Start.visibleFragment(activity) instanceof SnapshotsFragment);
    }

    @Test
    public void brightnessIsSentAndStoredWhenTheDragEnds() {
        launch(true);
        click(R.id.brightness);
        // The latest dialog is the brightness dialog; its bar starts at 50.
        SeekBar seekBar = ShadowDialog.getLatestDialog().findViewById(R.id.seekBarPrefSeekBar);
        assertEquals(50, seekBar.getProgress());
        // Moving the bar only updates the percent label; the check below shows nothing is stored
        // yet.
        seekBar.setProgress(70);
        assertEquals("70%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.seekBarPrefValue)).getText().toString());
        assertFalse(prefs.contains("prefs.record_brightness"));
        // Only the end of the drag stores the value, 70 here.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(70, prefs.getInt("prefs.record_brightness", 0));
        XUFSCameraService.sendCommand2(60, 0, 0, null); // ask the camera for its brightness
        run(1);
        // The status now reports 70, which shows the value also reached the camera and not only
        // the preferences.
        assertEquals(70, XCDVR1Service.deviceStatus.brightness);
    }

    @Test
    public void noDeviceOnlyToastsAndTheMenuHidesFiveSecondsAfterTheLastShow() {
        // The camera service cannot be bound, so the page runs with no device.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), XUFSCameraService.class));
        launch(true);
        tapLiveView();
        // After 3 s of a 5 s hide timer the menu is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Showing the menu again restarts the timer: at 3 + 4.9 = 7.9 s it is still showing, and
        // by 8.1 s it is hidden.
        click(R.id.record); // shows the menu again
        assertEquals(live.getString(R.string.no_device_found), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("prefs.recording"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(live.menuController.showing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(live.menuController.showing);
    }

    @Test
    public void withoutACardSnapshotRecordLockAndPlaybackOnlyToast() {
        launch(false);
        // Five ids, four from the side menu and the right menu's camera icon, each expected to
        // toast status_no_card.
        for (int id : new int[] {R.id.camera, R.id.record, R.id.lock, R.id.playback, R.id.menu_icon_camera}) {
            click(id);
            assertEquals(live.getString(R.string.status_no_card), ShadowToast.getTextOfLatestToast());
        }
        // Exactly five toasts, one for each click.
        assertEquals(5, ShadowToast.shownToastCount());
        assertNull(live.progressDialog);
        assertFalse(prefs.contains("prefs.recording"));
        run(1);
        // Playback did not navigate away; the live page is still the visible fragment.
        assertSame(live, Start.visibleFragment(activity));
    }

    @Test
    public void rightMenuDispatchesById() {
        launch(true);
        click(R.id.menu_icon_fs); // asks for the overlay permission first
        // The overlay permission screen is the next activity started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        click(R.id.menu_icon_ar); // optional classes absent: nothing happens
        click(R.id.menu_icon_connect);
        assertEquals(0, ShadowToast.shownToastCount());

        // The switch reaches the service, the page's camera and its stored xcamera.id, all set to
        // 1.
        click(R.id.menu_icon_switch); // command 34
        assertEquals(1, XCDVR1Service.cameraId);
        assertEquals(1, live.camera.cameraId);
        assertEquals(1, live.camera.device.prefs.getInt("xcamera.id", 0));

        click(R.id.menu_icon_camera);
        // Waits up to 5 s for the picture file to appear.
        activity = Start.runUntil(activity, 5, () -> picture().isFile());
        assertTrue(picture().isFile());

        click(R.id.menu_icon_settings);
        run(1);
        assertTrue(Start.visibleFragment(activity) instanceof SettingsFragment2);
    }
}
