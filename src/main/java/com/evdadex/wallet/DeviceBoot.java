/*
 * Broadcast receiver that re-applies the stored proximity settings. It reads "proximity_watch"
 * (default false) and "proximity_locations" (default empty) from the app preferences and passes
 * both to GeoFences.setupProximity. Any exception, including one from loading preferences, is
 * swallowed so the broadcast still completes.
 */
package com.evdadex.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdadex.common.api.MdxPreference;

public class DeviceBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			setupProximity(context);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	private void setupService(Context context) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.evdadex.wallet.boot");
		context.startService(serviceIntent);
	}

	private static void setupProximity(Context context) {
		MdxPreference pref = MdxPreference.getInstance(context, context.getResources().getXml(com.evdadex.wallet.R.xml.preferences_properties));

		Boolean proximity = pref.getBoolean("proximity_watch", false);
		String proximityLocations = pref.getString("proximity_locations", "");
		GeoFences.setupProximity(context, proximity, proximityLocations);
	}
}
