/*
 * Tests the main menu's start, modules, skin, specials, logout, help and settings. signedIn saves
 * a card and PIN, builds the menu, waits for the welcome caption and idles so the posted ready
 * step runs; started takes the next started activity off the queue and names it. Tests that click
 * through first empty that queue, since a signed-in menu starts the tutorial on its own.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdadex.Host;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.tools.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1 start, J4 main menu, J5 logout, J6 skin, J7 specials, J12 help, J28 settings. */
@RunWith(RobolectricTestRunner.class)
public class MainAppMenuTest {

	/** Anna's device: the menu signed in with her saved card and PIN. */
	static MainAppMenu signedIn() throws Exception {
		Host.saved("4210000001", "1234");
		MainAppMenu menu = Robolectric.buildActivity(MainAppMenu.class).setup().get();
		TextView caption = menu.findViewById(R.id.caption);
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// the menu's onReady, posted behind its first frame
		return menu;
	}

	/** The class, else the action, of the next screen that the menu started. */
	static String started(MainAppMenu menu) {
		Intent next = shadowOf(menu).getNextStartedActivity();
		// Null when nothing is queued; an intent without a component is named by its action
		// instead, as the tutorial's is.
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}


	@Test
	public void firstRunOpensTheGuestMenu() throws Exception {
		Host.start();
		MainAppMenu menu = Robolectric.buildActivity(MainAppMenu.class).setup().get();
		// With no saved card the menu's first start is the welcome screen.
		assertEquals(welcome.class.getName(), started(menu));
	}

	@Test
	public void savedCardSignsInAndShowsTheModules() throws Exception {
		MainAppMenu menu = signedIn();
		assertEquals("Welcome Anna!", ((TextView) menu.findViewById(R.id.caption)).getText().toString());
		ViewGroup rows = menu.findViewById(R.id.buttonsLayout);
		int buttons = 0;
		// Buttons sit inside row layouts, so the count is summed over every row.
		for (int i = 0; i < rows.getChildCount(); i++)
			buttons += ((ViewGroup) rows.getChildAt(i)).getChildCount();
		assertEquals(10, buttons);	// the top level of raw/main_menu
	}

	@Test
	public void skinFromTheServerTitlesAndColoursTheMenu() throws Exception {
		MainAppMenu menu = signedIn();
		assertEquals("Fresh Market", menu.getTitle().toString());
		// The background and caption colours are ARGB ints the menu takes from the server's skin.
		assertEquals(0xFFE8F5E9, ((ColorDrawable) menu.getWindow().getDecorView().getBackground()).getColor());
		assertEquals(0xFF1B5E20, ((TextView) menu.findViewById(R.id.caption)).getCurrentTextColor());
	}

	@Test
	public void specialsButtonShowsTheServersCount() throws Exception {
		MainAppMenu menu = signedIn();
		TextView text = menu.findViewById(R.id.buttonsLayout).findViewWithTag("SPECIALS").findViewById(R.id.Text);
		Host.waitFor(() -> text.getText().toString().equals("Specials (3)"));
	}

	@Test
	public void menuButtonStartsItsModule() throws Exception {
		MainAppMenu menu = signedIn();
		while (started(menu) != null)	// the first-time help
			;
		// Modules are found by tag, and the clickable view inside each is R.id.Button.
		menu.findViewById(R.id.buttonsLayout).findViewWithTag("ID").findViewById(R.id.Button).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals("com.evdadex.tools.ID", next.getComponent().getClassName());
		assertEquals("com.evdadex.menu.action", next.getAction());
	}

	@Test
	public void subMenuOpensAndClosesItsItems() throws Exception {
		MainAppMenu menu = signedIn();
		ViewGroup panel = menu.findViewById(R.id.buttonsSubLayoutPanel);
		Host.button(menu.findViewById(R.id.buttonsLayout), "More").performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.buttonsSubLayout).getVisibility());
		assertTrue(panel.findViewWithTag("FEEDBACK") != null);
		Host.button(panel, "Back").performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.buttonsSubLayout).getVisibility());
	}

	@Test
	public void logoutClearsThePinAndRestartsToFirstRun() throws Exception {
		MainAppMenu menu = signedIn();
		while (started(menu) != null)	// the first-time help
			;
		shadowOf(menu).clickMenuItem(R.id.menu_logout);
		// The ? default tells an emptied PIN apart from a missing one.
		assertEquals("", MdxPreference.getInstance().getString("password", "?"));
		Intent restart = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainAppMenu.class.getName(), restart.getComponent().getClassName());
		// The menu built from its own restart intent must open the welcome screen, because the PIN
		// is gone.
		MainAppMenu again = Robolectric.buildActivity(MainAppMenu.class, restart).setup().get();
		assertEquals(welcome.class.getName(), started(again));
	}

	@Test
	public void helpOpensTheTutorialWhichKeepsItsCheckbox() throws Exception {
		MainAppMenu menu = signedIn();
		assertEquals("com.evdadex.wallet.tutorial", started(menu));	// the first time on its own
		shadowOf(menu).clickMenuItem(R.id.menu_help);
		assertEquals("com.evdadex.wallet.tutorial", started(menu));
		ActivityController<MainTutorial> help = Robolectric.buildActivity(MainTutorial.class).setup();
		((CheckBox) help.get().findViewById(R.id.checkBoxNoShow)).setChecked(true);
		// Pausing and stopping lets the screen save the ticked box, which the check below expects
		// as the main menu's name in help_shown.
		help.pause().stop();
		assertEquals("<MainMenu>", MdxPreference.getInstance().getString("help_shown", ""));
	}

	@Test
	public void changedPinInSettingsSignsInAgain() throws Exception {
		MainAppMenu menu = signedIn();
		while (started(menu) != null)	// the first-time help
			;
		PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
		EditTextPreference pin = (EditTextPreference) settings.findPreference("password");
		assertEquals("1234", pin.getText());
		// Setting a new PIN while the menu runs must make it start itself again.
		pin.setText("2345");
		Host.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertEquals(MainAppMenu.class.getName(), started(menu));
	}

	@Test
	public void changedMerchantSignsInAgainThoughAnotherSettingChangesAfterIt() throws Exception {
		Host.saved("4210000001", "1234");
		ActivityController<MainAppMenu> menu = Robolectric.buildActivity(MainAppMenu.class).setup();
		TextView caption = menu.get().findViewById(R.id.caption);
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));
		menu.pause().stop();	// to the settings screen
		MdxPreference prefs = MdxPreference.getInstance();
		// Writing back the same merchant id, then changing help_shown after it, must still leave
		// the menu signing in again when it returns.
		prefs.edit().putString("merchant_id", prefs.getString("merchant_id", "")).commit();
		prefs.edit().putString("help_shown", "<ShopList>").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		menu.restart().resume();
		// Right after resume the caption is no longer the welcome text, showing a new sign-in has
		// begun, and the wait below sees it come back.
		assertNotEquals("Welcome Anna!", caption.getText().toString());
		Host.waitFor(() -> caption.getText().toString().equals("Welcome Anna!"));
	}
}
