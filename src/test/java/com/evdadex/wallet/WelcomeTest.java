/*
 * Walks the guest menu of the welcome activity. Guest must open a menu offering Locations, and
 * after Back a Sign In button must be found. Sign In must start Login for a result with the menu
 * action, and Continue must set RESULT_OK.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evdadex.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 guest menu: sub-menus, Back, sign-in for a result, X returns OK. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void guestMenuWalksItsMenusAndReturns() throws Exception {
		Host.start();
		welcome guest = Robolectric.buildActivity(welcome.class).setup().get();
		View root = guest.findViewById(R.id.buttonsLayout);
		Host.button(root, "Guest").performClick();
		assertNotNull(Host.button(root, "Locations"));
		// onKeyDown is called directly rather than through a dispatched key event, so only the
		// activity's own handling of Back runs.
		guest.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.button(root, "Sign In").performClick();
		Intent login = shadowOf(guest).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("com.evdadex.menu.action", login.getAction());
		Host.button(root, "Continue").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(guest).getResultCode());
	}
}
