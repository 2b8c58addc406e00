/*
 * Starts this app's item-details screen with a title and address read from string resources and a
 * "@Web" tab entry, then closes itself at once. The intent is resolved first, and any exception,
 * such as a missing resource or no handler, is swallowed so nothing opens.
 */
package com.evdadex.wallet.sol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class feedback extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing first still lets the startActivity call below run within this same onCreate.
        finish();
        
        try {
            
            final PackageManager pm = getPackageManager();
            final Intent viewIntent = new Intent();

            viewIntent.setAction("com.evdadex.tools.item_details");
            viewIntent.setPackage(getPackageName());

            viewIntent.putExtra("call.params.title", getString(R.string.ext_link_5_title));
            viewIntent.putExtra("call.params.image_url", getString(R.string.ext_link_5_url));
            viewIntent.putExtra("call.params.data", new String[] {"JavaScript"});
            viewIntent.putExtra("call.params.tabs", new String[] {"@Web"});

            // A null result means no activity in this package handles the action, so the launch is
            // skipped.
            if (pm.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new Exception();

            startActivity(viewIntent);

        } catch (Exception e) {}
        
    }

} //feedback
