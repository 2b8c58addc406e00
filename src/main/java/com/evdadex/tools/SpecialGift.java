/*
 * Shows the gift layout with a fixed description text; any click routed to onClick closes the
 * screen.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SpecialGift extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_gift);
		TextView giftTitle = (TextView) findViewById(R.id.giftTitle);
		TextView giftDescription = (TextView) findViewById(R.id.giftDescription);
		// Only the description is set in code; the title and image keep what the layout defines.
		giftDescription.setText("Take $1.00 off of your next French Baguette purchase!");
		ImageView giftImage = (ImageView) findViewById(R.id.giftImage);
	}

	
	public void onClick(View v) {
		finish();
	}
}
