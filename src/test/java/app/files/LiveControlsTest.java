package app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {

    static LiveFragment launch() {
        Activity a = Start.launch(5);
        return (LiveFragment) Start.visibleFragment(a);
    }

    static void tap(LiveFragment live) {
        long t = SystemClock.uptimeMillis();
        live.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        live.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void noDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), XUFSCameraService.class));
        LiveFragment live = launch();
        tap(live);
        assertTrue(live.menuController.showing);
        live.menuController.micItem.performClick();
        assertEquals(live.getString(R.string.no_device_found), ShadowToast.getTextOfLatestToast());
    }
}
