/*
 * Static helper that plays the loaded sound once through a shared SoundPool and does nothing while
 * the pool is unassigned.
 */
package app.dvr;

import android.media.SoundPool;
import android.util.Log;

public final class SoundPlayer
{
	public static SoundPool soundPool;
	public static int soundId;
	public static int voiceId;

	public static void play()
	{
		if (soundPool != null)
		{
			// Full volume on both channels, priority 1, no loop and normal rate. SoundPool returns
			// 0 when playback fails, and that value is logged.
			int rc = soundPool.play(soundId, 1, 1, 1, 0, 1);
			Log.d("ContentValues", "play return: " + rc);
		}
	}
}
