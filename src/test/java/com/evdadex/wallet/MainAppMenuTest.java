package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evdadex.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1 start, J4 main menu, J5 logout, J6 skin, J7 specials, J12 help, J28 settings. */
@RunWith(RobolectricTestRunner.class)
public class MainAppMenuTest {

	@Test
	public void firstRunOpensTheGuestMenu() throws Exception {
		Host.start();
		MainAppMenu menu = Robolectric.buildActivity(MainAppMenu.class).setup().get();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(welcome.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedCardSignsInAndShowsTheModules() throws Exception {
		Host.signedIn("4210000001", "1234");
		MainAppMenu menu = Robolectric.buildActivity(MainAppMenu.class).setup().get();
		TextView caption = menu.findViewById(R.id.caption);
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));
		assertEquals("Welcome Anna!", caption.getText().toString());
		assertEquals("Fresh Market", menu.getTitle().toString());
	}
}
