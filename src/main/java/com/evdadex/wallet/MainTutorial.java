/*
 * Shows the main menu tutorial over a transparent panel and closes on any click routed to onClick.
 * When it stops, the state of the no-show checkbox is written into the help_shown preference.
 */
package com.evdadex.wallet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdadex.common.api.MdxPreference;

public class MainTutorial extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.TransparentPanel);
		setContentView(R.layout.activity_main_tutorial);
		((TextView) findViewById(R.id.textView)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main_tutorial, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try{
			CheckBox checkNoShow = (CheckBox) findViewById(R.id.checkBoxNoShow);
			SharedPreferences prefs = MdxPreference.getInstance();
			String HelpShown = prefs.getString("help_shown", "");
			// The XOR is true only when the checkbox and the stored marker disagree, so a write
			// happens only on a change. Checked with no marker appends <MainMenu>, and unchecked
			// with the marker present removes it.
			if(checkNoShow.isChecked() ^ HelpShown.contains("<MainMenu>")){
				SharedPreferences.Editor editor = prefs.edit();		
				if(checkNoShow.isChecked()){
					editor.putString("help_shown", HelpShown + "<MainMenu>");
				}else{
					editor.putString("help_shown", HelpShown.replace("<MainMenu>", ""));
				}
				editor.commit();
			}
        }
        catch(Exception e){}
	}

}
