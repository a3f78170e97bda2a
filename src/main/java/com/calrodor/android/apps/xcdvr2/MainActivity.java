/*
 * Main screen built on app.dvr.MainActivity. onCreate may close at once when launched with the
 * "xcdvr.state" extra set to 1 while plug-and-play is off. It may also lock the orientation when
 * neither the app preference nor the system setting allows rotation. It then loads the layout,
 * registers six fragments under string names and shows the live one. onBackPressed first unwinds
 * the fragment back stack; once the stack is empty, a second press within two seconds stops
 * XUFSCameraService and finishes.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.files.FilesFragment;
import app.files.LiveFragment;
import app.files.LocalPlayFragment;
import app.files.PlayFragment;
import app.files.SnapshotsFragment;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XUFSCameraService;

public class MainActivity extends app.dvr.MainActivity
{

	/**
	 * Kept so the exit hint can be cancelled when the second press closes the activity.
	 */
	public Toast exitToast;
	/**
	 * Time in epoch milliseconds of the last back press that showed the hint. It starts at 0, so
	 * the first press on an empty stack always shows the toast, and exitToast is set before it is
	 * ever cancelled.
	 */
	public long lastBackPressTime;

    public PlayFragment playFragment;
	public FilesFragment filesFragment;
	public SettingsFragment2 settingsFragment;
	public SnapshotsFragment snapshotsFragment;
	public LocalPlayFragment localPlayFragment;
	public LiveFragment liveFragment;

    /**
     * Only an exact portrait request becomes landscape; anything else, including landscape or
     * unspecified, becomes portrait. The view argument is not read.
     */
    public void changeOrientation(View currentView)
    {
        final int ORIENTATION = this.getRequestedOrientation();
        Log.e("XCDVRActivity", "orientation: " + this.getRequestedOrientation());
        if (ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}

	@Override
	public final void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		int backStackCount = fragmentManager.getBackStackEntryCount();
		if( backStackCount > 0 )
		{
			fragmentManager.popBackStack();
		}
		else
		{
			// Example: the hint was shown at t=10000 ms and back is pressed again at 11500 ms;
			// 12000 > 11500, so the app exits. A press at 12500 ms instead shows the toast again
			// and restarts the two-second window.
			if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
				exitToast.cancel();
				this.stopService(new Intent(this, XUFSCameraService.class));
				this.finish();

				super.onBackPressed();
			} else {
				exitToast = Toast.makeText(this.getBaseContext(), this.getString(R.string.press_back_again_to_exit),Toast.LENGTH_SHORT);
				exitToast.show();
				lastBackPressTime = System.currentTimeMillis();
			}
		}
	}		

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
		// Plug-and-play defaults to true when the preference has never been saved.
		boolean plugAndPlay = sharedPreferences.getBoolean("prefs.plugplay", true);
		// Only state 1 combined with plug-and-play off closes the activity, and the rest of
		// onCreate still runs after finish().
		if ((intent.getIntExtra("xcdvr.state", 0) == 1) && !plugAndPlay)
			finish();

        /**
         * Check for auto rotation being enabled
         */
        boolean auto_rotate = sharedPreferences.getBoolean("prefs.auto_rotation", false);
		Log.e("XCDVRActivity", "auto_rotation: " + auto_rotate);
		if (!auto_rotate) {
			boolean rotation = false;
			// Reads the system auto-rotate setting; a missing setting counts as rotation off.
			try {
				if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
					rotation = true;
			} catch (Settings.SettingNotFoundException settingNotFound) {
				rotation = false;
			}
			Log.e("XCDVRActivity", "accelerometer_rotation: " + rotation);
			if (!rotation) {
				if (!auto_rotate) {
					Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					// Derived from width against height but only logged; the lock below uses the
					// display rotation instead.
					int orientation = (defaultDisplay.getWidth() < defaultDisplay.getHeight()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
					Log.e("XCDVRActivity", "orientation: " + orientation);
					/**
					 * We need to set the orientation here
					 */
					if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
						Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						int rotationMain = display.getRotation();
						Boolean landscape = rotationMain == Surface.ROTATION_90 || rotationMain == Surface.ROTATION_270;
						Log.e("XCDVRActivity", "landscape: " + landscape);
						if (landscape) {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}

        setContentView(R.layout.activity_main2);

		playFragment = new PlayFragment();
		filesFragment = new FilesFragment();
		settingsFragment = new SettingsFragment2();
		snapshotsFragment = new SnapshotsFragment();
		localPlayFragment = new LocalPlayFragment();
		liveFragment = new LiveFragment();

		// Each fragment is registered under a string name, and the same instances stay in the
		// fields above.
		registerFragment("Play", playFragment);
		registerFragment("Files", this.filesFragment);
		registerFragment("Settings", settingsFragment);
		registerFragment("Snapshots", snapshotsFragment);
		registerFragment("LocalPlay", localPlayFragment);
		registerFragment("Live", liveFragment);

		// The live fragment is the first one shown, with true passed as showFragment's flag.
		showFragment(liveFragment, true);
	}
}
