/*
 * Holds one ToneGenerator on the alarm stream at full volume, created when the class is first
 * loaded.
 */
package util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ToneHolder {
    public static ToneGenerator toneGenerator = new ToneGenerator(
            AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
}
