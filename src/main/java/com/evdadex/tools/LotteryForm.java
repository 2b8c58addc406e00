/*
 * Closes itself at once and asks this app's item_details screen to open a lottery web page with
 * one "@Web" tab; when no activity in the package resolves the intent, nothing opens.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

    public class LotteryForm extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // finish only marks the activity to close; onCreate keeps running and still starts the
            // intent, and no layout is ever set.
            finish();
            try {
                Intent intent;
                PackageManager packageManager = getPackageManager();
                intent = new Intent();
                intent.setAction("com.evdadex.tools.item_details");
                intent.setPackage(getPackageName());
                intent.putExtra("call.params.title", "Lottery Results");
                intent.putExtra("call.params.image_url", "https://www.usa.gov/state-lotteries");
                intent.putExtra("call.params.tabs", new String[]{"@Web"});
                // An unresolved intent throws into the empty catch, so startActivity is skipped.
                if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                    throw new Exception();
                startActivity(intent);
            } catch (Exception ignore) {
            }
        }
    }
