/*
 * Registers a push token with LoyaltyServer, labelled with the device description and the app
 * version name, which falls back to "?" when the package lookup fails. SendToken waits while no
 * user is logged in and retries after a failed registration, each time rescheduling itself 10000
 * ms later with count+1.
 */
package com.evdadex.wallet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.tools.DeviceInfo;

public class FcmInstanceIdServiceDeprecated {

	public static void TokenRefresh(final Context ctx, final String token) {
		final String[] appVersion = { "?" };
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appVersion[0] = packageInfo.versionName;
		} catch (Exception ex) {
			// Do nothing
		}

		SendToken(appVersion[0], token, 0);
	}

	/**
	 * count is 0 on the first call, so up to 100 retries run 10000 ms apart, about 16.7 minutes in
	 * all; after that the token is dropped until the next TokenRefresh.
	 */
	private static void SendToken(final String appVersion, final String token, final Integer count) {
		if (LoyaltyServer.isLogged()) {
			String name = DeviceInfo.get() + " | App: " + appVersion;

			LoyaltyServer.RegisterDevice(token, Credentials.LoyaltyServer.getUserAccountNo(), name, DeviceInfo.id(), new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<Boolean>() {
				@Override
				public void onTaskCompleteSuccess(Boolean res) {
				}

				@Override
				public void onTaskFailed(Exception ex) {
					try {
						// Try again but only 100 times, to not fall in loop
						if (count < 100)
						{
							// new Handler() binds to the calling thread's Looper, and any
							// exception while scheduling is swallowed, which ends the retry chain.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									SendToken(appVersion, token, count+1);
								}
							}, 10000);
						}
					}
					catch (Exception e) {
					}
				}
			});
		} else {
			try {
				// Not logged in yet - retry later
				if (count < 100) // Do it only 100 times to not inflict endless loop
				{
					new Handler().postDelayed(new Runnable() {
						public void run() {
							SendToken(appVersion, token, count+1);
						}
					}, 10000);
				}
			}
			catch (Exception e) {
			}
		}
	}
}
