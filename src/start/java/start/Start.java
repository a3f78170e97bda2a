package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calrodor.android.apps.xcdvr2.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: runs the app under Robolectric, its host. It launches Splash with the launcher's
 * intent, plays the system's part for each activity the app starts, runs the main looper, then prints
 * the top activity and the visible fragment and saves a screenshot to target/screen.png.
 * Run with: mvn -q test -Dtest=Start (seconds to run: -Dstart.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Starts the launcher activity and follows the app's activity starts; returns the top activity. */
    public static Activity launch(long seconds) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity top = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        for (long s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            top = follow(top);
        }
        return top;
    }

    /** Plays the system's part for an activity start the app asked for. */
    static Activity follow(Activity top) {
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return top;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment the activity shows, or null. */
    @SuppressWarnings("deprecation")
    public static Fragment visibleFragment(Activity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Activity top = launch(Long.getLong("start.seconds", 5));
        Fragment fragment = visibleFragment(top);
        System.out.println("Top activity: " + top.getClass().getName());
        System.out.println("Visible fragment: " + (fragment == null ? "none" : fragment.getClass().getName()));
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
