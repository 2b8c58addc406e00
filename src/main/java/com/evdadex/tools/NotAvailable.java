/*
 * Shows the activity_not_available layout and has no other behavior.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.os.Bundle;

public class NotAvailable extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_available);
    }
}
