/*
 * Hosts a multi-pane settings screen and its GeneralPreferenceFragment. The fragment loads one
 * preference XML chosen by its "settings" argument. Each summary shows on/off or the selected list
 * entry, and changed values go to the camera. The static camera field is shared state: the host
 * sets it in onCreateView from MainActivity. The child fragment, FormatCardClickListener and
 * ClearCacheRunnable then read it, so the host view must be created before any of them run. The
 * child registers for shared-preference changes in onResume and unregisters in onPause. While
 * registered, each change updates its summary and then goes through applySetting.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.preference.MultiPanePreferenceFragment;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;

import app.files.NoOpClickListener;
import app.files.UnknownSourcesClickListener;
import dialogs.DialogUtils;
import util.ScreenUtils;
import app.dvr.MainActivity;
import service.SetRecordModeTask;
import update.AppUpdater;
import update.UpdateTask;
import app.util.AppUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

public final class SettingsFragment2 extends MultiPanePreferenceFragment implements XCamera.CameraListener {
	/**
	 * Set from MainActivity in onCreateView; until then it is null, and every use of
	 * camera.device below assumes the settings view has already been created.
	 */
	public static XCamera camera;

	@Override
	public final boolean isValidFragment(String fragmentName) {
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(
						fragmentName)
				|| fragmentName.contains("GeneralPreferenceFragment");
	}

	@Override
	public final void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// Devices whose locale country is "CN" get pref_headers2; all others get pref_headers2a.
		if (AppUtils.getLocale(getActivity()).getCountry().equals("CN"))
			loadHeadersFromResource(R.xml.pref_headers2, target);
		else
			loadHeadersFromResource( R.xml.pref_headers2a, target );
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
		// The host activity must be MainActivity, or this cast throws. Child fragments and dialogs
		// read camera only after this assignment.
		camera = ((MainActivity) getActivity()).camera;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// In fullscreen mode the content is padded down by the status bar height.
		if (preferences.getBoolean("prefs.fullscreen", false))
			view.setPadding(0, ScreenUtils.getStatusBarHeight(this.getActivity()), 0, 0);
		return view;
	}

	@Override
	public final void onPause() {
		// Sends command 24 with argument 0 only when both the camera and its controller exist.
		super.onPause();
		XCamera xcamera = camera;
		if (xcamera != null) {
			XufsCameraController camCtrl = xcamera.device;
			if (camCtrl != null)
				camCtrl.sendCommand(24, 0);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Each resume jumps to the general header. The "settings" value "prefs_general" is what
		// GeneralPreferenceFragment.onCreate reads to load pref_general.
		Bundle args = new Bundle();
		args.putString("settings", "prefs_general");
		switchToHeader("com.calrodor.android.apps.xcdvr2.SettingsFragment2$GeneralPreferenceFragment", args);
	}

	/**
	 * Camera state callbacks are ignored by this screen.
	 */
	@Override
	public final void onStateChanged( 
                boolean hasDevice,
                boolean hasCard,
                boolean isRecording,
                boolean audioOn,
                boolean isLocked,
                boolean hasBackCamera,
                boolean isWifiOn )
        {
	}

	/**
	 * Carries a listener from FormatCardClickListener to ClearCacheRunnable. DialogListener has no
	 * methods and only marks the type that is later cast.
	 */
	public static final class DialogHolder {
		public interface DialogListener {
		}

		public DialogListener listener;
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment
			implements
				Preference.OnPreferenceClickListener,
				Preference.OnPreferenceChangeListener,
				SharedPreferences.OnSharedPreferenceChangeListener {
		public final class AboutCallback implements DialogUtils.MessageClickCallback {
			@Override
			public final void onMessageClick(int id) {
			}
		}

		/**
		 * Default shared preferences, assigned in onCreate. Every summary and applySetting call
		 * reads it, so they must not run before onCreate.
		 */
		public SharedPreferences  preferences;
		/**
		 * Written by FormatCardClickListener and dismissed by ClearCacheRunnable.
		 */
		public ProgressDialog progressDialog;
		public AboutCallback aboutCallback = new AboutCallback();

		/**
		 * CheckBox and Switch preferences show on or off from their own stored boolean.
		 * ListPreferences are left alone. Four option keys read another key: for
		 * "prefs.adas.option", the summary reflects the boolean "prefs.adas", so true gives
		 * R.string.on. A missing preference is null. For those four keys the cast-and-set then
		 * throws, and the catch below swallows it, so absent entries are skipped silently.
		 */
		public final void updateSummary(String preference) {
			try {
				Preference pref = findPreference(preference);

				if (pref instanceof CheckBoxPreference) {
					String summary = this.preferences.getBoolean(preference,
							false)
							? getString( R.string.on )
							: getString( R.string.off );
					((CheckBoxPreference) pref).setSummary(summary);
				}

				if (pref instanceof SwitchPreference) {
					String summary = this.preferences.getBoolean(preference,
							false)
							? getString( R.string.on )
							: getString( R.string.off );
					((SwitchPreference) pref).setSummary(summary);
				} else if (!(pref instanceof ListPreference)) {
					// Option screens show the on/off state of their main switch
					if( preference.equals("prefs.adas.option" ) ) {
						PreferenceScreen apref = (PreferenceScreen)findPreference( "prefs.adas.option" );
						apref.setSummary( this.preferences.getBoolean( "prefs.adas", false ) ? getString( R.string.on ) : getString( R.string.off) );
					}
					else if( preference.equals("prefs.edog.option" ) ) {
						PreferenceScreen apref = (PreferenceScreen)findPreference( "prefs.edog.option" );
						apref.setSummary( this.preferences.getBoolean( "prefs.edog", false ) ? getString( R.string.on ) : getString( R.string.off) );
					}
					else if( preference.equals("prefs.voice.mix" ) ) {
						PreferenceScreen apref = (PreferenceScreen)findPreference( "prefs.voice.mix" );
						apref.setSummary( this.preferences.getBoolean( "prefs.voice.mix", false ) ? getString( R.string.on ) : getString( R.string.off) );
					}
					else if( preference.equals("prefs.adas.voice.mix" ) ) {
						PreferenceScreen apref = (PreferenceScreen)findPreference( "prefs.adas.voice.mix" );
						apref.setSummary( this.preferences.getBoolean( "prefs.adas.voice.mix", false ) ? getString( R.string.on ) : getString( R.string.off) );
					}
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Pushes one changed value to the camera or to the UI, chosen by key; unknown keys do
		 * nothing. It is called from onSharedPreferenceChanged after the summary is updated, and
		 * any exception here is swallowed there.
		 */
		public final void applySetting(String key ) {
			if ( key.equals("prefs.record_time")) {
                                // The value is stored as a string. "3" gives 3, which passes the
                                // 0..5 check: command 2 is sent now, and
                                // SetRecordModeTask(service, 3) is posted 1000 ms later. A value
                                // such as 7 sends nothing, and non-numeric text throws.
                                int time = Integer.valueOf(this.preferences.getString(key, "1"));
                                XufsCameraController camCtrl = SettingsFragment2.camera.device;
                                Log.d("XUFSCamera", "time: " + time);
                                XCDVR1Service dvrService = camCtrl.service;
                                if (dvrService != null && time >= 0 && time <= 5) {
                                    XUFSCameraService.sendCommand2(2, 0, 0, null);
                                    dvrService.handler.postDelayed(new SetRecordModeTask(dvrService, time), 1000L);
                                }
			}
			else if (key.equals("prefs.audio")) {
				// The boolean becomes 1 or 0 and is sent as command 13 only when the controller
				// and its service exist.
				int enable = this.preferences.getBoolean(key, false ) ? 1 : 0;
				XufsCameraController camCtrl = SettingsFragment2.camera.device;
				if (camCtrl != null && camCtrl.service != null)
					XUFSCameraService.sendCommand2(13, enable, 0, null);
			}
			else if ( key.equals("prefs.gps") ) {
				int enable = this.preferences.getBoolean(key, false ) ? 1 : 0;
				// Sent as command 33 with no controller check.
				XUFSCameraService.sendCommand2(33, enable, 0, null);
				if (enable != 0)
					Log.d("XUFSCamera", "Start GPS service.");
				else
					Log.d("XUFSCamera", "Stop GPS service.");
			}
			else if ( key.equals( "prefs.time" ) ) {
				// GPS can be toggled only while time is on; onCreateView applies the same rule at
				// startup. The try covers screens where "prefs.gps" is absent and findPreference
				// returns null.
				int enable = this.preferences.getBoolean(key, false ) ? 1 : 0;
                                try {
                                    Preference gpsPreference = findPreference( "prefs.gps" );
                                    gpsPreference.setEnabled(enable != 0);
                                } catch( Exception e ) {
                                    
                                }
				
				if (SettingsFragment2.camera.device.service != null)
					XUFSCameraService.sendCommand2(14, enable, 0, null);
			}
			else if( key.equals("prefs.adas") ) {
                            ((PreferenceScreen) findPreference( "prefs.adas.option")).setSummary( this.preferences.getBoolean(key, false ) ? this.getString( R.string.on ) : this.getString( R.string.off) );
                            ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
			}
			else if ( key.equals("prefs.edog") ) {
				((PreferenceScreen) findPreference( "prefs.edog.option" )).setSummary( this.preferences.getBoolean(key, false ) ? this.getString( R.string.on ) : this.getString( R.string.off ) );
                            ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
			}
			else if( key.equals("prefs.record_brightness")) {
				// Defaults to 80 when no brightness has been stored.
				int brightness = this.preferences.getInt(key, 80);
				SettingsFragment2.camera.setBrightness(brightness);
			}
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			// getArguments() must be non-null. The value comes from the host's switchToHeader or
			// from the header XML. Only "prefs_general" and "prefs_recording" are matched ignoring
			// case. For example, "PREFS_DEVICE" falls through to the final branch.
			super.onCreate(savedInstanceState);
			final String preference = getArguments().getString( "settings" );

			if ("prefs_general".equalsIgnoreCase(preference))
				addPreferencesFromResource(R.xml.pref_general);
			else if ("prefs_recording".equalsIgnoreCase(preference))
				addPreferencesFromResource( R.xml.pref_recording );
			else if ("prefs_device".equals(preference)) 
				addPreferencesFromResource( R.xml.pref_device);
			else if ("prefs_ar".equals(preference)) 
				addPreferencesFromResource( R.xml.pref_ar );
			else if ("prefs_advanced".equals(preference)) 
				addPreferencesFromResource( R.xml.pref_advanced);
			else
				addPreferencesFromResource(-1);

			this.preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);

			// Summaries are set here because the change listener only covers later edits, and the
			// GPS enabled state follows "prefs.time" for the same reason.
			updateSummary("prefs.audio");
			updateSummary("prefs.gps");
			updateSummary("prefs.time");
			updateSummary("prefs.adas.option");
			updateSummary("prefs.edog.option");
			updateSummary("prefs.voice.mix");
			updateSummary("prefs.adas.voice.mix");
			boolean enable = this.preferences.getBoolean("prefs.time", false);
			
			try {
				Preference gpsPreference = findPreference( "prefs.gps" );
				gpsPreference.setEnabled(enable);
			} catch( Exception e ) {
				
			}
			updateSummary("prefs.plugplay");
			updateSummary("prefs.fullscreen");
			updateSummary("prefs.debug");

			// Click handling is attached only to the keys that exist on the loaded screen, so each
			// screen gets just its own actions.
			Preference pref = findPreference("about");
			if (pref != null)
				pref.setOnPreferenceClickListener(this);

			pref = findPreference("device_info");
			if (pref != null)
				pref.setOnPreferenceClickListener(this);

			pref = findPreference("format_card");
			if (pref != null)
				pref.setOnPreferenceClickListener(this);

			pref = findPreference("app_update");
			if (pref != null)
				pref.setOnPreferenceClickListener(this);

			pref = findPreference( "device_bind" );
			if( pref != null ) 
				pref.setOnPreferenceClickListener(this);
			
			pref = findPreference( "app_update_map" );
			if( pref != null ) 
				pref.setOnPreferenceClickListener(this);
			
			return view;
		}

		@Override
		public final void onPause() {
			super.onPause();
			// Paired with registration in onResume, so changes made while paused are not applied
			// by this fragment.
			this.preferences
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public final boolean onPreferenceClick(Preference preference) 
                {
                    // Dispatches by key and always returns false, so the click is never reported
                    // as consumed.
                    String appVersion = "";
                
                    if( preference.getKey().equals( "about" ) ) 
                    {
                        PackageManager pm = getActivity().getPackageManager();

                        try { 
                            // If the lookup fails, the version stays an empty string in the About
                            // text.
                            appVersion = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName; 
                        } catch (Exception e) {
                        }
                        String abt = "XCDVR Version: " + appVersion;
                        abt += "\nCopyright 2017,2018,2019 Example Labs";
                        abt += "\nOS Version: " + android.os.Build.VERSION.RELEASE;
                        DialogUtils.showInfoDialog(getActivity(), R.string.about, abt, this.aboutCallback);
                    }
                    else if (preference.getKey().equals("app_update")) {
                        // On API 26 and later, without permission to install packages, the user is
                        // asked to grant it instead of updating. On API 30 and later,
                        // XUFSCameraService is also stopped before the dialog.
                        if (Build.VERSION.SDK_INT >= 26 && !getActivity().getPackageManager().canRequestPackageInstalls() ) 
                        {
                            
                            Activity ctx = getActivity();

                            if( Build.VERSION.SDK_INT >= 30 && !ctx.getPackageManager().canRequestPackageInstalls() ) {
                                ctx.stopService( new Intent( ctx, XUFSCameraService.class ) );
                            }
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setTitle(R.string.grantper);
                            builder.setMessage(R.string.granttext_update);
                            builder.setPositiveButton(R.string.grant, new UnknownSourcesClickListener(ctx));
                            builder.setNegativeButton(R.string.cancel, new NoOpClickListener());
                            builder.show();
                        } 
                        else 
                        {
                        	
                            // Automatic APK handling is on only for one specific channel name.
                            boolean autoApk = AppUtils.getChannelName(getActivity()).equals("meiban");
                            AppUpdater u = new AppUpdater( getActivity(), autoApk );
                            u.showResultToast = true;
                            
                            long newUpdateTime = System.currentTimeMillis();
                        
                        Format formatter = new SimpleDateFormat("yyyy-MM-dd");
                        formatter.format(AppUpdater.lastUpdate);
                        formatter.format(newUpdateTime );
                     
                        // The package name and version name are handed to UpdateTask, which runs
                        // off the UI thread.
                        String [] params = new String[2];
                        params[0] =  u.packageName;
                        params[1] = u.versionName;
                        Thread th = new Thread(new UpdateTask(u,params));
                        th.start();
                        AppUpdater.lastUpdate = System.currentTimeMillis();
                        // commit() writes the timestamp synchronously, so it is stored before the
                        // click handler returns.
                        AppUpdater.prefs.edit().putLong("xiot_app_last_update", newUpdateTime ).commit();
                        
                        }
                    } 
                    else if (preference.getKey().equals("device_info")) 
                    {     
                        XufsCameraController camCtrl = SettingsFragment2.camera.device;
                        String model = (camCtrl != null) ? camCtrl.getDeviceModel() : "Unknown";
                        // Firmware and SSID come from static fields on XCDVR1Service. The defaults
                        // "0.0.0" and "Unknown" are used when the controller or its service is
                        // missing.
                        String firmware_version = (camCtrl != null && camCtrl.service != null) ? XCDVR1Service.deviceFirmware : "0.0.0";
                        String ssid = (camCtrl != null && camCtrl.service != null) ?  XCDVR1Service.wifiSsid: "Unknown";
                        String extInfo = "Model: " + model;
                        
                        try {
                            // Shows the first 7 and last 6 characters, so "1234567890ABCDEF"
                            // becomes "1234567 (ABCDEF)". A string shorter than 7, such as
                            // "0.0.0", makes substring throw, and the raw value is shown instead.
                            extInfo += "\nFirmware: " + String.format("%s (%s)", firmware_version.substring(0, 7), firmware_version.substring( firmware_version.length() -6));
                        } catch( Exception e ) {
                            extInfo += "\nFirmware: " + firmware_version;
                        }
                        
                        extInfo += "\nSSID: " + ssid;
  
                        DialogUtils.showInfoDialog(getActivity(), R.string.device_info, extInfo, null ); 
                    } 
                    else if (preference.getKey().equals("format_card")) 
                    {
                        // Formatting is offered only when a card is present. OK hands off to
                        // FormatCardClickListener; otherwise a no-card toast is shown.
                        if (SettingsFragment2.camera.hasCard()) {
                            DialogUtils.ImmersiveAlertBuilder builder = new DialogUtils.ImmersiveAlertBuilder(getActivity());
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setTitle(R.string.device_format_card);
                            builder.setMessage(R.string.device_format_card_alert);
                            builder.setPositiveButton(R.string.ok, new FormatCardClickListener(this));
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        } else {
                            Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if( preference.getKey().equals( "device_bind" ) ) 
                    {
                        Intent intent;
                        try {
                            // This is an implicit action. If no activity handles it, startActivity
                            // throws and the click is silently ignored.
                            intent = new Intent( "com.calrodor.android.device.BIND" );
                            startActivity(intent);
                        } catch( Exception e ) {
                            
                        }
                    }
                    else if( preference.getKey().equals( "app_update_map" ) ) {
                        android.app.Activity context = getActivity();
                        try {
                            // Looks up ARAmap by name and invokes its static updateMap(Context);
                            // the null receiver works because the method is static. A missing
                            // class or method, or any failure inside it, is swallowed.
                            Class arMap = Class.forName( "com.calrodor.android.apps.xcdvr2.ARAmap" );
                            
                            java.lang.reflect.Method m;
                            m = arMap.getMethod("updateMap", Context.class );
                            m.invoke( null, context );
                        } catch (Exception e) {
                            
                        }
                    }
                    return false;
		}

		@Override
		public final void onResume() {
			super.onResume();
			this.preferences
					.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			try {
				Preference preference = findPreference(key);

				if (preference instanceof CheckBoxPreference) {
					String summary = this.preferences.getBoolean(key, false)
							? getString( R.string.on ) : getString( R.string.off );
					((CheckBoxPreference) preference)
							.setSummary(summary);
				}

				if (preference instanceof SwitchPreference) {
					String summary = this.preferences.getBoolean(key, false)
							? getString( R.string.on ) : getString( R.string.off );
					((SwitchPreference) preference)
							.setSummary(summary);
				} else if (preference instanceof ListPreference) {
					// A list shows the label of its selected entry rather than the stored value.
					CharSequence summary = ((ListPreference) preference)
							.getEntry();
					((ListPreference) preference)
							.setSummary(summary);
				}

				// Runs after the summary is set. Exceptions from camera calls end here silently,
				// leaving the stored value changed.
				applySetting( key );
				
			} catch (Exception e) {
			}
		}

		@Override
		public final boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every change is accepted.
			return true;
		}
	}
}
