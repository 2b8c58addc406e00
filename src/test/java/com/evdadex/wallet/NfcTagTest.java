/*
 * Drives the menu through two simulated NFC taps in Robolectric, starting after the welcome
 * caption shows. tap hands each URI intent to the pending intent that the menu registered for
 * foreground dispatch, then feeds the resulting start back to the menu as a new intent. The
 * CMD.RPC tag must raise a local choice dialog. The store tag must bring up a survey whose Ok
 * answer gets a thank-you message.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.evdadex.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** J9: a tag read while the menu is open runs its CMD.RPC command locally, any other tag is a store query. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

	@Test
	public void tagsRunLocalCommandsOrAskTheServer() throws Exception {
		// Both flags are set so that the emulated device reports NFC hardware as well as the NFC
		// system feature.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Host.saved("4210000001", "1234");
		ActivityController<MainAppMenu> controller = Robolectric.buildActivity(MainAppMenu.class).setup();
		MainAppMenu menu = controller.get();
		TextView caption = menu.findViewById(R.id.caption);
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));

		// Once decoded, the path reads Which deals?|Welcome|Ok|Dairy;Bakery, and the title check
		// below expects the second field on the first line and the first field on the second.
		tap(controller, "evdadex://CMD.RPC.MESSAGE/Which%20deals%3F%7CWelcome%7COk%7CDairy;Bakery");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome\nWhich deals?", shadowOf(dialog).getTitle().toString());
		// Picks the second list entry, after which the dialog must close.
		shadowOf(dialog).clickOnItem(1);
		Host.waitFor(() -> !dialog.isShowing());

		tap(controller, "evdadex://store/survey");
		// getLatestAlertDialog still returns the closed first dialog, so this waits until a
		// different one appears.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog survey = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Survey\nHow was your visit today?", shadowOf(survey).getTitle().toString());
		survey.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != survey);
		assertEquals("Thank you, glad you liked it!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** What the NFC service does with an NDEF URI tag while the menu holds the foreground dispatch. */
	private static void tap(ActivityController<MainAppMenu> controller, String uri) throws Exception {
		NfcAdapter adapter = (NfcAdapter) controller.get().mAdapter;
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri));
		// match gives a negative code when the filter rejects the intent, so this checks that the
		// menu's first filter accepts this URI.
		assertTrue(shadowOf(adapter).getFilters()[0].match(controller.get().getContentResolver(), tag, false, "") >= 0);
		shadowOf(adapter).getIntent().send(controller.get(), 0, tag);
		// In Robolectric, sending the pending intent only records an activity start, and newIntent
		// hands that intent to the live menu the way onNewIntent would receive it.
		controller.newIntent(shadowOf(controller.get().getApplication()).getNextStartedActivity());
	}
}
