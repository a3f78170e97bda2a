/*
 * Robolectric tests for the app's start. Splash waits three seconds, then starts MainActivity and
 * finishes itself, and later launches go straight on without the image. MainActivity shows the
 * live fragment, can show a hidden fragment again by its tag, and exits on a second back press,
 * stopping the camera service. The tests move time forward through the main looper or the Start
 * helper, and they share the static Splash.shown flag, which is reset before each test.
 */
package com.calrodor.android.apps.xcdvr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.files.LiveFragment;
import start.Start;

/** Jobs 1 and 2: the launch through Splash, and the main activity's live view and exit. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void resetSplash() {
        // Splash.shown is static and keeps its value between tests in one run, so it is reset here
        // to the value under which the first Splash in the first test still shows its image.
        Splash.shown = true;
    }

    @Test
    public void splashOpensMainActivityAfterThreeSecondsThenGoesStraightOn() {
        ActivityController<Splash> first = Robolectric.buildActivity(Splash.class).setup();
        assertTrue(first.get().findViewById(R.id.splash_image) != null);
        // 2900 ms is just short of the three-second delay, so nothing has started yet; the next
        // 200 ms (3100 ms in all) crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(first.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        // No idling here: this second Splash forwards at once and never shows the image, relying
        // only on state left by the first launch.
        Splash second = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertNull(second.findViewById(R.id.splash_image));
    }

    @Test
    public void hiddenFragmentIsShownAgainByTag() {
        MainActivity main = (MainActivity) Start.launch(3);
        // The hide commit is queued, so Start.run lets it apply before the check that no fragment
        // is visible.
        main.getFragmentManager().beginTransaction().hide(main.liveFragment).commit();
        Start.run(main, 1);
        assertNull(Start.visibleFragment(main));
        main.showFragmentByTag("Live");
        Start.run(main, 1);
        assertTrue(main.liveFragment.isVisible());
    }

    @Test
    public void launchShowsLiveViewAndBackTwiceExits() {
        Activity top = Start.launch(5);
        assertTrue(top instanceof MainActivity);
        assertTrue(Start.visibleFragment(top) instanceof LiveFragment);

        // The first press only shows the toast and keeps the activity; the second finishes it and
        // also stops XUFSCameraService, read back as the application's next stopped service.
        top.onBackPressed();
        assertEquals(top.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(top.isFinishing());
        top.onBackPressed();
        assertTrue(top.isFinishing());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(XUFSCameraService.class.getName(), stopped.getComponent().getClassName());
    }
}
