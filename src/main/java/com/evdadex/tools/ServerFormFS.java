/*
 * Never shows a screen of its own. It finishes at once and opens the in-package item-details
 * activity as a "FORM" titled Loyalty Account Information, with id "0" and a single data row
 * reporting the server as unavailable. If no activity handles the intent, nothing starts.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ServerFormFS extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		try {
			PackageManager pm = getPackageManager();
			Intent intent = new Intent();
			intent.setAction("com.evdadex.tools.item_details");
			intent.setPackage(getPackageName());
			intent.putExtra("call.params.title", "Loyalty Account Information"); // Title
			intent.putExtra("call.params.item_id", "0"); // ID
			intent.putExtra("call.params.item_type", "FORM"); 
			intent.putExtra("call.params.data", new String[] { "Server is unavailable!" }); 
			intent.putExtra("call.params.labels", new String[] { "Error" }); 
			// Check that the Activity exists
			if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
				throw new Exception();
			// Start Activity
			startActivity(intent);
		} catch (Exception e) {
		}
	}
}
