/*
 * Signs a user in against the loyalty server. On start it calls LoyaltyServer.Logout and then
 * prefills the user field with the stored card number. The sign-in button leads to preLogin and
 * then doLogin, which logs out again, stores the credentials with the temporary flag set and loads
 * the server properties. On success the credentials are stored again with the flag cleared and the
 * activity finishes. On failure LoginFailed shows a message, may open an offline activity and
 * brings the button back through resetCaption.
 */
package com.evdadex.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;

import java.io.IOException;

public class Login extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point(display.getWidth(), display.getHeight());
		// Portrait means the width is strictly smaller than the height, so a square display keeps
		// its title bar.
		boolean potrait = (size.x < size.y);
		if(potrait){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_login);

		try{ // hide the password reset link if its URL is not defined
			View v = findViewById(R.id.ResetPassword);
			if(v!=null && "".equals(getString(R.string.pass_reset_link_url))){
				v.setVisibility(View.GONE);
			}
		}catch (Exception e) {
		}
		setCaption("Starting...");
		initForm();
	}

	private void initForm(){
		// The card number is read only after the logout completes. On failure the field is not
		// filled and a single dot is shown.
		LoyaltyServer.Logout(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>(){
			@Override 
			public void onTaskCompleteSuccess(String result) {
				XmlResourceParser preferences = Login.this.getResources().getXml(R.xml.preferences_properties);
				MdxPreference prefs = MdxPreference.getInstance(Login.this.getApplication(), preferences);
				String Card = prefs.getString("card_no", "");
				((EditText) findViewById(R.id.editUser)).setText(Card);
				resetCaption("");
			}
			@Override 
			public void onTaskFailed(Exception e) {
				resetCaption(".");
			}
		});
	}

	public void LoginOnClick(View view){
		// Buttons are told apart by their view tag: L signs in with the two text fields, R opens
		// Registration and P opens PassRecovery. A missing or unknown tag does nothing.
		Object tag = view.getTag();
		if(tag == null){
			return;
		}
		else if(tag.equals("L")){
			setCaption("");
			preLogin(((EditText) findViewById(R.id.editUser)).getText().toString(), 
					 ((EditText) findViewById(R.id.editPass)).getText().toString());
		}else if(tag.equals("R")){
			startActivity(new Intent(this, Registration.class));
		}else if(tag.equals("P")){
			startActivity(new Intent(this, PassRecovery.class));
		}
	}

	private void setCaption(String caption){
		TextView tx = (TextView) findViewById(R.id.status);
		tx.setText(caption);
	}

	private void resetCaption(String caption){
		setCaption(caption);
		findViewById(R.id.buttonLogin).setVisibility(View.VISIBLE);
	}
	
	private void preLogin(final String Account, final String PIN){
		// The button stays hidden until a result arrives, so a sign-in cannot be started twice.
		// resetCaption is what makes it visible again.
		findViewById(R.id.buttonLogin).setVisibility(View.INVISIBLE);
		setCaption("Verifying data...");
		doLogin(Account,PIN);
	}
	
	private void LoginFailed(Exception e){
		String Message = "";
		// Network failures get the exception text appended after blank lines, and they also try
		// the offline activity before the message is shown.
		if(e instanceof IOException){
			Message = "Cannot connect to the server.\nPlease, verify your device network.";
			Message = Message + "\n\n\n(" + e.getMessage() + ")";
			OpenOffline();
		}
		else if(e instanceof LoyaltyServer.LoginError){
			Message = "Unable to sign in: " + e.getMessage();
		}
		else{
			Message = "Unable to access account data: " + e.getMessage();
		}
		resetCaption(Message);
	}
	
	private void OpenOffline(){
		String OfflineClassName = getResources().getString(R.string.offline_class_name);
		// The offline activity is optional: an empty class name skips it, and a name that cannot
		// be loaded or started is ignored.
		if((OfflineClassName != null) && (OfflineClassName.length() > 0)){
			try{
				startActivity(new Intent(this, Class.forName(OfflineClassName)));
			}catch(Exception e) {
			}
		}
	}

	private void doLogin(final String Account, final String PIN){
		LoyaltyServer.Logout(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>(){
			@Override
			public void onTaskCompleteSuccess(String result) {
				setCaption("Prepare...");
				XmlResourceParser preferences = Login.this.getResources().getXml(R.xml.preferences_properties);
				// Init preferences to access to loaded Server's properties after LoadFromServer()
				final MdxPreference mdxPrefs = MdxPreference.getInstance(Login.this.getApplication(), preferences);
				Credentials.LoyaltyServer.Init(Login.this, mdxPrefs);
				Credentials.LoyaltyServer.setUserCredentials(Account, PIN);
				// Credentials are written with the temporary flag set before the server load, and
				// they are written again with the flag cleared only after loadFromServer succeeds.
				UpdatePrefs(Account, PIN, mdxPrefs, true);
				setCaption("Connecting...");
				mdxPrefs.loadFromServer(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
					@Override
					public void onTaskCompleteSuccess(String result) {
						setCaption("Welcome!");
						postLogin();
						UpdatePrefs(Account, PIN, mdxPrefs, false);
					}
	
					@Override
					public void onTaskFailed(Exception e) {
						LoginFailed(e);
					}
				});
			}
			@Override 
			public void onTaskFailed(Exception e) {
				// If this logout step fails, the activity closes without trying to sign in.
				setCaption("Error!");
				finish();
			}
		});
	}
	
	private void UpdatePrefs(final String Account, final String PIN, MdxPreference mdxPrefs, boolean temporary){
		MdxPreference.Editor editor = mdxPrefs.edit();
		editor.putString("card_no", Account);
		editor.putString("password", PIN);
		editor.apply(temporary);
	}

	private void postLogin(){
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

}
