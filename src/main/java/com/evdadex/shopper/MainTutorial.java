/*
 * Shows a help panel and, when the screen stops, saves its "don't show again" checkbox into the
 * shared help_shown preference. Ticking the box appends the <ShopList> marker that MainActivity
 * checks before opening help, and unticking removes it. A click on any view closes the screen.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.evdadex.common.api.MdxPreference;

public class MainTutorial extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the layout is inflated under the panel style.
        this.setTheme (R.style.TransparentPanel);
        setContentView (R.layout.activity_shopper_tutorial);
    }

    public void onStop() {
        super.onStop();
        try {
            CheckBox noShow = (CheckBox) findViewById(R.id.checkBoxNoShow);

            SharedPreferences prefs = MdxPreference.getInstance();
            String helpShown = prefs.getString("help_shown", "");

            // The XOR writes only when the checkbox and the stored marker disagree. Checked with
            // no marker appends it; unchecked with the marker present removes every occurrence.
            // Matching states leave the preference untouched.
            if ( noShow.isChecked() ^ helpShown.contains("<ShopList>") ) {
                SharedPreferences.Editor edit = prefs.edit();
                if ( noShow.isChecked() ) {
                    helpShown += "<ShopList>";
                    edit.putString("help_shown", helpShown);
                } else {
                    helpShown = helpShown.replace("<ShopList>", "");
                    edit.putString("help_shown", helpShown);
                }
                edit.commit();
            }

        } catch (Exception e) {;}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_tutorial, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every view id reaches the default branch, so any click closes the screen.
        switch (view.getId()) {
            default:
                finish();
                break;
        }
    }

}
