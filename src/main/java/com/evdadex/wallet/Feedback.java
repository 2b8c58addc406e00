package com.evdadex.wallet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

//
// 'Dummy' activity to run the Web Browser with the 'Feedback' content.
//
public class Feedback extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finishing first means this activity never shows a screen. The activity started below
		// still launches.
		finish();

		try {
			final PackageManager pm = getPackageManager();
			Intent viewIntent = new Intent();
			viewIntent.setAction("com.evdadex.tools.item_details");
			// The target is resolved only inside this app's own package. When no activity matches,
			// the throw below is caught and the user sees nothing.
			viewIntent.setPackage(getPackageName());
			viewIntent.putExtra("call.params.title", getString(R.string.feedback_page_title));
			viewIntent.putExtra("call.params.image_url", getString(R.string.feedback_link_url));
			viewIntent.putExtra("call.params.data", new String[] { "JavaScript" });
			viewIntent.putExtra("call.params.tabs", new String[] { "@Web" });
			// Check is there an app to handle this intent
			if (pm.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
				// No target application found to open this link
				throw new Exception();
			}
			startActivity(viewIntent);
		}
		catch (Exception ex) {
			// Do nothing - leave finished activity
		}
	}
}
