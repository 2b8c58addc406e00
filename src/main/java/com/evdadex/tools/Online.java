/*
 * Closes itself at once and asks this app's item_details screen to open the page named by the
 * www_link_url and www_page_title resources, with one "@Web" tab and a data entry of "JavaScript",
 * the keyword ItemDetailsWeb.DisplayItem checks to enable scripts. When nothing resolves the
 * intent, nothing opens.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Online extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        try {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent();
            intent.setAction("com.evdadex.tools.item_details");
            intent.setPackage(getPackageName());
            intent.putExtra("call.params.title", getString(R.string.www_page_title));
            intent.putExtra("call.params.image_url",  getString(R.string.www_link_url));
            intent.putExtra("call.params.data", new String[]{"JavaScript"});
            intent.putExtra("call.params.tabs", new String[]{"@Web"});
            // An unresolved intent throws into the empty catch, so nothing is started.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new Exception();
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }
}
