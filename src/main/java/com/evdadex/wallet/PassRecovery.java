/*
 * Closes itself at once and hands off to the item_details activity in the same package, passing
 * the password reset page title and URL as extras. If no activity resolves that intent, nothing is
 * started and the exception thrown for it is swallowed.
 */
package com.evdadex.wallet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PassRecovery extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		try{
			PackageManager pm = getPackageManager();
			Intent intent = new Intent();
			intent.setAction("com.evdadex.tools.item_details");
			intent.setPackage(getPackageName());
			intent.putExtra("call.params.title", getString(R.string.pass_reset_page_title));
			intent.putExtra("call.params.image_url", getString(R.string.pass_reset_link_url));
			intent.putExtra("call.params.data", new String[]{"JavaScript"});
			intent.putExtra("call.params.tabs", new String[]{"@Web"});
			if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null){
				startActivity(intent);
			}
			else{
				throw new Exception();
			}
		}catch(Exception e){}
	}

}
