package com.evdadex.tools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.MdxPreference;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean prefChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the user was logged out and the Settings screen is being restored,
		// close the Settings too
		if ((savedInstanceState != null) && (!Credentials.LoyaltyServer.hasUserName())) {
			finish();
		}
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return MdxPreference.getInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Marks the preferences as changed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		prefChanged = true;
	}
}
