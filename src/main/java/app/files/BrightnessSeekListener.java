/*
 * Shows the brightness seek bar's value as a percentage while it moves, and applies it only when
 * the finger lifts. On release the value goes to the fragment's camera and is saved under
 * prefs.record_brightness, which the brightness dialog reads as its starting value. If the
 * fragment has no camera, nothing is sent or saved.
 */
package app.files;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrodor.android.xiot.devices.XCamera;

/** Listener pentru seekbar-ul de brightness. */
public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final LiveFragment fragment;

    public final TextView valueText;

    public BrightnessSeekListener(LiveFragment fragment, TextView valueText) {
        this.fragment = fragment;
        this.valueText = valueText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, whether from the user or from setProgress, so the label also
        // matches the value the dialog sets on open.
        valueText.setText(progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        Log.d("LiveFragment", "brightness: " + progress);
        XCamera camera = fragment.camera;
        if (camera != null) {
            camera.setBrightness(progress);
            // Saved only after the camera accepts the call; commit writes synchronously.
            fragment.prefs.edit().putInt("prefs.record_brightness", progress).commit();
        }
    }
}
