package gesture;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Holds a GestureDetector; touches are fed to holder.detector, which reports gestures to the
 * listener given here.
 */
public final class TouchGestureDetector {

    public final DetectorHolder holder;

    public TouchGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        // One detector is built per instance and keeps this listener for its whole life.
        holder = new DetectorHolder(context, listener);
    }

    public static final class DetectorHolder {

        public final GestureDetector detector;

        public DetectorHolder(Context context, GestureDetector.OnGestureListener listener) {
            // Build this on a thread with a Looper, since GestureDetector creates a handler on the
            // calling thread.
            detector = new GestureDetector(context, listener);
        }
    }
}
