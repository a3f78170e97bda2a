/*
 * Preference screen whose headers come from R.xml.pref_headers and which always reports a
 * multi-pane layout. isValidFragment admits only PreferenceFragment and GeneralPreferenceFragment
 * by class name, so a header naming any other fragment is refused. GeneralPreferenceFragment picks
 * its preference XML from its "settings" argument.
 */
package com.calrodor.android.apps.xcdvr2;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.calrodor.android.apps.xcdvr11.R;

import java.util.List;

public class SettingsActivity  extends PreferenceActivity
{
	@Override
	public final boolean isValidFragment(String fragmentName)
	{
		return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public final boolean onIsMultiPane() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Arguments must be present. "prefs_general" matches in any letter case but
			// "prefs_sync" only exactly, so "PREFS_GENERAL" loads pref_general while "PREFS_SYNC"
			// does not load pref_data_sync.
			String key = getArguments().getString("settings");
			int resource;
			if("prefs_general".equalsIgnoreCase(key))
				resource = R.xml.pref_general;
			else if("prefs_sync".equals(key))
				resource = R.xml.pref_data_sync;
			else
				resource = -1;
			addPreferencesFromResource(resource);
		}
	}
}
