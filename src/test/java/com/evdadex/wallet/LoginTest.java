/*
 * Tests sign-in on the Login screen. The signIn helper types a card and PIN and presses the
 * button, and the result arrives later, so each test waits for the status text or the screen's
 * next start. Three outcomes are covered: a wrong PIN, a right one, and a server that cannot be
 * reached.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdadex.Host;
import com.evdadex.common.api.MdxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2 sign in: card number and PIN against the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static Login signIn(String card, String pin) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editUser)).setText(card);
		((EditText) login.findViewById(R.id.editPass)).setText(pin);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	@Test
	public void wrongPinIsReported() throws Exception {
		// Both saved values are emptied first, so nothing is kept before this sign-in.
		Host.saved("", "");
		Login login = signIn("4210000001", "9999");
		TextView status = login.findViewById(R.id.status);
		Host.waitFor(() -> status.getText().toString().startsWith("Unable"));
		assertEquals("Unable to sign in: Invalid card number or PIN", status.getText().toString());
		// kept only once the server took it
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(login.getApplication()).getString("password", ""));
	}

	@Test
	public void rightPinIsKeptAndReturnsToTheMenu() throws Exception {
		Host.saved("", "");
		Login login = signIn("4210000001", "1234");
		Host.waitFor(login::isFinishing);
		assertEquals("Welcome!", ((TextView) login.findViewById(R.id.status)).getText().toString());
		// Card and PIN are read back from the app's preferences, where the accepted sign-in must
		// have saved them.
		assertEquals("4210000001", MdxPreference.getInstance().getString("card_no", ""));
		assertEquals("1234", MdxPreference.getInstance().getString("password", ""));
	}

	@Test
	public void unreachableServerOpensTheOfflineCard() throws Exception {
		Host.start();
		// A merchant id in the reserved .invalid domain cannot be resolved, so the sign-in cannot
		// reach a server.
		MdxPreference.getInstance().edit().putString("merchant_id", "@offline.invalid").commit();
		Login login = signIn("4210000001", "1234");
		// peek leaves the intent queued, so the next line can still take it with
		// getNextStartedActivity.
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("com.evdadex.tools.OfflineID", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(((TextView) login.findViewById(R.id.status)).getText().toString().startsWith("Cannot connect"));
	}
}
